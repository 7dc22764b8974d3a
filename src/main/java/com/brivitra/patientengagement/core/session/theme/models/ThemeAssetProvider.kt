/*
 * Serves a theme's asset metadata and images from ThemeSettings, returning an empty string or
 * false for each accessor when the settings carry no assets. Image requests go through one
 * ThemeImageLoader that is built in init and again on demand. Both image paths give a failure
 * callback or a null bitmap unless SvgRasterizer reports itself available.
 */
package com.brivitra.patientengagement.core.session.theme.models

import android.graphics.Bitmap
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider
import com.brivitra.patientengagement.core.session.theme.ThemeImageLoader
import com.brivitra.patientengagement.svgrasterizer.SvgRasterizer
import java.io.Serializable

class ThemeAssetProvider(themeSettings: ThemeSettings): IBrandedAssetsProvider, Serializable  {
    private val assets: ThemeAssets? = themeSettings.assets
    /**
     * Transient, so after Java deserialization this is null and the next image call rebuilds it.
     */
    @Transient
    var imageLoader: ThemeImageLoader? = null
        private set

    override fun getThemeName(): String {
        return assets?.themeName ?: ""
    }

    override fun getAssetsDirectory(): String {
        return assets?.assetsDirectory ?: ""
    }

    override fun getLogoUrl(): String {
        return assets?.logoUrl ?: ""
    }

    override fun isBrandingEnabled(): Boolean {
        return assets?.isBrandingEnabled ?: false
    }

    override fun getImageForKey(key: String?, listener: ImageLoader.ILoadingListener){
        if (SvgRasterizer.isAvailable()) {
            // The elvis covers the case where no loader can be built, so the listener still gets
            // exactly one callback.
            getOrCreateImageLoader()?.loadImage(key, listener) ?: listener.onFailure()
        } else {
            listener.onFailure()
        }

    }

    override fun getImageForKeyFromLocal(key: String?): Bitmap? {
        if (SvgRasterizer.isAvailable()) {
            return getOrCreateImageLoader()?.getCachedBitmap(key)
        }
        return null
    }

    init {
        getOrCreateImageLoader()
    }

    private fun getOrCreateImageLoader(): ThemeImageLoader? {
        // A loader needs both a theme name and an assets directory; without either, image calls
        // fail or return null.
        if (getThemeName().isBlank() || getAssetsDirectory().isBlank()){ return null }

        if (imageLoader == null){
            // The two parts are joined with no separator, e.g. directory "themes/" and name "blue"
            // give "themes/blue".
            imageLoader = ThemeImageLoader("${getAssetsDirectory()}${getThemeName()}")
        }

        return imageLoader
    }
}

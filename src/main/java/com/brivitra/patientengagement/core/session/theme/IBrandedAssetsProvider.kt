package com.brivitra.patientengagement.core.session.theme

import android.graphics.Bitmap
import com.brivitra.patientengagement.core.images.ImageLoader

/**
 * Class responsible for branded assets.
 */
interface IBrandedAssetsProvider {
    fun getThemeName():String?

    fun getAssetsDirectory(): String?

    fun getLogoUrl(): String?

    fun isBrandingEnabled(): Boolean

    /**
     * Loads the image for [key]; reports failure unless overridden.
     */
    fun getImageForKey(key: String?, listener: ImageLoader.ILoadingListener) {
        // Default reports failure at once on the calling thread, so callers always get a callback
        // even without an override.
        return listener.onFailure()
    }

    /**
     * Returns the locally available image for [key]; null unless overridden.
     */
    fun getImageForKeyFromLocal(key: String?): Bitmap? {
        // Null means no local image, so callers need another path.
        return null
    }

}

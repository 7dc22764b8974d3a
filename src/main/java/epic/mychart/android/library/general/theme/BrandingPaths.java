/*
 * Holds a theme's relative paths to its CSS file, background image and image directory, plus a
 * license flag. It is filled by Gson from the server's JSON or built from a language code. Joined
 * to baseUrl, these paths give full URLs. Images are served by a ThemeImageLoader rooted at
 * baseUrl plus the image directory, created on first need. Call setBaseUrl before initImageLoader,
 * because the loader is not built until both values are set.
 */
package epic.mychart.android.library.general.theme;

import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider;
import com.brivitra.patientengagement.core.session.theme.ThemeImageLoader;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BrandingPaths implements Serializable, IBrandedAssetsProvider {
    /**
     * transient keeps the loader out of Java serialization and Gson. After either, it is null and
     * is recreated on the next image request.
     */
    private transient ThemeImageLoader imageLoader = null;

    /**
     * Each field accepts both camelCase and PascalCase JSON keys.
     */
    @SerializedName(alternate = "BrandingSettings", value = "brandingSettings")
    private String _brandingCSSRelativePath;

    @SerializedName(alternate = "BackgroundImage", value = "backgroundImage")
    private String _headerBackgroundImageRelativePath;

    @SerializedName(alternate = "BaseImageDirectory", value = "baseImageDirectory")
    private String _baseImageDirectory;

    @SerializedName(alternate = "HasAcordexLicense", value = "hasAcordexLicense")
    private boolean _hasAcordexLicense;

    /**
     * Has no JSON mapping of its own and is normally set through setBaseUrl after parsing.
     */
    private String baseUrl;

    public BrandingPaths(final String language, String baseUrl) {
        this(language, baseUrl, true);
    }

    /**
     * For language "en-US" this gives "en-US/styles/brandingsettings.css",
     * "en-US/images/background_mobile.png" and "en-US/images/".
     */
    public BrandingPaths(final String language, String baseUrl, boolean loadImages) {
        _brandingCSSRelativePath = language + "/styles/brandingsettings.css";
        _headerBackgroundImageRelativePath = language + "/images/background_mobile.png";
        _baseImageDirectory = language + "/images/";

        this.baseUrl = baseUrl;

        if (loadImages) {
            initImageLoader();
        }
    }

    /**
     * Returns null while either value is null or blank. Once created, the loader keeps the root it
     * was built with, even if baseUrl changes later.
     */
    private ThemeImageLoader getOrCreateImageLoader() {
        if (getThemeName() == null || getAssetsDirectory() == null) {
            return null;
        }

        if (getThemeName().isBlank() || getAssetsDirectory().isBlank()) {
            return null;
        }

        if (imageLoader == null) {
            imageLoader = new ThemeImageLoader(getAssetsDirectory() + getThemeName());
        }
        return imageLoader;
    }

    public void initImageLoader() {
        getOrCreateImageLoader();
    }

    @Override
    public String getThemeName() {
        return _baseImageDirectory;
    }

    @Override
    public String getAssetsDirectory() {
        return baseUrl;
    }

    /**
     * No separator is added, so baseUrl must end with "/" for the path to form correctly.
     */
    public static String getAssetsUrl(String baseUrl, String locale) {
        return baseUrl + "api/MobileAssets/LoadMobileAssets?lang=" + locale;
    }

    @Override
    public String getLogoUrl() {
        return _headerBackgroundImageRelativePath;
    }

    @Override
    public boolean isBrandingEnabled() {
        return _hasAcordexLicense;
    }

    public String getBrandingCssPath() {
        return _brandingCSSRelativePath;
    }

    public ThemeImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    public void getImageForKey(String key, ImageLoader.ILoadingListener listener) {
        ThemeImageLoader loader = getOrCreateImageLoader();
        // With no loader the listener is never called back.
        if (loader == null) return;
        loader.loadImage(key, listener);
    }

    @Override
    public Bitmap getImageForKeyFromLocal(String key) {
        ThemeImageLoader loader = getOrCreateImageLoader();
        if (loader == null) return null;
        return loader.getCachedBitmap(key);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}

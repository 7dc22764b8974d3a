/*
 * Fetches a theme's branding from the server and saves and restores it as a single string.
 * fetchTheme has two modes. With isTower it posts to the mobile assets endpoint, reads the JSON
 * reply into BrandingPaths, fetches the CSS, and records the string "url|||language|||json|||css".
 * Otherwise it builds the paths from the language, falling back to en-US CSS. parse reverses that
 * string, and getSerializedTheme hands it back for storage. loadThemeAsync runs fetchTheme on an
 * AsyncTask and reports a null or invalid theme as failure; loadTheme connects this to a phonebook
 * entry and its listener.
 */
package epic.mychart.android.library.general.theme;

import android.os.AsyncTask;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import epic.mychart.android.library.customobjects.CustomObject;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.WebRequest;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches branded themes from the server and restores them from their serialized form.
 */
public class BrandedThemeLoader {


    /**
     * Splits on the literal "|||" and requires exactly four parts: base URL, language, assets JSON
     * and CSS. If the CSS part is empty, split drops the trailing empty string, so only three
     * parts remain and null is returned.
     */
    public static IPETheme parse(String asString) {
        if (asString == null) {
            return null;
        }

        if (StringUtils.isNullOrWhiteSpace(asString)) {
            return null;
        }

        String[] parts = asString.split("\\|\\|\\|");
        if (parts.length != 4) {
            return null;
        }

        String base = parts[0];
        String language = parts[1];
        String serializedSettings = parts[2];
        String css = parts[3];

        //Try parsing serializedSettings :
        BrandingPaths settingsObj = GsonUtil.getGson().fromJson(serializedSettings, BrandingPaths.class);
        // The base URL from the first part overrides any value in the JSON. It must be set before
        // initImageLoader, which creates no loader until both the assets directory and the image
        // directory are non-blank.
        settingsObj.setBaseUrl(base);
        settingsObj.initImageLoader();

        // Passing the whole input as serialized lets getSerializedTheme return the same string
        // again, so the round trip is stable.
        return new BrandedTheme(base, language, settingsObj, css, asString);
    }

    /**
     * Returns the serialized form of a branded theme so that it can be persisted, or null for any other theme.
     */
    public static String getSerializedTheme(IPETheme theme) {
        if (theme == null) {
            return null;
        }

        // Only themes built by the isTower path of fetchTheme or by parse carry a serialized
        // string. Other BrandedThemes return null here.
        if (theme instanceof BrandedTheme) {
            return ((BrandedTheme) theme).serialized;

        }

        return null;
    }

    /**
     * onSuccess is reached from onPostExecute only with a non-null theme that passed
     * isBrandingValid.
     */
    public interface ThemeCallback {
        void onSuccess(BrandedTheme theme);

        void onFailure();
    }

    /**
     * Requests fullUrl plus suffix, for example a base URL plus
     * "en-US/styles/brandingsettings.css". Returns the body, or null when the request fails or the
     * body is blank, so callers can test for null to decide on a fallback.
     */
    private static String fetchBrandingCss(String fullUrl, String suffix, WebRequest webReq) {
        // This WebRequest is used multiple times, so we must first reset result
        webReq.getResult().reset();

        URL cssUrl;
        String css;
        try {
            cssUrl = new URL(fullUrl + suffix);
        } catch (MalformedURLException e) {
            cssUrl = null;
            e.printStackTrace();
        }
        if (cssUrl != null) {
            webReq.load(cssUrl, true);
        }
        CustomObject response = webReq.getResult();
        css = response.getBody();
        // A blank body counts as failure, as a non-success response does.
        if (!response.isSuccess() || StringUtils.isNullOrWhiteSpace(css)) {
            return null;
        }
        return css;
    }

    public static void loadThemeAsync(final String assetsDirectory, final boolean isTower, final String language, boolean useWebserviceExecutor, final ThemeCallback callback) {
        AsyncTask<String, Object, BrandedTheme> loadServerThemeTask = new AsyncTask<String, Object, BrandedTheme>() {
            @Override
            protected BrandedTheme doInBackground(String... params) {
                BrandedTheme theme = BrandedThemeLoader.fetchTheme(assetsDirectory, isTower, language);

                // An invalid theme is turned into null so onPostExecute takes the failure path.
                if (theme == null || theme.isBrandingValid() == false) {
                    return null; // failed to fetch/load theme from server
                } else {
                    return theme;
                }
            }

            @Override
            protected void onPostExecute(BrandedTheme brandedTheme) {
                super.onPostExecute(brandedTheme);
                if (brandedTheme == null) {
                    callback.onFailure();
                } else {
                    callback.onSuccess(brandedTheme);
                }
            }
        };
        // With useWebserviceExecutor the task shares WebService's executor; otherwise it uses
        // AsyncTask's default execute.
        if (useWebserviceExecutor) {
            loadServerThemeTask.executeOnExecutor(WebService.getExecutor());
        } else {
            loadServerThemeTask.execute();
        }
    }

    /**
     * Fetches server branding and returns an BrandedTheme with the retrieved settings.
     */
    public static BrandedTheme fetchTheme(final String url, final boolean isTower, String language) {
        BrandedTheme theme;
        WebRequest webReq = new WebRequest("POST");
        if (isTower) {
            webReq.post(BrandingPaths.getAssetsUrl(url, language), "", null);
            CustomObject response = webReq.getResult();
            String responseData = response.getBody();
            if (!response.isSuccess() || StringUtils.isNullOrWhiteSpace(responseData)) {
                // With no paths, assetsProvider stays unset, so isBrandingValid returns false and
                // loadThemeAsync reports failure.
                theme = new BrandedTheme(url, language, null, null);
            } else {
                Gson gson = GsonUtil.getGson();
                BrandingPaths pathsObj;
                try {
                    pathsObj = gson.fromJson(responseData, BrandingPaths.class);
                    pathsObj.setBaseUrl(url);
                    pathsObj.initImageLoader();

                    String css = fetchBrandingCss(url, pathsObj.getBrandingCssPath(), webReq);
                    // The same WebRequest was already used for the assets POST, which is why
                    // fetchBrandingCss resets its result first.
                    String serializedTheme = url + "|||" + language + "|||" + responseData + "|||" + css;
                    theme = new BrandedTheme(url, language, pathsObj, css, serializedTheme);

                } catch (JsonSyntaxException | JsonIOException e) {
                    theme = new BrandedTheme(url, language, null, null);
                }
            }
        } else {
            // Paths come from the language naming convention, and no serialized string is recorded
            // for this mode.
            BrandingPaths pathsObj = new BrandingPaths(language, url);
            String css = fetchBrandingCss(url, pathsObj.getBrandingCssPath(), webReq);

            // Example: for "fr-FR" with no CSS, the request is retried at
            // "en-US/styles/brandingsettings.css", and language becomes "en-US" so the theme key
            // matches the paths used.
            if (StringUtils.isNullOrWhiteSpace(css) && !StringUtils.equalsNullSafe("en-US", language)) {
                // Didn't find a css for preferred language. Search for default language css instead
                pathsObj = new BrandingPaths("en-US", url);
                css = fetchBrandingCss(url, pathsObj.getBrandingCssPath(), webReq);
                language = "en-US";
            }
            theme = new BrandedTheme(url, language, pathsObj, css);
        }

        return theme;
    }


    /**
     * Loads the theme for the given phonebook entry in the background and reports the result to the listener.
     *
     * @param language Desired language (e.g. "en-US")
     */
    public static void loadTheme(final IPEPhonebookEntry phonebookEntry, final boolean isTower, final String language, final IAuthenticationComponentHostingApplication.IThemeListener listener) {
        loadThemeAsync(phonebookEntry.getBaseUrl(), isTower, language, true, new ThemeCallback() {
            @Override
            public void onSuccess(BrandedTheme theme) {
                // loadThemeAsync only passes non-null themes to onSuccess, so this branch is
                // reached only if another caller does otherwise.
                if (theme == null) {
                    listener.onThemeFailed();
                } else {
                    // Only WebServer entries keep the loaded theme; the listener is told either
                    // way.
                    if (phonebookEntry instanceof WebServer) {
                        ((WebServer) phonebookEntry).setTheme(theme);
                    }
                    listener.onThemeLoaded(theme);
                }
            }

            @Override
            public void onFailure() {
                listener.onThemeFailed();
            }
        });
    }
}

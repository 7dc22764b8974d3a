/*
 * Holds one organization of the phonebook as a map of its XML child values, read through
 * case-insensitive getters that return an empty string for missing tags. The same object also
 * carries state the login fills in later: theme, locales, flags and the remembered username. The
 * static currentServer is the session's server, and getCurrentServer, getSelectedServer and
 * getCurrentOrganization all return it. The static helpers find the last used phonebook entry,
 * classify a custom server URL from the preferences, and build an entry for that custom address.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.webservice.ServerAddress;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.WebServerCollection;
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache;
import epic.mychart.android.library.utilities.PreferenceReader;
import epic.mychart.android.library.utilities.PreferenceUtils;
import epic.mychart.android.library.utilities.UrlUtils;

/**
 * One organization of the phonebook (a <WebServer> element of the organization list) and, once
 * logged in, the server the session runs against.
 */
public class WebServer implements IPEPhonebookEntry, IPEOrganization {
    /**
     * Org id given to the entry that createCustomServerEntry builds, so it can be told apart from
     * phonebook organizations.
     */
    public static final String CUSTOM_SERVER_ORG_ID = "CUSTOMSERVERORGID";

    public enum CustomServerType {
        CUSTOM_SERVER_WEBSERVER,
        CUSTOM_SERVER_PHONEBOOK
    }

    /** The server of the current session (set when a login completes). */
    public static WebServer currentServer;

    /**
     * Keys are stored in lower case, so get("OrgId") and get("orgid") read the same tag.
     */
    private final Map<String, String> mValues;
    private IPETheme mTheme;
    private PELocale mServerPrimaryLocale;
    private LocaleSettings mLocaleSettings;
    private boolean mUsingBluetoothBeacons;
    private boolean mFinlandEnv;
    private boolean mShowNonProductionWarning;
    private boolean mRequiresCopyrightLink;
    private List<String> mAllowedHosts = new ArrayList<>();
    private boolean mRememberLogin;
    private String mUsername;

    /** @param values the child elements of the <WebServer> element, by tag name */
    public WebServer(Map<String, String> values) {
        // Copied into a new map with lowered keys; if two tags differ only in case, whichever the
        // loop reaches last wins.
        mValues = new HashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            mValues.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
        }
    }

    private String get(String key) {
        String value = mValues.get(key.toLowerCase(Locale.ROOT));
        // Missing tags read as "", never null, so callers can compare or split the result without
        // null checks.
        return value == null ? "" : value;
    }

    // ---- the current server ----

    public static WebServer getCurrentServer() {
        return currentServer;
    }

    public static WebServer getSelectedServer() {
        return currentServer;
    }

    public static IPEOrganization getCurrentOrganization() {
        return currentServer;
    }

    public static WebServer getLastUsedServer(Context context) {
        String orgId = LoginHelper.getLastLoginOrg(context);
        WebServerCollection phonebook = PhonebookCache.getCachedPhonebook();
        // With no last-login org or no cached phonebook, there is nothing to match, so the result
        // is null.
        if (orgId == null || phonebook == null) {
            return null;
        }
        for (WebServer server : phonebook.getServers()) {
            // Org ids are compared ignoring case, so a stored "abc" still finds the entry with
            // "ABC".
            if (server.getOrgId().equalsIgnoreCase(orgId)) {
                return server;
            }
        }
        return null;
    }

    /** The one organization a branded app is built for; apps that list every org have none. */
    public static WebServer getFirstServer(Context context) {
        // Only branded apps have a first server, namely the last one used; an app that lists every
        // organization returns null here.
        if (!MyChartManager.isBrandedApp()) {
            return null;
        }
        return getLastUsedServer(context);
    }

    /** The kind of custom server set in the app preferences, or null when none is in use. */
    public static CustomServerType getCustomServerType() {
        // When the custom server setting is off, any URL left in the preferences is ignored.
        if (!MyChartManager.getMyChartManager().isCustomServerEnabled()) {
            return null;
        }
        return getCustomServerType(PreferenceUtils.readString(MyChartManager.sPrefKeyCustomServerUrl));
    }

    /** A URL of an organization list (an .xml file or the phonebook service) is a phonebook. */
    public static CustomServerType getCustomServerType(String url) {
        if (UrlUtils.isBlank(url)) {
            return null;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".xml") || lower.contains("/phonebook/")) {
            return CustomServerType.CUSTOM_SERVER_PHONEBOOK;
        }
        return CustomServerType.CUSTOM_SERVER_WEBSERVER;
    }

    /** An entry for the custom server address set in the app preferences. */
    public static IPEPhonebookEntry createCustomServerEntry(Context context, String name, String usernameLabel, String passwordLabel) {
        String url = PreferenceUtils.readString(MyChartManager.sPrefKeyCustomServerUrl);
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        // The keys use the same tag names a phonebook entry has, so the usual getters read them
        // back through the constructor's lower-casing.
        Map<String, String> values = new HashMap<>();
        values.put("OrgId", CUSTOM_SERVER_ORG_ID);
        values.put("Name", name);
        values.put("BrandName", name);
        values.put("Url", url);
        values.put("ConfigFileUrl", url + "config/LoginConfiguration.xml");
        values.put("UsernameLabel", usernameLabel);
        values.put("PasswordLabel", passwordLabel);
        return new WebServer(values);
    }

    // ---- phonebook entry ----

    @Override
    public String getOrgId() {
        return get("OrgId");
    }

    @Override
    public String getUrl() {
        return get("Url");
    }

    public String getBaseUrl() {
        return getUrl();
    }

    @Override
    public String getWebsiteName() {
        return get("Name");
    }

    public String getLocation() {
        return get("Location");
    }

    @Override
    public String getLogoUrl() {
        return get("LogoUrl");
    }

    @Override
    public String getConfigFileUrl() {
        return get("ConfigFileUrl");
    }

    @Override
    public String getLegacyThemeUrl() {
        return get("LegacyThemeUrl");
    }

    @Override
    public boolean shouldLoadConfigFromIC() {
        // Boolean.parseBoolean is true only for "true" in any case, so a missing tag ("") means
        // false.
        return Boolean.parseBoolean(get("LoadConfigFromIC"));
    }

    @Override
    public IPETheme getTheme() {
        return mTheme;
    }

    @Override
    public void setTheme(IPETheme theme) {
        mTheme = theme;
    }

    @Override
    public void setRememberLogin(boolean rememberLogin) {
        mRememberLogin = rememberLogin;
    }

    @Override
    public void setUsername(String username) {
        mUsername = username;
    }

    @Override
    public void clearSecondaryLogin(Context context) {
        PreferenceReader.clearSecondaryLoginSessionForOrg(context, getOrgId());
        PreferenceReader.resetSecondaryLoginStateForOrg(context, getOrgId());
    }

    @Override
    public void clearPasscodeLogin(Context context) {
        PreferenceReader.removeKey("Preference_Passcode");
        PreferenceReader.removeKey("Preference_PasscodeSalt");
    }

    @Override
    public void clearBiometricLogin(Context context) {
        PreferenceReader.setBiometricLoginEnabled(false);
        PreferenceReader.removeKey("Preference_BiometricToken");
    }

    public String getSignUpUrl() {
        return get("SignUpUrl");
    }

    public String getPasswordRecoveryUrl() {
        return get("PasswordRecoveryUrl");
    }

    public String getUsernameRecoveryUrl() {
        return get("UsernameRecoveryUrl");
    }

    public String getPrivacyPolicyUrl() {
        return get("PrivacyPolicyUrl");
    }

    /**
     * Clears the username and remember flag held on this object, plus the preferences stored for
     * this org id.
     */
    public void clearSavedCredentials() {
        mUsername = null;
        mRememberLogin = false;
        PreferenceReader.removeOrgPreferences(getOrgId());
    }

    /**
     * The cleared theme makes the next performLoadingBrandingTasks load the branding again,
     * because it skips only when a theme is present.
     */
    public void clearCachedData() {
        mTheme = null;
        mLocaleSettings = null;
        mServerPrimaryLocale = null;
    }

    // ---- organization ----

    @Override
    public String getIdentifier() {
        return getOrgId();
    }

    @Override
    public String getMyChartBrandName() {
        return get("BrandName");
    }

    /** The organization's features: the names in its comma-separated SupportedFeatures element. */
    @Override
    public boolean isFeatureAvailable(SupportedFeature feature) {
        // The list is split on commas with any spaces around them: "A, B ,C" gives [A, B, C]. The
        // match is exact and case-sensitive against the enum name, and an empty tag gives [""],
        // which matches no feature.
        return Arrays.asList(get("SupportedFeatures").split("\\s*,\\s*")).contains(feature.name());
    }

    /** Loads the organization's logo from its logo URL on a background thread. */
    @Override
    public void getBrandLogo(Context context, IImageLoaderListener listener, boolean isDarkHeader) {
        // Both the failure and the success callbacks are posted to the main looper, so the
        // listener always runs on the main thread, even for a blank URL.
        String logoUrl = ServerAddress.resolve(context, getLogoUrl());
        Handler main = new Handler(Looper.getMainLooper());
        if (UrlUtils.isBlank(logoUrl)) {
            main.post(() -> listener.onImageLoadFailed(null));
            return;
        }
        // The download runs on a new thread so the network read stays off the main thread.
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(logoUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception ignored) {
            }
            // Copied into a local that is never reassigned, because the lambda below can only
            // capture such a variable.
            Bitmap result = bitmap;
            main.post(() -> {
                if (result != null) {
                    listener.onImageLoaded(new BitmapDrawable(context.getResources(), result), null);
                } else {
                    listener.onImageLoadFailed(null);
                }
            });
        }).start();
    }

    public boolean allowsSecondaryLogin() {
        // Defaults to allowed: only an explicit "false", in any case, turns it off, and a missing
        // tag counts as true. The same holds for the two checks after skipsSecondaryLogin.
        return !"false".equalsIgnoreCase(get("AllowSecondaryLogin"));
    }

    public boolean skipsSecondaryLogin() {
        // Defaults to false: only "true" turns it on.
        return Boolean.parseBoolean(get("SkipSecondaryLogin"));
    }

    public boolean isAvailableForSelfSubmittedApp() {
        return !"false".equalsIgnoreCase(get("AvailableForSelfSubmittedApp"));
    }

    public boolean isProxySettingAllowed() {
        return !"false".equalsIgnoreCase(get("AllowProxySetting"));
    }

    public boolean isCopyrightAvailable() {
        return mRequiresCopyrightLink;
    }

    public boolean isBluetoothArrivalEnabled() {
        return mUsingBluetoothBeacons;
    }

    // ---- settings from the login response ----

    public PELocale getServerPrimaryLocale() {
        return mServerPrimaryLocale;
    }

    public void setServerPrimaryLocale(PELocale locale) {
        mServerPrimaryLocale = locale;
    }

    public LocaleSettings getLocaleSettings() {
        return mLocaleSettings;
    }

    /** Null arguments clear the settings. */
    public void setLocaleSettings(Context context, PELocale defaultLocale, List<PELocale> userSelectableLocales) {
        // Settings are built only when both arguments are present; if either is null the settings
        // are cleared.
        mLocaleSettings = defaultLocale == null || userSelectableLocales == null ? null : new LocaleSettings(defaultLocale, userSelectableLocales);
    }

    public void setUsingBluetoothBeacons(boolean usingBluetoothBeacons) {
        mUsingBluetoothBeacons = usingBluetoothBeacons;
    }

    public void setFinlandEnv(boolean finlandEnv) {
        mFinlandEnv = finlandEnv;
    }

    public void setShowNonProductionWarning(boolean showNonProductionWarning) {
        mShowNonProductionWarning = showNonProductionWarning;
    }

    public void setRequiresCopyrightLink(boolean requiresCopyrightLink) {
        mRequiresCopyrightLink = requiresCopyrightLink;
    }

    public void setAllowedHosts(ArrayList<String> allowedHosts) {
        mAllowedHosts = allowedHosts;
    }
}

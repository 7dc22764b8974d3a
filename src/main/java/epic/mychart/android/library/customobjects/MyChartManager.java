/*
 * Mostly static settings holder: branding flags come from app resources, session server state from
 * static fields, and preferences through HealthLinkUtils and PreferenceUtils under the sPrefKey
 * names. Every resource read goes through applicationContext, which WPAPIApplication.onCreate
 * assigns, so those methods would hit a null context before that runs. Setters whose change other
 * screens depend on announce it through BroadcastManager with the two action strings. Static and
 * instance methods share the same stored values; the singleton from getMyChartManager only serves
 * to reach the instance ones.
 */
package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.homepage.HomePageActivity;
import com.brivitra.patientengagement.onboarding.PreLoginActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.HealthLinkUtils;
import epic.mychart.android.library.utilities.PreferenceUtils;

/**
 * The host app's settings: what kind of app this is, the server of the session, and the app
 * preferences (custom server, screenshots, phonebook and the switches of the preferences screen).
 */
public class MyChartManager {
    /**
     * These strings are the storage keys; renaming one leaves any value stored under the old key
     * unread.
     */
    public static final String sPrefKeyCustomServerUrl = "wp_key_preferences_customserver";
    public static final String sPrefKeyCustomServerEnabled = "wp_key_preferences_customserver_enabled";
    public static final String sPrefKeyPhoneBook = "wp_key_preferences_phonebook";
    public static final String sPrefKeyScreenshots = "wp_key_preferences_screenshots";
    public static final String sPrefKeyAllowAllLocales = "wp_key_preferences_allow_all_locales";
    public static final String sPrefKeyEnableSearch = "wp_key_preferences_enable_search";
    public static final String sPrefKeyHealthDataSyncingLogs = "wp_key_preferences_health_data_syncing_logs";
    public static final String sPrefKeyHealthConnect = "wp_key_preferences_health_connect";
    public static final String sPrefKeyEnableWebViewCacheKey = "wp_key_preferences_enable_webview_cache";
    public static final String sPrefKeyAppReviewMode = "wp_key_preferences_app_review_mode";
    public static final String sPrefKeySiteWideThemeOverridesEnabled = "wp_key_preferences_site_wide_theme_overrides_enabled";
    public static final String sPrefKeySiteWideThemeOverrides = "wp_key_preferences_site_wide_theme_overrides";

    /**
     * Broadcast actions; receivers must match these exact strings.
     */
    public static final String ACTION_INTERNAL_PHONEBOOK_CHANGED = "epic.mychart.android.library.customobjects.MyChartManager#ACTION_INTERNAL_PHONEBOOK_CHANGED";
    public static final String ACTION_CUSTOM_SERVER_STATUS_CHANGED = "epic.mychart.android.library.customobjects.MyChartManager#ACTION_CUSTOM_SERVER_STATUS_CHANGED";
    /**
     * Boolean extra of the custom-server broadcast, false when the caller passed null.
     */
    public static final String EXTRA_IS_WEB_SERVER = "isWebServer";

    /**
     * Both null until WPAPIApplication.onCreate assigns them.
     */
    public static Application application;
    public static Context applicationContext;

    private static final MyChartManager sInstance = new MyChartManager();
    /**
     * Null until setServerUrl; getUrlForWebServices returns it unchanged.
     */
    private static String sServerUrl;
    private static String sRedirectToHomeUrl;

    public static MyChartManager getMyChartManager() {
        return sInstance;
    }

    // ---- the kind of app ----

    public static boolean isBrandedApp() {
        // Reads the branding resource on each call; nothing is cached.
        return applicationContext.getResources().getBoolean(R.bool.Branding_Is_Branded_App);
    }

    public static boolean isSelfSubmittedApp() {
        return applicationContext.getResources().getBoolean(R.bool.Branding_Is_Self_Submitted_App);
    }

    /**
     * True only when both resource flags are false, e.g. branded false and self-submitted false
     * gives true.
     */
    public static boolean isEpicSubmittedApp() {
        return !isBrandedApp() && !isSelfSubmittedApp();
    }

    public static String getApplicationKey() {
        return applicationContext.getString(R.string.Branding_Application_Key);
    }

    public static String getAppId() {
        return applicationContext.getString(R.string.Branding_App_Id);
    }

    public static String getApplicationName(Context context) {
        return context.getString(R.string.app_name);
    }

    /** The privacy policy of the organization in use, or none. */
    public static String getPrivacyPolicyURL() {
        WebServer server = WebServer.currentServer;
        // An empty string, not null, when no organization has been set through setOrganization.
        return server != null ? server.getPrivacyPolicyUrl() : "";
    }

    public static boolean shouldEnableLogoutButton() {
        return true;
    }

    public static boolean shouldHideToolBar() {
        return false;
    }

    public static boolean isAppReviewModeEnabled() {
        return HealthLinkUtils.getBoolean(sPrefKeyAppReviewMode);
    }

    public static boolean isSiteWideThemeOverridesEnabled() {
        return HealthLinkUtils.getBoolean(sPrefKeySiteWideThemeOverridesEnabled);
    }

    public static void setSiteWideThemeOverridesEnabled(Boolean enabled) {
        // A null argument stores false.
        HealthLinkUtils.setBoolean(sPrefKeySiteWideThemeOverridesEnabled, enabled != null && enabled);
    }

    public static String getSiteWideThemeOverrides() {
        // Null when nothing has been stored.
        return PreferenceUtils.getString(sPrefKeySiteWideThemeOverrides, null);
    }

    public static void setSiteWideThemeOverrides(String siteWideThemeOverrides) {
        PreferenceUtils.putString(sPrefKeySiteWideThemeOverrides, siteWideThemeOverrides);
    }

    /**
     * The launcher screen, carrying the deep link to open once the user is in; a logged-in user's
     * link lands on the home page (the one on top, if it is).
     */
    public static Intent getMainActivityIntentInternal(Context context, IDeepLink deepLink) {
        // Without a deep link this always opens PreLoginActivity, logged in or not; WPAPIActivity
        // passes null and so always lands here.
        Intent intent = new Intent(context, PreLoginActivity.class);
        if (deepLink != null) {
            intent.putExtra("deepLink", deepLink);
            if (WPUser.getCurrentUserOrNull() != null) {
                // SINGLE_TOP makes a HomePageActivity already on top receive the intent instead of
                // a new copy starting.
                intent.setClass(context, HomePageActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }
        return intent;
    }

    // ---- the server of the session ----

    public static void setServerUrl(String url) {
        // Shared process-wide; a later call replaces the URL for every caller.
        sServerUrl = url;
    }

    public static String getUrlForWebServices() {
        return sServerUrl;
    }

    public static void setOrganization(WebServer server) {
        // Updates both the static current server, which getPrivacyPolicyURL reads, and the
        // ContextProvider, so the two stay in step through this path.
        WebServer.currentServer = server;
        ContextProvider.getInstance().setOrganization(server);
    }

    public static void setRedirectToHomeUrl(String url) {
        sRedirectToHomeUrl = url;
    }

    // ---- app preferences ----

    public boolean isCustomServerEnabled() {
        // Backed by the same stored flag that setCustomServerEnabled writes.
        return HealthLinkUtils.getBoolean(sPrefKeyCustomServerEnabled);
    }

    public void setCustomServerEnabled(Context context, Boolean enabled) {
        // Compares the stored value before and after, so only a real change broadcasts: true when
        // already true sends nothing, null when true stores false and sends.
        boolean wasEnabled = isCustomServerEnabled();
        HealthLinkUtils.setBoolean(sPrefKeyCustomServerEnabled, enabled != null && enabled);
        // Reads back the stored value rather than the argument, so a null argument counts as
        // false.
        if (wasEnabled != isCustomServerEnabled()) {
            broadcastInternalPhonebookChanged(context);
        }
    }

    public String getCustomServerUrlValue() {
        return PreferenceUtils.readString(sPrefKeyCustomServerUrl);
    }

    public void setCustomServerUrlValue(String url) {
        PreferenceUtils.putString(sPrefKeyCustomServerUrl, url);
    }

    public boolean isScreenshotEnabledInternal() {
        return HealthLinkUtils.getBoolean(sPrefKeyScreenshots);
    }

    /** Stores the setting and applies it to the activity's window (secure when screenshots are off). */
    public void setScreenshotEnabledInternal(Activity activity, Boolean enabled) {
        // Null stores false, which adds FLAG_SECURE; the window flag follows the stored value, not
        // the raw argument.
        HealthLinkUtils.setBoolean(sPrefKeyScreenshots, enabled != null && enabled);
        if (isScreenshotEnabledInternal()) {
            // Only this activity's window changes; other open activities keep their current flag.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public void broadcastInternalPhonebookChanged(Context context) {
        // Carries no extras, only the action.
        BroadcastManager.sendBroadcast(context, ACTION_INTERNAL_PHONEBOOK_CHANGED);
    }

    public void broadcastCustomServerStatusChanged(Context context, Boolean isWebServer) {
        Intent intent = new Intent(ACTION_CUSTOM_SERVER_STATUS_CHANGED);
        intent.putExtra(EXTRA_IS_WEB_SERVER, isWebServer != null && isWebServer);
        BroadcastManager.sendBroadcast(context, intent);
    }
}

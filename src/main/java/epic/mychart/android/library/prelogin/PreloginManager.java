/*
 * Runs the host-side steps around an organization login. The terms-and-conditions calls share two
 * static fields: a fetch stores the terms text and version, and the accept call sends that stored
 * version back, so a fetch must come first. The chain steps report back through a consumer or
 * through the two completion broadcasts, which are sent on success and failure alike so the chain
 * never stalls. setUpServer clears the stored terms when the server changes.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.general.theme.BrandedThemeLoader;
import epic.mychart.android.library.timer.InactivityTimer;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceUtils;

/**
 * The host's part of logging in to an organization: its terms and conditions, its branding, and
 * the state kept about the server and user once the login completes.
 */
public final class PreloginManager {
    /**
     * Broadcast sent when the branding step ends, whether the theme loaded, failed or was not
     * needed.
     */
    static final String ACTION_BRANDING_SETTINGS_TASKS_COMPLETE = "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_BRANDING_SETTINGS_TASKS_COMPLETE";
    /**
     * Broadcast sent by performAsyncLoginTasks once the alert refresh has been started.
     */
    static final String ACTION_MY_CHART_REF_TASKS_COMPLETE = "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_MY_CHART_REF_TASKS_COMPLETE";
    private static final String KEY_PENDING_SIGNUP_DEEP_LINK = "Preference_PendingSignupDeepLink";

    /**
     * The last terms fetched for the current server, reused by getOrgTermsConditions and cleared
     * by setUpServer; null means not fetched yet.
     */
    private static String sTermsText;
    /**
     * Version that came with sTermsText; acceptOrgTermsConditions sends it back to the server.
     */
    private static Object sTermsVersion;

    private PreloginManager() {
    }

    // ---- terms and conditions of the organization ----

    /** Gets the current server's terms; kept ones are reused unless a fresh copy is forced. */
    public static void getOrgTermsConditions(boolean forceRetrieval, IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener listener) {
        // A null text always triggers a network fetch, even without forceRetrieval, so the first
        // call always goes to the server.
        if (!forceRetrieval && sTermsText != null) {
            listener.onSucceeded(sTermsText);
            return;
        }
        new WebService<Map>(false)
                .setUrl(MyChartManager.getUrlForWebServices() + "api/terms/GetTermsAndConditions")
                .setUserAgent(UserAgentProvider.getInstance().getUserAgent())
                .setResponseProcessor(new MyChartJsonResponseProcessor<>(Map.class, null))
                .setCompleteListener(terms -> {
                    // A missing response body counts as a failure, and the stored terms are left
                    // as they were.
                    if (terms == null) {
                        listener.onFailed();
                        return;
                    }
                    // The version is stored before the text so that an accept after this call
                    // refers to the terms the listener was just given.
                    sTermsVersion = terms.get("Version");
                    sTermsText = (String) terms.get("Text");
                    listener.onSucceeded(sTermsText);
                })
                .setErrorListener(e -> listener.onFailed())
                .run();
    }

    /** Accepts the version of the terms last retrieved. */
    public static void acceptOrgTermsConditions(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener) {
        // If no terms were fetched since the last server change, sTermsVersion is null and the
        // body carries a null Version.
        Map<String, Object> body = new HashMap<>();
        body.put("Version", sTermsVersion);
        new WebService<Map>(false)
                .setUrl(MyChartManager.getUrlForWebServices() + "api/terms/AcceptTermsAndConditions")
                .setUserAgent(UserAgentProvider.getInstance().getUserAgent())
                .setRequestProcessor(WebProcessorProvider.getProcessor(RequestFormat.Json))
                .setRequestBody(body)
                .setResponseProcessor(new MyChartJsonResponseProcessor<>(Map.class, null))
                .setCompleteListener(result -> listener.onSucceeded())
                .setErrorListener(e -> listener.onFailed())
                .run();
    }

    // ---- steps of the login chain ----

    /** Loads the organization's own strings in the app's language, then lets the login chain go on. */
    public static void loadCustomStrings(Consumer<Boolean> consumer) {
        new WebService<Map>(false)
                .setUrl(MyChartManager.getUrlForWebServices() + "api/strings/GetCustomStrings?lang=" + LocaleUtil.getCurrentLocale().getLocaleString())
                .setUserAgent(UserAgentProvider.getInstance().getUserAgent())
                .setResponseProcessor(new MyChartJsonResponseProcessor<>(Map.class, null))
                .setCompleteListener(strings -> {
                    // The strings are stored before consumer.accept(true), so the next chain step
                    // already sees them; on error they are left untouched and false is passed.
                    CustomStrings.setDefinitions(strings);
                    consumer.accept(true);
                })
                .setErrorListener(e -> consumer.accept(false))
                .run();
    }

    /** Loads the organization's branding into its theme, then lets the login chain go on. */
    public static void performLoadingBrandingTasks(Context context) {
        // Branding is skipped when no session server exists or its theme is already set, so a
        // repeat login does not load the theme again.
        WebServer server = WebServer.currentServer;
        if (server == null || server.getTheme() != null) {
            BroadcastManager.sendBroadcast(context, ACTION_BRANDING_SETTINGS_TASKS_COMPLETE);
            return;
        }
        BrandedThemeLoader.loadTheme(server, false, LocaleUtil.getCurrentLocale().getLocaleString(), new com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication.IThemeListener() {
            @Override
            public void onThemeLoaded(com.brivitra.patientengagement.core.session.IPETheme theme) {
                // The theme is attached to the server before the broadcast, so whatever reacts to
                // the broadcast finds it through getTheme.
                server.setTheme(theme);
                BroadcastManager.sendBroadcast(context, ACTION_BRANDING_SETTINGS_TASKS_COMPLETE);
            }

            @Override
            public void onThemeFailed() {
                // A failed theme still ends the step with the same broadcast; the server keeps a
                // null theme, so the next call tries again.
                BroadcastManager.sendBroadcast(context, ACTION_BRANDING_SETTINGS_TASKS_COMPLETE);
            }
        });
    }

    /** Loads the patients' alerts, then lets the login chain go on. */
    public static void performAsyncLoginTasks(Context context) {
        // The completion broadcast goes out as soon as refresh returns; this method does not wait
        // for any result from it.
        AlertCache.getInstance().refresh(context, WPUser.getCurrentUserOrNull());
        BroadcastManager.sendBroadcast(context, ACTION_MY_CHART_REF_TASKS_COMPLETE);
    }

    /** The login is complete once a user is in: the user is fully authenticated from here on. */
    public static boolean handleLoginCompleted(Context context) {
        // Without a current user the login is not marked complete and false is returned, so no
        // timer starts.
        WPUser user = WPUser.getCurrentUserOrNull();
        if (user == null) {
            return false;
        }
        user.setFullyAuthenticated(true);
        // The inactivity timer starts only after the user is marked fully authenticated.
        InactivityTimer.start();
        return true;
    }

    /** Keeps the deep link a sign-up asked for, to open after the first login. */
    public static void pendPostSignupDeepLink(Context context, String deepLink) {
        // One preference key holds a single pending link, so a second call replaces the first.
        PreferenceUtils.putString(KEY_PENDING_SIGNUP_DEEP_LINK, deepLink);
    }

    // ---- the server and user of the session ----

    /** Keeps the organization logged in to among the favorites, so it is listed first. */
    public static void setUpServer(Context context, WebServer server) {
        // Stored terms belong to the previous server; clearing them forces the next
        // getOrgTermsConditions to fetch from this server, and sends a null version if accepted
        // before that.
        sTermsText = null;
        sTermsVersion = null;
        OrganizationLoginHelper.Companion.addWebServerToPreferred(context, server.getOrgId());
    }

    public static void setUpUser(WebServer server, WPUser user) {
        // Copies the user's name onto the server entry, replacing any name stored there earlier.
        server.setUsername(user.getUsername());
    }

    /** Hands the session's organization to the shared context. */
    public static void refresh() {
        if (WebServer.currentServer != null) {
            ContextProvider.getInstance().setOrganization(WebServer.currentServer);
        }
    }

    /**
     * Affiliate organizations bring their own branding. The organization list marks none as an
     * affiliate, so there is no branding to load.
     */
    public static void loadAffiliateBranding() {
    }
}

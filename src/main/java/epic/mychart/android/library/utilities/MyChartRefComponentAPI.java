/*
 * Connects the shared patient-engagement component interfaces to the app's own managers. Nearly
 * every method forwards to a static helper such as InactivityTimer, PreferenceReader,
 * LoginStateHelper, WebServer, WPUser or MyChartManager, then adapts the result to the interface
 * type. No state is kept on the instance: results come from process-wide statics like
 * WebServer.currentServer, the current WPUser and the cached phonebook, so most answers depend on
 * login having already selected a server and set a user. The check...Access methods return a
 * ComponentAccessResult, and the intent and fragment factories consult it before building
 * anything, returning null when access is refused. Web-view screens get their arguments from
 * createWebArgs, then are either wrapped in a fragment or packed into a Bundle by
 * buildWebViewBundle.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse;
import com.brivitra.patientengagement.core.component.ApplicationType;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider;
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider;
import com.brivitra.patientengagement.core.session.theme.styles.ICardStyle;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.ErrorUtil;
import com.brivitra.patientengagement.core.utilities.PrintUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.file.IOnDownloadFileListener;
import com.brivitra.patientengagement.core.utilities.tooltips.ToolTipManager;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.homepage.header.HeaderCollapseHelper;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.AccountSettingsManager;
import epic.mychart.android.library.accountsettings.AddDeviceResponse;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.api.classes.WPAPIActivity;
import epic.mychart.android.library.api.classes.WPAPIApplication;
import epic.mychart.android.library.api.classes.WPAPIUserManager;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.api.interfaces.listeners.IWPProminentDisclosureListener;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.billing.BillingAccountsFragmentManager;
import epic.mychart.android.library.community.CommunityManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.CustomBitmapDrawable;
import epic.mychart.android.library.customobjects.CustomObject;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.WebServerCollection;
import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.general.AuditEvent;
import epic.mychart.android.library.general.CurrentThemeProvider;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.general.theme.BrandedColorsMap;
import epic.mychart.android.library.general.theme.BrandedTheme;
import epic.mychart.android.library.general.theme.BrandedThemeLoader;
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity;
import epic.mychart.android.library.healthlinks.HealthConnectSettings;
import epic.mychart.android.library.healthsummary.HealthSummaryFragment;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.medications.MedicationsFragmentFactory;
import epic.mychart.android.library.medications.MedicationsWebViewFragmentManager;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.locales.LocaleHelper;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.preferences.MyChartPreferencesActivity;
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.PreferredProvidersActivity;
import epic.mychart.android.library.prelogin.PreloginManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity;
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.ProviderView;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.timer.InactivityTimer;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;
import epic.mychart.android.library.webapp.WebAppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Implementation of the patient engagement component APIs for MyChart.
 */
public class MyChartRefComponentAPI implements IMyChartRefComponentAPI, IQuestionnairesBridgingComponentAPI,
        IAppointmentComponentAPI, IHealthSummaryBridgingComponentAPI, ITestResultDetailComponentAPI,
        IMedicationsBridgingComponentAPI, IH2GManageMyAccountComponentAPI, IApplicationComponentAPI,
        IH2GOrgPopupComponentAPI, INativeMessagesComponentAPI, IBillingComponentAPI,
        IAuthenticationComponentHostingApplication {

    /**
     * Starts the shared InactivityTimer; logOut and showLandingPage stop this same timer when a
     * session ends.
     */
    @Override
    public void startInactivityTimer() {
        InactivityTimer.start();
    }

    @Override
    public void stopInactivityTimer() {
        InactivityTimer.stop();
    }

    @Override
    public void pauseInactivityTimer() {
        InactivityTimer.pause();
    }

    @Override
    public IPETheme getCurrentTheme() {
        return CurrentThemeProvider.getTheme();
    }

    /**
     * Resolves the branded splash drawable through getApplicationContext with a null theme, so
     * MyChartManager's application context must already be set; ResourcesCompat covers older API
     * levels.
     */
    @Override
    public Drawable getSplashBackground() {
        return ResourcesCompat.getDrawable(getApplicationContext().getResources(), R.drawable.branding_splash_background, null);
    }

    /**
     * A null, empty or whitespace-only orgId clears login state for every organization rather than
     * for none, so a blank id wipes all saved logins.
     */
    @Override
    public void clearLoginStateForOrg(Context context, String orgId) {
        if (StringUtils.isNullOrWhiteSpace(orgId)) {
            LoginStateHelper.clearAll(context);
        } else {
            LoginStateHelper.clearAllForOrg(context, orgId);
        }
    }

    /**
     * Always false, so the shared login flow is never told to prompt for biometric login through
     * this call.
     */
    @Override
    public boolean shouldPromptForBiometricLogin() {
        return false;
    }

    /** An organization stays selected from its login until another is chosen, so a logout can still reach it. */
    @Override
    public boolean hasSelectedOrganization() {
        return WebServer.getCurrentServer() != null;
    }

    /**
     * Only FULLY_AUTHENTICATED counts; any other status reported by WPAPIUserManager yields false.
     */
    @Override
    public boolean isUserFullyAuthenticated() {
        // Check if user is logged in
        return WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;
    }

    /**
     * When isInContext is true, the lookup order is: the current user's accountId if that user was
     * launched for user context, then the first patient whose context came from a redeemed OAuth
     * token, then the stored preference named propertyName. When isInContext is false, only the
     * preference is read. isInContext is a boxed Boolean that is unboxed at once, so it must not
     * be null.
     */
    @Override
    public String getAccountIdOrPreference(String propertyName, Boolean isInContext) {
        if (isInContext) {
            WPUser currentUser = WPUser.getCurrentUserOrNull();

            // if launched with account context
            if (currentUser != null && currentUser.isLaunchedForTheUserContext()) {
                return currentUser.accountId;
            }
            // otherwise use the patient whose context came from a redeemed OAuth token
            for (WPPatient patient : WPPatient.getAllPatients()) {
                if (patient.isContextForRedeemedOauthToken()) {
                    return patient.getAccountId();
                }
            }
        }
        return PreferenceReader.getString(propertyName);
    }

    @Override
    public UserContext getUserContext() {
        return WPUser.getUserContext();
    }

    /**
     * Reports ApplicationType.MyChart to shared components that branch on the hosting application
     * type.
     */
    @Override
    public ApplicationType getApplicationType() {
        return ApplicationType.MyChart;
    }

    @Override
    public boolean isEpicSubmittedApp() {
        return MyChartManager.isEpicSubmittedApp();
    }

    @Override
    public String getApplicationKey() {
        return MyChartManager.getApplicationKey();
    }

    @Override
    public boolean isSecondaryLoginFeatureAvailable() {
        return LoginStateHelper.isSecondaryLoginAvailable();
    }

    @Override
    public boolean isPasscodeLoginFeatureAvailable() {
        return LoginStateHelper.isPasscodeLoginAvailable();
    }

    @Override
    public boolean isBiometricLoginFeatureAvailable() {
        return LoginStateHelper.isBiometricLoginAvailable();
    }

    /**
     * Builds the list in a fixed order, with PASSCODE before BIOMETRIC. Nothing is added unless
     * AccountSettingsManager reports secondary login support. BIOMETRIC also needs the
     * LoginStateHelper flag and BiometricUtils reporting biometrics available for ctx. Example:
     * passcode available, biometric flag on, BiometricUtils false → [PASSCODE]. The result may be
     * empty but is never null. The raw List return type hides the SecondaryLoginMethod element
     * type from callers.
     */
    @Override
    public List getAvailableSecondaryLoginMethods(Context ctx) {
        List<SecondaryLoginMethod> loginMethods = new ArrayList<>();

        if (AccountSettingsManager.isSecondaryLoginSupported()) {
            if (LoginStateHelper.isPasscodeLoginAvailable()) {
                loginMethods.add(SecondaryLoginMethod.PASSCODE);
            }

            if (LoginStateHelper.isBiometricLoginAvailable()) {
                if (BiometricUtils.isBiometricAvailable(ctx)) {
                    loginMethods.add(SecondaryLoginMethod.BIOMETRIC);
                }
            }
        }

        return loginMethods;
    }

    /**
     * The two boolean arguments after context are fixed false for this login record; only
     * username, the remember-password choice and the outcome vary.
     */
    @Override
    public void logLogin(Context context, String username, boolean rememberPassword, boolean loginSuccess) {
        AuditLogger.logLogin(context, false, false, username, rememberPassword, loginSuccess);
    }

    /**
     * Records a login with no username: username null, and both rememberPassword and success
     * false.
     */
    @Override
    public void logLoginWithoutUsername(Context context) {
        AuditLogger.logLogin(context, false, false, null, false, false);
    }

    /**
     * Order matters. The logout is audited first, before the user is cleared. The timer is
     * stopped, the web session ended and the current user set to null. Only then is the main
     * activity started with NEW_TASK|CLEAR_TASK, which drops the back stack of signed-in screens.
     * NEW_TASK also lets a non-activity context start it.
     */
    @Override
    public void logOut(Context context) {
        AuditLogger.logLogout(context);
        InactivityTimer.stop();
        WebSessionManager.logOutSession(context);
        WPUser.setCurrentUser(null);
        context.startActivity(MyChartManager.getMainActivityIntentInternal(context, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Wraps the four arguments in an AuditEvent unchanged, in the same order.
     */
    @Override
    public void logAuditEvent(AuditUtil.LogType logType, AuditUtil.CommandActionType commandActionType, String orgId, boolean isPilotAccess) {
        AuditLogger.logEvent(new AuditEvent(logType, commandActionType, orgId, isPilotAccess));
    }

    @Override
    public boolean isBrandedApp() {
        return MyChartManager.isBrandedApp();
    }

    /**
     * Ends the session of each favorited organization through removeFavoritedOrg. If no
     * Authentication component is registered, nothing happens.
     */
    @Override
    public void clearFavoritedOrgSessions(Context context) {
        IAuthenticationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (api != null) {
            api.getFavoritedOrgs().forEach((entry) -> {
                removeFavoritedOrg(context, entry);
            });
        }
    }

    @Override
    public boolean shouldEnableLogoutButton() {
        return MyChartManager.shouldEnableLogoutButton();
    }

    @Override
    public Boolean isLocaleOverridden(Context context) {
        return LocaleUtil.isLocaleOverridden(context);
    }

    @Override
    public boolean isLocaleSupported() {
        return LocaleUtil.isLocaleSupported();
    }

    /**
     * This and the neighbouring locale getters return whatever LocaleUtil resolves; the resolution
     * rules for each locale live there.
     */
    @Override
    public PELocale getDeviceLocale() {
        return LocaleUtil.getDeviceLocale();
    }

    @Override
    public PELocale getCurrentLocale() {
        return LocaleUtil.getCurrentLocale();
    }

    @Override
    public PELocale getServerLocale() {
        return LocaleUtil.getServerLocale();
    }

    @Override
    public PELocale getDefaultLocale() {
        return LocaleUtil.getDefaultLocale();
    }

    @Override
    public PELocale getFallbackLocale() {
        return LocaleUtil.getFallbackLocale();
    }

    @Override
    public PELocale getOrganizationLocale() {
        return LocaleUtil.getOrganizationLocale();
    }

    @Override
    public PELocale getPreferredLocale() {
        return LocaleUtil.getPreferredLocale();
    }

    @Override
    public void updateLocale(Context context) {
        LocaleUtil.updateLocale(context);
    }

    @Override
    public void applyLocaleForPhonebookEntry(Context context, IPEPhonebookEntry entry) {
        LocaleUtil.applyLocaleForPhonebookEntry(context, entry);
    }

    /**
     * Falls back to a fixed English message when the server locale settings have not been loaded,
     * so callers get text instead of a failure on null settings.
     */
    @Override
    public String getLocaleSettingsDescription(Context context, boolean includeSelectable) {
        LocaleSettings settings = LocaleUtil.getServerLocaleSettings();
        if (settings != null) {
            return settings.getDisplayText(context, includeSelectable);
        }
        return "Server locale settings not available";
    }

    /**
     * Stores true under the notification prompt key that hasUserViewedNotificationsOnboarding
     * reads, so from then on the prompt counts as shown.
     */
    @Override
    public void markNotificationPromptShown() {
        SharedPreferencesUtil.putBoolean("Preference_Show_Notification_Prompt", true);
    }

    @Override
    public void markLocationPromptShown() {
        SharedPreferencesUtil.putBoolean("Preference_Show_Location_Prompt", true);
    }

    /**
     * Returns true, and marks the prompt shown, when push notifications are unsupported, when the
     * NOTIFICATION permission group has no permissions, or when notifications are already enabled
     * and the flag was never set. It returns false only when the flag is unset and notifications
     * are disabled, which asks for onboarding. Example: push supported, permissions present, flag
     * false, notifications off → the third test is true and the stored false is returned.
     */
    @Override
    public boolean hasUserViewedNotificationsOnboarding() {
        if (!isNotificationsAllowed()) {
            markNotificationPromptShown();
            return true;
        }
        if (PermissionGroup.NOTIFICATION.getPermissions().length == 0 || !isNotificationsAllowed()) {
            markNotificationPromptShown();
            return true;
        }

        // Inside this branch the result is the stored flag: true if the prompt was already shown,
        // false if it was never shown and notifications are off.
        if (SharedPreferencesUtil.getBoolean("Preference_Show_Notification_Prompt", false) || !NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
            return SharedPreferencesUtil.getBoolean("Preference_Show_Notification_Prompt", false);
        }
        markNotificationPromptShown();
        return true;
    }

    /**
     * If the flag is unset but either coarse or fine location permission is already granted, the
     * prompt is marked shown and true is returned. Otherwise the stored flag decides, and it
     * defaults to false. Example: flag false, only fine location granted → marked and true.
     */
    @Override
    public boolean hasUserViewedLocationOnboarding() {
        Context context = getApplicationContext();
        if (!SharedPreferencesUtil.getBoolean("Preference_Show_Location_Prompt", false) && (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            markLocationPromptShown();
            return true;
        }


        return SharedPreferencesUtil.getBoolean("Preference_Show_Location_Prompt", false);
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return MyChartManager.getPrivacyPolicyURL();
    }

    @Override
    public boolean isAppReviewModeEnabled() {
        return MyChartManager.isAppReviewModeEnabled();
    }

    @Override
    public void resetPreferences() {
        PreferenceReader.resetPreferences();
    }

    /**
     * A null context yields an empty string instead of throwing.
     */
    @Override
    public String getAppName(Context applicationContext) {
        return applicationContext == null ? "" : applicationContext.getString(R.string.app_name);
    }

    /**
     * A null context yields null; otherwise the branded launch scheme string resource is returned.
     */
    @Override
    public String getLaunchScheme(Context context) {
        if (context == null) {
            return null;
        }
        return context.getResources().getString(R.string.Branding_Launch_Scheme);
    }

    /**
     * All three checks must pass. Because && short-circuits, the notification and location checks
     * run only after the EULA check succeeds, and those checks can write their prompt flags as a
     * side effect.
     */
    @Override
    public boolean isOnboardingComplete(Context context) {
        return hasAcceptedEula(context) && hasUserViewedNotificationsOnboarding() && hasUserViewedLocationOnboarding();
    }

    /**
     * A self-submitted app whose branding enables the new login page skips the EULA and counts as
     * accepted. Every other case reads the stored EULA flag, which defaults to false when it was
     * never written.
     */
    @Override
    public boolean hasAcceptedEula(Context context) {
        boolean isNewLoginEnabled = context.getResources().getBoolean(R.bool.Branding_New_Login_Page_Skip_EULA);
        if (isNewLoginEnabled && MyChartManager.isSelfSubmittedApp()) {
            return true;
        } else {
            return SharedPreferencesUtil.getBoolean("Preference_EULAAccepted_01", false);
        }
    }

    /**
     * Not an interface method; it reports whether account settings support push notifications, and
     * notification onboarding keys on this answer.
     */
    public boolean isNotificationsAllowed() {
        return AccountSettingsManager.arePushNotificationsSupported();
    }

    /**
     * Passes null as the third argument and hands back the running AsyncTask, so the caller can
     * follow or cancel it.
     */
    @Override
    public AsyncTask validatePasscode(String username, String passcode) {
        return AccountSettingsManager.validatePasscode(username, passcode, null);
    }

    /**
     * Prefers the web medications list when the user has MO_MEDICATIONS, web apps are allowed and
     * a user context exists for the current server. The patient context comes from the current
     * user's patient at WPUser.getProxyIndexOrZero(). In every other case it falls back to the
     * native fragment from MedicationsFragmentFactory.
     */
    @Override
    public Fragment getMedicationsFragment() {
        if (WPUser.hasFeature(EpicServicesAvailable2019.MO_MEDICATIONS)) {
            if (WPUser.isWebAppAllowed(false)) {
                UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUserOrNull());
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(WebServer.currentServer, WPUser.getCurrentUserOrNull(), WPUser.getCurrentUserOrNew().getPatientAt(WPUser.getProxyIndexOrZero()));
                if (userContext != null) {
                    // Medications web view for the current patient
                    MyChartWebArgs args = new MyChartWebArgs(userContext, patientContext, "medslist", null);
                    return MyChartWebViewFragment.newInstance(args, new MedicationsWebViewFragmentManager(), null, MyChartWebViewFragment.ButtonStyle.NONE);
                }
            }
        }

        return MedicationsFragmentFactory.newInstance();
    }

    /**
     * Builds a Provider model from the flat arguments, with its last flag false, and returns only
     * the view of a ProviderView made with both display flags false; the ProviderView wrapper is
     * not kept.
     */
    @Override
    public View createProviderView(Context context, String name, String providerId, String specialty, String street, String city, boolean canScheduleWithProvider, boolean isPcp, boolean canContactProviderThroughEpic, boolean hasDifferentName, String phoneNumber, boolean acceptsNewPatients, String npi, String notAcceptingNewPatientsText) {
        Provider provider = new Provider(name, providerId, specialty, street, city, canScheduleWithProvider, isPcp, canContactProviderThroughEpic, hasDifferentName, phoneNumber, acceptsNewPatients, npi, notAcceptingNewPatientsText, false);
        ProviderView view = new ProviderView(context, provider, false, false);
        return view.getView();
    }

    /**
     * Returns resource ids rather than drawables, so callers resolve them with their own context.
     */
    @Override
    public int getLoginBannerResource() {
        return R.drawable.branding_login_banner;
    }

    @Override
    public int getSplashLogoResource() {
        return R.drawable.branding_splash_logo;
    }

    /**
     * This and the following preference methods pass straight through to PreferenceReader; key
     * names and storage rules live there.
     */
    @Override
    public String getPreference(String key, boolean setting) {
        return PreferenceReader.getValue(key, setting);
    }

    @Override
    public boolean hasPreference(String key) {
        return PreferenceReader.hasPreference(key);
    }

    @Override
    public void markFlagSet() {
        PreferenceReader.setFlag(Boolean.TRUE);
    }

    @Override
    public void setPreference(String key, String value, boolean checkIfKeyValue) {
        PreferenceReader.putString(key, value, checkIfKeyValue);
    }

    @Override
    public String getSavedValue() {
        return PreferenceReader.getSavedValue();
    }

    @Override
    public void saveSetting(String setting) {
        PreferenceReader.saveSetting(setting);
    }

    /**
     * Writes through FlagPreferences rather than PreferenceReader, while markFlagSet and clearFlag
     * go through PreferenceReader.
     */
    @Override
    public void setFlag(String key, boolean value) {
        FlagPreferences.setFlag(key, value);
    }

    @Override
    public void setPreferenceValue(String key, String value) {
        PreferenceReader.setPreferenceValue(key, value);
    }

    @Override
    public void clearFlag() {
        PreferenceReader.clearFlag();
    }

    /**
     * Uses DateUtil's SERVER_DATE format, so text must follow the server's date layout.
     */
    @Override
    public Date parseServerDate(String text) {
        return DateUtil.parseDate(text, DateUtil.DateFormatType.SERVER_DATE);
    }

    /**
     * Records the accountId of WPUser.getCurrentUserOrNew() as the last account id.
     */
    @Override
    public void saveCurrentAccountId() {
        PreferenceReader.setLastAccountId(WPUser.getCurrentUserOrNew().accountId);
    }

    @Override
    public void setEnabledSetting(boolean enabled) {
        PreferenceReader.setEnabledSetting(enabled);
    }

    @Override
    public String getDeviceIdentifier() {
        return PreferenceReader.getDeviceIdentifier();
    }

    /**
     * Returns false when no server is selected. Otherwise the server must support
     * PATIENT_ACCESS_UPDATES, and branded apps also need the
     * Branding_Use_Dynamic_Patient_Access_List resource set true. Example: branded app, resource
     * false, server supports updates → false; the same server in a non-branded app → true.
     */
    @Override
    public Boolean shouldUseDynamicPatientAccessList(Context context) {
        WebServer server = WebServer.currentServer;
        if (server == null) {
            return false;
        }

        boolean shouldUseDynamicPatientAccess;
        if (MyChartManager.isBrandedApp()) {
            // Branded apps use the dynamic list only if the branding setting enables it.
            shouldUseDynamicPatientAccess = context.getResources().getBoolean(R.bool.Branding_Use_Dynamic_Patient_Access_List) &&
                    server.isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES);
        } else {
            shouldUseDynamicPatientAccess = server.isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES);
        }

        return shouldUseDynamicPatientAccess;
    }

    @Override
    public void acceptOrgTermsConditions(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener) {
        PreloginManager.acceptOrgTermsConditions(listener);
    }

    /**
     * True only when all of these hold: a PreloginCovidStatus restricted-access token exists with
     * values, a server is selected, the token's org id equals the server's exactly, and the
     * token's username matches the current user's ignoring case. A missing Authentication
     * component counts as having no token.
     */
    @Override
    public boolean hasPreloginCovidStatusTokenForCurrentUser() {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authenticationComponentAPI == null) return false;

        IAuthenticationComponentAPI.IRestrictedAccessToken token = authenticationComponentAPI.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        if (token == null || !token.hasValues() || WebServer.currentServer == null)
            return false;

        return StringUtils.equalsNullSafe(token.getOrgId(), WebServer.currentServer.getOrgId()) && StringUtils.equalsIgnoreCaseNullSafe(token.getUsername(), WPUser.getCurrentUserOrNew().getUsername());
    }

    @Override
    public void getOrgTermsConditions(boolean shouldPreload, IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener callback) {
        PreloginManager.getOrgTermsConditions(shouldPreload, callback);
    }

    /**
     * Clears onboarding state through the application context, so it needs MyChartManager's
     * context to be set.
     */
    @Override
    public void resetOnboarding() {
        OnboardingPreferences.reset(getApplicationContext());
    }

    @Override
    public boolean isSiteWideThemeOverridesEnabled() {
        return MyChartManager.isSiteWideThemeOverridesEnabled();
    }

    @Override
    public void setSiteWideThemeOverrides(String siteWideThemeOverrides) {
        MyChartManager.setSiteWideThemeOverrides(siteWideThemeOverrides);
    }

    @Override
    public String getSiteWideThemeOverrides() {
        return MyChartManager.getSiteWideThemeOverrides();
    }

    /**
     * Branded apps report their configured id; every other build reports the fixed string "2".
     */
    @Override
    public String getAppId() {
        return MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "2";
    }

    /**
     * Returns false without ever calling onComplete when there is no WPAPIApplication or it
     * supplies no disclosure listener. Otherwise it returns the listener's own answer, and the
     * listener's later allowed/denied result is routed to onComplete.
     */
    @Override
    public boolean handleProminentDisclosure(Context context, String[] requiredPermissions, IOnProminentDisclosuresCompleted onComplete) {
        if (WPAPIApplication.getApplication() == null) {
            return false;
        }
        IWPProminentDisclosureListener listener = WPAPIApplication.getApplication().getProminentDisclosureListener();
        if (listener == null) return false;
        return listener.handleProminentDisclosure(context, requiredPermissions, allowed -> notifyDisclosureResult(onComplete, allowed));
    }

    /**
     * Maps the listener's single boolean onto the callback's two methods, onAllowed and onDenied.
     */
    private static void notifyDisclosureResult(IOnProminentDisclosuresCompleted callback, boolean allowed) {
        if (allowed) {
            callback.onAllowed();
        } else {
            callback.onDenied();
        }
    }

    /**
     * Acts only when hostingActivity is a MyChartActivity. For any other activity nothing is
     * downloaded and callback is never called, so callers waiting for a result must pass such an
     * activity. The anonymous adapter forwards DeviceUtil's failure, success and cancel events one
     * for one.
     */
    @Override
    public void downloadFile(FragmentActivity hostingActivity, androidx.activity.result.ActivityResultLauncher requestLauncherObject, String filePath, String mimeType, byte[] passedContentsOfServerData, boolean shouldDisplayCustomServerToast, final IOnDownloadFileListener callback) {
        if (hostingActivity instanceof MyChartActivity) {
            DeviceUtil.FileDownloadCallback downloadCallback = new DeviceUtil.FileDownloadCallback() {
                @Override
                public void onFailure() {
                    callback.onFailure();
                }

                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            };

            DeviceUtil.downloadFile((MyChartActivity) hostingActivity, requestLauncherObject, filePath, mimeType, passedContentsOfServerData, shouldDisplayCustomServerToast, downloadCallback);
        }
    }

    @Override
    public boolean handleLoginCompleted(Context context) {
        return PreloginManager.handleLoginCompleted(context);
    }

    /**
     * Throws NullPointerException if MyChartManager.application is not yet set, instead of
     * returning null.
     */
    @Override
    public Application getApplication() {
        return Objects.requireNonNull(MyChartManager.application);
    }

    /**
     * Returns the field as is, so it is null until MyChartManager sets it; getSplashBackground,
     * hasUserViewedLocationOnboarding, resetOnboarding and enableBiometrics rely on it.
     */
    @Override
    public Context getApplicationContext() {
        return MyChartManager.applicationContext;
    }

    /**
     * Returns an empty string, not null, when no appointment is monitored for arrival.
     */
    @Override
    public String getMonitoredArrivalAppointmentCsn(Context ctx) {
        MonitoredForArrivalAppointment monitoredForArrivalAppointment = AppointmentArrivalMonitoringManager.getMonitoredAppointment(ctx);
        return monitoredForArrivalAppointment != null ? monitoredForArrivalAppointment.getCsn() : "";
    }

    /**
     * Draws image across the full bounds of a new ARGB_8888 bitmap through a CustomBitmapDrawable
     * sized by heightPX and widthPX. Bitmap.createBitmap takes width first, although this method's
     * parameters list heights first: canvasHeight 200 and canvasWidth 100 give a bitmap 100 wide
     * and 200 tall. Returns null for a null image, and also when creating or drawing fails, such
     * as a zero or negative canvas size, which Bitmap.createBitmap rejects.
     */
    @Override
    public Bitmap createCanvasBitmap(Context ctx, Bitmap image, int heightPX, int widthPX, int canvasHeight, int canvasWidth) {
        if (image == null)
            return null;

        CustomBitmapDrawable customBitmapDrawable = new CustomBitmapDrawable(ctx, heightPX, widthPX);
        customBitmapDrawable.setBitmap(image);

        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            customBitmapDrawable.setBounds(0, 0, canvasWidth, canvasHeight);
            customBitmapDrawable.draw(canvas);
        } catch (Exception ex) {
            return null;
        }
        return bitmap;
    }

    /**
     * Needs both non-restricted web-app mode and the MO_MEDICATIONS feature; it does not look at
     * isWebAppAllowed or the user context the way getMedicationsFragment does.
     */
    @Override
    public boolean isMedicationsWebAvailable() {
        return !WebAppConfig.isRestrictedMode(false) && WPUser.hasFeature(EpicServicesAvailable2019.MO_MEDICATIONS);
    }

    /**
     * Defaults to a patient-scoped data-source dialog.
     */
    @Override
    public androidx.fragment.app.DialogFragment createDefaultH2GDataSourceFragment(List orgIds, String requestId) {
        return createH2GDataSourceFragment(orgIds, requestId, true /* patientScoped: */);
    }

    /**
     * Always a first load that is not a refresh; only patient scoping varies.
     */
    @Override
    public androidx.fragment.app.DialogFragment createH2GDataSourceFragment(List orgIds, String requestId, boolean patientScoped) {
        return H2GDataSourceFragment.newInstance(orgIds, requestId, false /*refreshing: */, true /* isFirstLoad: */, patientScoped);
    }

    /**
     * Builds the list in order: the two fixed types; then a main-app-only type when the
     * Application component exists and the app is neither self-submitted nor platform-submitted;
     * then the application key if it is not blank. Without an Application component, only the two
     * fixed entries are returned. Example: both submission checks false and a blank key → three
     * entries, ending with the main-app-only type.
     */
    @Override
    public List getDeviceTypes() {
        List<String> deviceTypes = new ArrayList<>();
        deviceTypes.add("MYCHART");
        deviceTypes.add("MYCHART ANDROID");

        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI != null && !applicationComponentAPI.isSelfSubmittedApp() && !applicationComponentAPI.isEpicSubmittedApp()) {
            deviceTypes.add("MYCHART ANDROID MAIN APP ONLY");
        }

        String applicationKey = applicationComponentAPI != null ? applicationComponentAPI.getApplicationKey() : null;
        if (!StringUtils.isNullOrWhiteSpace(applicationKey)) {
            deviceTypes.add(applicationKey);
        }

        return deviceTypes;
    }

    /**
     * Sets the biometric flag, then registers the device with an empty second argument. On
     * ADD_DEVICE_SUCCEEDED it creates two keystore keys, revalidates the passcode under the
     * current username, stores the new device token, syncs the biometric token and saves the
     * secondary-login setting. Every failure goes through the wrapping listener, which turns the
     * flag off again before reporting failure. Failures include an empty response, another status,
     * a key error, a server error, a failed save and a registration error. Only a completed save
     * reports success.
     */
    @Override
    public void enableBiometrics(IOnboardingComponentAPI.IOnEnableBiometricsListener onEnabled) {
        // Biometric login is turned on first, so the device is registered and saved with it; a
        // failed setup turns it off again.
        PreferenceReader.setBiometricLoginEnabled(true);
        // Wrapper listener: onFailed undoes the early flag change, so a failed enrollment leaves
        // biometric login off.
        IOnboardingComponentAPI.IOnEnableBiometricsListener listener = new IOnboardingComponentAPI.IOnEnableBiometricsListener() {
            @Override
            public void onSucceeded() {
                onEnabled.onSucceeded();
            }

            @Override
            public void onFailed() {
                PreferenceReader.setBiometricLoginEnabled(false);
                onEnabled.onFailed();
            }
        };
        String username = WPUser.getCurrentUserOrNew().getUsername();
        Context context = getApplicationContext();
        // Passes the flag's current value, which is true at this point, so the device is
        // registered with biometric login on; the callback runs later.
        AccountSettingsManager.registerDevice(
                username,
                "",
                PreferenceReader.isBiometricLoginEnabled(),
                new AccountSettingsManager.AddDeviceCallback() {
                    @Override
                    public void onResponse(String response) {
                        if (!UrlUtils.isNullOrEmpty(response)) {
                            AddDeviceResponse token = (AddDeviceResponse) JsonSerializer.parse(response, "AddDeviceResponse", AddDeviceResponse.class);
                            // Only ADD_DEVICE_SUCCEEDED goes on; any other status fails the
                            // enrollment.
                            if (token.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                                // Creates the biometric key with the true flag and the plain token
                                // key with false. Any Throwable, errors included, is caught and
                                // reported as failure before any token or passcode state is
                                // touched.
                                try {
                                    BiometricTokenStore.createKey("MyChart_BiometricTokenKey", true);
                                    BiometricTokenStore.createKey("MyChart_TokenKey", false);
                                } catch (Throwable ignored) {
                                    listener.onFailed();
                                    return;
                                }

                                // Revalidate the passcode
                                PreferenceReader.setTokenUsername(username);
                                PreferenceReader.revalidatePasscode(context);

                                PreferenceReader.setDeviceToken(token.getDeviceToken());
                                // The biometric login logs in with the device token just handed out.
                                PreferenceReader.updateBiometricTokenAndSyncWithPasscodeToken(username);
                                // Saves the current biometric setting with false as the second
                                // flag; only onSave reports success to the caller.
                                AccountSettingsManager.saveSecondaryLoginSetting(PreferenceReader.isBiometricLoginEnabled(), false,
                                        new AccountSettingsManager.SaveCallback() {
                                            @Override
                                            public void OnServerError(CustomObject customObject) {
                                                listener.onFailed();
                                            }

                                            @Override
                                            public void onFailSave() {
                                                listener.onFailed();
                                            }

                                            @Override
                                            public void onSave() {
                                                listener.onSucceeded();
                                            }
                                        });
                            } else {
                                listener.onFailed();
                            }
                        } else {
                            listener.onFailed();
                        }
                    }

                    @Override
                    public void onError(CustomObject customObject) {
                        listener.onFailed();
                    }
                }
        );
    }

    @Override
    public boolean isCommunityEnabled() {
        return CommunityUtil.isCommunityEnabled();
    }

    @Override
    public boolean isSelfSubmittedApp() {
        return MyChartManager.isSelfSubmittedApp();
    }

    @Override
    public boolean isCommunityAvailable() {
        return CommunityUtil.isCommunityAvailable();
    }

    @Override
    public void setCommunityLocation(String location) {
        CommunityManager.getInstance().setLocation(location);
    }

    @Override
    public void initializeCommunity(Context context) {
        CommunityManager.initialize(context);
    }

    /**
     * Returns null when the branding resource disables app preferences, so callers must check
     * before starting it.
     */
    @Override
    public Intent getAppPreferencesIntent(Context context) {
        if (!isAppPreferencesEnabled(context)) {
            return null;
        }
        return new Intent(context, MyChartPreferencesActivity.class);
    }

    @Override
    public boolean isAppPreferencesEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.Branding_Enable_App_Preferences);
    }

    /**
     * Auto-login is allowed outright only when a server is selected and either secondary login is
     * unavailable, or the app is self-submitted and that server skips secondary login. Every other
     * case, including no selected server, is decided by the stored PreferenceReader setting.
     * Example: server selected, secondary login available, not self-submitted → the stored setting
     * decides.
     */
    @Override
    public boolean canAutoLogin() {
        if (WebServer.currentServer == null ||
                (LoginStateHelper.isSecondaryLoginAvailable() && (!isSelfSubmittedApp() || !WebServer.currentServer.skipsSecondaryLogin()))) {
            return PreferenceReader.canAutoLogin();
        }
        return true;
    }

    /**
     * Apps that are not self-submitted always allow login. Self-submitted apps allow it only when
     * the selected server is available to them, which requires WebServer.currentServer to be set.
     */
    @Override
    public boolean isLoginFeatureAllowed() {
        WebServer server = WebServer.currentServer;
        return !MyChartManager.isSelfSubmittedApp() || server.isAvailableForSelfSubmittedApp();
    }

    /**
     * If the manager lookup throws, the stack trace is printed and custom servers are treated as
     * enabled.
     */
    @Override
    public boolean isCustomServerEnabled() {
        try {
            return MyChartManager.getMyChartManager().isCustomServerEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Audits a terms decline as a Put with an empty org id and isPilotAccess true.
     */
    @Override
    public void logDeclineTermsAndConditions() {
        AuditLogger.logEvent(new AuditEvent(AuditUtil.LogType.DeclineTermsAndConditions, AuditUtil.CommandActionType.Put, "", true));
    }

    @Override
    public boolean shouldHideToolBar() {
        return MyChartManager.shouldHideToolBar();
    }

    /**
     * True only when a saved login id exists and differs from the current user's username per
     * UrlUtils.areEqual; an empty saved id always yields false.
     */
    @Override
    public boolean hasDifferentSavedUsername() {
        String savedLoginId = PreferenceReader.getSavedLoginId();
        return !UrlUtils.isNullOrEmpty(savedLoginId) && !UrlUtils.areEqual(WPUser.getCurrentUserOrNew().getUsername(), PreferenceReader.getSavedLoginId());
    }

    /**
     * Needs a current user; PrintUtil then decides from that user.
     */
    @Override
    public boolean isPrintingAvailable() {
        return WPUser.getCurrentUserOrNull() != null &&
                PrintUtil.Companion.canPrint(WPUser.getCurrentUserOrNull());
    }

    /**
     * Finds the first cached phonebook server whose org id equals orgInternalId ignoring case, and
     * clears its saved credentials and cached data. Then it clears org-wide login and
     * HealthConnectSettings when no other favorite shares the org. It drops the device's
     * PreloginCovidStatus token if that token belongs to this org. Finally it removes the id from
     * the Preference_Webservers list. A blank id or a missing cached phonebook does nothing.
     */
    @Override
    public void removeOrg(Context ctx, String orgInternalId) {
        if (StringUtils.isNullOrWhiteSpace(orgInternalId)) {
            return;
        }

        WebServerCollection webServerList = PhonebookCache.getCachedPhonebook();
        if (webServerList == null) {
            return;
        }

        for (WebServer webServer : webServerList.getServers()) {
            if (webServer.getOrgId().equalsIgnoreCase(orgInternalId)) {
                webServer.clearSavedCredentials();
                webServer.clearCachedData();

                IAuthenticationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
                if (api != null) {
                    // The count includes the entry being removed, so a count of one or less means
                    // no other favorite shares this org and org-wide state can go. Example: two
                    // favorites for the org → count 2, and login state is kept.
                    if (api.getFavoritedOrgs().stream().filter((entry) -> matchesOrgId(orgInternalId, entry)).count() <= 1) {
                        LoginStateHelper.clearAllForOrg(ctx, orgInternalId);

                        HealthConnectSettings healthConnectSettings = new HealthConnectSettings(ctx);
                        // HealthConnectSettings is cleared only if it is linked to this org; links
                        // to other orgs survive.
                        if (healthConnectSettings.isLinkedToOrg(orgInternalId)) {
                            healthConnectSettings.clear();
                        }
                    }

                    IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType = IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus;
                    if (api.hasRestrictedAccessToken(tokenType, webServer.getOrgId())) {
                        api.removeRestrictedAccessTokenFromDevice(tokenType);
                    }
                }

                if (!StringUtils.isNullOrEmpty(orgInternalId)) {
                    SharedPreferences prefs = ctx.getSharedPreferences("_sys", Context.MODE_PRIVATE);
                    // The stored value is a caret-delimited list of org ids; Pattern.quote makes
                    // regex characters in the id match literally.
                    String webServers = prefs.getString("Preference_Webservers", "");
                    // The first replace removes the id from the middle, turning "^id^" into "^".
                    // The second removes it at the start, where it has no leading caret. Example:
                    // "A^B^C^" with B → "A^C^"; with A the first pattern finds nothing and the
                    // second turns it into "B^C^".
                    webServers = webServers.replaceAll("\\^" + Pattern.quote(orgInternalId) + "\\^", "^");
                    webServers = webServers.replaceAll("^" + Pattern.quote(orgInternalId) + "\\^", "");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Preference_Webservers", webServers);
                    editor.apply();
                }

                // Stops after the first matching server, so only one server is processed.
                break;
            }
        }
    }

    @Override
    public void launchPlayStoreForAppUpdate(Activity activity) {
        AuditLogger.launchPlayStore(activity);
    }

    @Override
    public void clearSessionForOrg(Context ctx, String orgId) {
        LoginStateHelper.clearSessionForOrg(ctx, orgId);
    }

    /**
     * True only when a deep link is pending and its context is PushNotification; no pending link
     * or a null context gives false.
     */
    @Override
    public boolean isLaunchedFromPushNotification() {
        if (!DeepLinkManager.hasPendingDeepLink()) {
            return false;
        }
        DeepLinkContext context = DeepLinkManager.pendingDeepLink.getContext();
        if (context == null) {
            return false;
        }
        return context == DeepLinkContext.PushNotification;
    }

    /**
     * Refreshes the alert cache for the current user, which may be null.
     */
    @Override
    public void refreshAlerts(Context context) {
        AlertCache.getInstance().refresh(context, WPUser.getCurrentUserOrNull());
    }

    /**
     * Reads the first entry of ToolTipManager's tool-state array.
     */
    @Override
    public boolean isWebSessionToolOn() {
        return ToolTipManager.getToolStates()[0];
    }

    /**
     * Returns null, not an empty list, when the color has no BrandedColorsMap entry.
     */
    @Override
    public List getWebCssColorKeys(IPETheme.BrandedColor color) {
        BrandedColorsMap mapping = BrandedColorsMap.getMapping(color);
        if (mapping == null) {
            return null;
        }
        return mapping.getWebCSSColorKeys();
    }

    @Override
    public IPETheme createTheme(String name, IBrandedColorProvider colorProvider, IBrandedAssetsProvider assetsProvider, ICardStyle cardStyle,
            ICardStyle secondaryCardStyle, List list) {
        return new BrandedTheme(name, colorProvider, assetsProvider, cardStyle, secondaryCardStyle, list);
    }

    @Override
    public IPETheme convertLegacyCacheStringToTheme(String cacheString) {
        return BrandedThemeLoader.parse(cacheString);
    }

    @Override
    public String getLegacyCacheStringForTheme(IPETheme theme) {
        return BrandedThemeLoader.getSerializedTheme(theme);
    }

    @Override
    public void loadLegacyThemeForServer(IPEPhonebookEntry entry, boolean isTower, String language,
            IAuthenticationComponentHostingApplication.IThemeListener listener) {
        BrandedThemeLoader.loadTheme(entry, isTower, language, listener);
    }

    @Override
    public void loadCustomStrings(Consumer consumer) {
        PreloginManager.loadCustomStrings(consumer);
    }

    /**
     * Keystore failures propagate to the caller as the declared Exception.
     */
    @Override
    public Cipher getBiometricLoginCipher() throws Exception {
        return BiometricTokenStore.getCipher();
    }

    @Override
    public boolean biometricTokenExists(String username) {
        return PreferenceReader.biometricTokenExists(username);
    }

    @Override
    public String getDeviceBiometricLoginToken(String username, Cipher cipher) {
        return PreferenceReader.getDeviceBiometricLoginToken(username, cipher);
    }

    @Override
    public String getDeviceLoginToken(String username) {
        return PreferenceReader.getDeviceLoginToken(username);
    }

    @Override
    public String getDeviceTokenLoginUsername(String username) {
        return PreferenceReader.getDeviceTokenLoginUsername(username);
    }

    @Override
    public int tryPasscodeLogin(Context context, String username, String passcode) {
        return PreferenceReader.tryPasscodeLogin(context, username, passcode);
    }

    @Override
    public void updateBiometricTokenAndSyncWithPasscodeToken(String username) {
        PreferenceReader.updateBiometricTokenAndSyncWithPasscodeToken(username);
    }

    @Override
    public IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatusForPatient(String patientId) {
        return WPUser.getFeatureStatusById(patientId);
    }

    @Override
    public Intent getPasswordChangeExpireActivity(Context context) {
        return PasswordChangeActivity.makeIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiryRef);
    }

    @Override
    public Intent getPasscodeSettingIntent(Context context) {
        return PasscodeSettingActivity.makeIntent(context, true);
    }

    @Override
    public Intent getLocaleSettingsIntent(Context context, UserContext userContext) {
        return ComponentActivity.makeIntent(context, LocaleHelper.newInstance(userContext));
    }

    /**
     * Throws NullPointerException instead of returning null when no last-used server is recorded,
     * so call it only after a server has been used.
     */
    @Override
    public String getLastUsedOrgId(Context context) {
        WebServer server = WebServer.getLastUsedServer(context);
        Objects.requireNonNull(server);
        return server.getOrgId();
    }

    @Override
    public void onPatientsLoaded(List patients) {
        PatientSessionManager.updatePatients(patients);

        WPUser currentUser = WPUser.getCurrentUserOrNull();
        if (currentUser != null && currentUser.isPatient()) {
            // After the patient list is refreshed, a user who is a patient is moved into the proxy
            // context at index 0. Nothing is launched, and the switch is not audit logged.
            currentUser.switchToProxyContext(null /*context*/, 0 /*newProxyIndex*/, false /*shouldLaunchActivity*/, true /*suppressAuditLog*/);
        }
    }

    @Override
    public void onPatientsUpdated(List patients, Context ctx) {
        PatientSessionManager.refreshPatientAccess(patients, ctx);
    }

    /**
     * A null entry or any type other than WebServer fails the instanceof test and returns false. A
     * WebServer qualifies only with a non-blank sign-up URL.
     */
    @Override
    public boolean canLaunchSignUpWorkflow(IPEPhonebookEntry phonebookEntry) {
        // Only web servers support sign-up.
        WebServer server = null;

        if (phonebookEntry instanceof WebServer) {
            server = (WebServer) phonebookEntry;
        }

        if (server == null) {
            return false;
        }

        return !StringUtils.isNullOrWhiteSpace(server.getSignUpUrl());
    }

    /**
     * Decided by the password recovery URL alone; context plays no part.
     */
    @Override
    public boolean canLaunchForgotPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry) {
        WebServer server = null;

        // Only web servers support forgot password.
        if (phonebookEntry instanceof WebServer) {
            server = (WebServer) phonebookEntry;
        }

        if (server == null) {
            return false;
        }

        return !StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl());
    }

    /**
     * Applies the same password recovery URL test as canLaunchForgotPasswordWorkflow, so both
     * return the same answer for a given entry.
     */
    @Override
    public boolean canLaunchResetPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry) {
        WebServer server = null;

        // Only web servers support reset password.
        if (phonebookEntry instanceof WebServer) {
            server = (WebServer) phonebookEntry;
        }

        if (server == null) {
            return false;
        }

        return !StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl());
    }

    /**
     * Starts password recovery only for a WebServer with a non-blank recovery URL; any other entry
     * returns without notice.
     */
    @Override
    public void launchForgotPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme) {
        // Only web servers support forgot password.
        WebServer server = null;

        if (phonebookEntry instanceof WebServer) {
            server = (WebServer) phonebookEntry;
        }

        if (server == null) {
            return;
        }

        if (!StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl())) {
            startPasswordRecovery(context, server, theme);
            return;
        }
    }

    @Override
    public boolean canLaunchForgotUsernameWorkflow(Context context, IPEPhonebookEntry phonebookEntry) {
        WebServer server = null;

        // Only web servers support forgot username.
        if (phonebookEntry instanceof WebServer) {
            server = (WebServer) phonebookEntry;
        }

        if (server == null) {
            return false;
        }

        return !StringUtils.isNullOrWhiteSpace(server.getUsernameRecoveryUrl());
    }

    /**
     * Starts username recovery only for a WebServer with a non-blank username recovery URL; any
     * other entry returns without notice.
     */
    @Override
    public void launchForgotUsernameWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme) {
        // Only web servers support forgot username.
        WebServer server = null;

        if (phonebookEntry instanceof WebServer) {
            server = (WebServer) phonebookEntry;
        }

        if (server == null) {
            return;
        }

        if (!StringUtils.isNullOrWhiteSpace(server.getUsernameRecoveryUrl())) {
            startUsernameRecovery(context, server, theme);
            return;
        }
    }

    /**
     * On success, copies the phonebook's servers into a fresh list and builds the response around
     * it. It then appends the custom server entry to that list when one exists, and posts delivery
     * to the main looper so the callback runs on the UI thread. On error the callback gets null
     * directly on the calling thread, without posting.
     */
    @Override
    public void loadPhonebookEntries(Context ctx, OnWebServiceCompleteListener callback) {
        PhonebookCache.PhonebookCallback phonebookCallback = new PhonebookCache.PhonebookCallback() {
            @Override
            public void onGetPhonebook(WebServerCollection phonebook, boolean errorLoadingCommunity, boolean errorLoadingServer) {
                List<IPEPhonebookEntry> phonebookEntries = new ArrayList<>(phonebook.getServers());
                final LoadPhonebookEntriesResponse response = new LoadPhonebookEntriesResponse(phonebookEntries, errorLoadingCommunity, errorLoadingServer);
                IPEPhonebookEntry customServerPhonebookEntry = getCustomServerPhonebookEntry(ctx);
                if (customServerPhonebookEntry != null) {
                    phonebookEntries.add(customServerPhonebookEntry);
                }

                // Posting means delivery happens after onGetPhonebook has returned.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> deliverResponse(callback, response));

            }

            private void deliverResponse(OnWebServiceCompleteListener cb, LoadPhonebookEntriesResponse resp) {
                cb.onWebServiceComplete(resp);
            }

            @Override
            public void onError(CustomObject errorObject) {
                callback.onWebServiceComplete(null);
            }
        };

        // Fetch the Phonebook
        PhonebookCache.getPhonebook(ctx, phonebookCallback);
    }

    /**
     * Reuses loadPhonebookEntries and unwraps the response to its entry list; the null from the
     * error path is passed on as null.
     */
    @Override
    public void loadPhonebookEntryList(Context ctx, OnWebServiceCompleteListener callback) {
        loadPhonebookEntries(ctx, response -> deliverPhonebookEntries(callback, (LoadPhonebookEntriesResponse) response));
    }

    @Override
    public void performAsyncLoginTasks(Context ctx) {
        PreloginManager.performAsyncLoginTasks(ctx);
    }

    @Override
    public void performLoadingBrandingTasks(Context ctx) {
        PreloginManager.performLoadingBrandingTasks(ctx);
    }

    @Override
    public boolean shouldHideOrgSelection(Context ctx) {
        return PreferredProvidersActivity.shouldHideOrgSelection();
    }

    /**
     * Gives the same answer as hasAcceptedEula.
     */
    @Override
    public boolean isEULAAccepted(Context context) {
        return this.hasAcceptedEula(context);
    }

    @Override
    public void showLandingPage(Context context) {
        // Switching organizations ends the session of this one.
        InactivityTimer.stop();
        // Same teardown as logOut without the audit entry; it ends at organization selection
        // instead of the main activity.
        WebSessionManager.logOutSession(context);
        WPUser.setCurrentUser(null);
        context.startActivity(getOrgSelectionIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public void openSettings(Context context) {
        context.startActivity(AccountSettingsActivity.makeIntent(context));
    }

    @Override
    public Intent getOrgSelectionIntent(Context context) {
        return OrgSelectionActivity.makeIntent(context);
    }

    /**
     * Casts context to FragmentActivity to show the dialog, so it must be called with such an
     * activity. The positive button launches the QR scanner; the negative button only dismisses
     * the dialog.
     */
    @Override
    public void showScanQrCodeDialog(Context context) {
        AlertUtil.AlertDialogFragment dialogFrag = AlertUtil.createAlertDialog(context, this.getCurrentTheme(),
                context.getString(R.string.wp_org_selection_scan_qr_code_title),
                context.getString(R.string.wp_org_selection_scan_qr_code_message_android),
                true);
        dialogFrag.setPositiveButton(context.getString(R.string.wp_org_selection_scan_qr_open_camera), (d, which) -> openQrSelection(context, d, which));
        dialogFrag.setNegativeButton(context.getString(R.string.wp_generic_cancel), (d, which) -> dismissDialog(dialogFrag, d, which));

        dialogFrag.show(((FragmentActivity) context).getSupportFragmentManager(), null);
    }

    /**
     * A missing cached phonebook yields an empty list; either way the result is a new copy of the
     * server list.
     */
    @Override
    public List getCachedPhonebookEntries() {
        WebServerCollection phonebook = HeaderCollapseHelper.valueOrDefault(PhonebookCache.getCachedPhonebook(), new WebServerCollection());
        return new ArrayList<>(phonebook.getServers());
    }

    @Override
    public IPEPhonebookEntry getCustomServerPhonebookEntry(Context context) {
        // Branded apps have no custom server entry.
        if (MyChartManager.isBrandedApp()) {
            return null;
        }

        // Non-branded apps get an entry only when the custom server type is
        // CUSTOM_SERVER_WEBSERVER; any other type returns null.
        IPEPhonebookEntry customServerEntry = null;
        WebServer.CustomServerType customServerType = WebServer.getCustomServerType();
        if (customServerType == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
            customServerEntry = WebServer.createCustomServerEntry(context, "Custom Server", "Username", "Password");
        }

        return customServerEntry;
    }

    /**
     * Only WebServer entries finish login through PatientSessionManager; other types are logged as
     * an unexpected state and nothing else happens.
     */
    @Override
    public void onInitialLoginCompleted(Context context, AuthenticateResponse authResponse, IPEPhonebookEntry phonebookEntry, IAuthenticationComponentAPI.LoginRequest.AuthType authType) {
        if (phonebookEntry instanceof WebServer) {
            PatientSessionManager.completeLogin(context, authResponse, (WebServer) phonebookEntry, authType);
        } else { // Only web server entries are supported here
            ErrorUtil.logUnexpectedState();
        }
    }

    /**
     * Returns null when checkTestResultAccess refuses or the patient is null. Otherwise the
     * TestResultDetailActivity intent gets both contexts, the lab id and name, eventId under
     * "activityTitle", the CSN logging flag, and an OrganizationInfo. That OrganizationInfo wraps
     * the given info, or is empty when none was given. The patient must implement IPEPatientIndex
     * for the cast to succeed.
     */
    @Override
    public Intent getTestResultDetailIntent(PatientContext patientContext, EncounterContext encounterContext, Context context, String labId, String labName, IOrganizationInfo organizationInfo, String labDate, String eventId, boolean logEncounterCsn) {
        Intent intent = null;
        if (checkTestResultAccess(patientContext, organizationInfo) == ComponentAccessResult.ACCESS_ALLOWED) {
            boolean isDXRLab = organizationInfo != null && organizationInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue();
            if (patientContext.getPatient() == null)
                return null;

            intent = TestResultDetailActivity.makeIntent(context, ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex(), labId, labDate, isDXRLab);
            if (intent != null) {
                intent.putExtra("patientContext", patientContext);
                intent.putExtra("encounterContext", encounterContext);
                intent.putExtra("id", labId);
                intent.putExtra("fromOrganization", organizationInfo != null ? new OrganizationInfo(organizationInfo) : new OrganizationInfo());
                intent.putExtra("testResultName", labName);
                intent.putExtra("activityTitle", eventId);
                intent.putExtra("logencountercsn", logEncounterCsn);
            }
        }
        return intent;
    }

    @Override
    public MyChartWebViewFragment getPatientEstimatesFragment(Context context) {
        return createPatientEstimatesFragment(context, null);
    }

    /**
     * Inverts the stored opt-out flag.
     */
    @Override
    public boolean isOptedIn() {
        return !PreferenceReader.isOptedOut();
    }

    @Override
    public boolean isTokenLoginEnabled() {
        return PreferenceReader.isTokenLoginEnabled();
    }

    /**
     * Only branded apps with a stored expiration date can be expired, and then only once the
     * current time is after that date; all other apps return false.
     */
    @Override
    public boolean isAppExpired() {
        boolean showBanner = false;
        if (MyChartManager.isBrandedApp()) {
            if (ExpirationPreferences.hasExpirationDate()) {
                Date expirationDate = DateUtil.toDate(ExpirationPreferences.getExpirationDate());
                showBanner = (new Date()).after(expirationDate);
            }
        }
        return showBanner;
    }

    /**
     * Returns null unless video-visit access is allowed. A null idType sends a null parameter map;
     * otherwise a one-entry map keyed "idType".
     */
    @Override
    public Intent getOnDemandVideoVisitIntent(PatientContext patientContext, Context context, String idType) {
        if (checkVideoVisitAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return WPAPIActivity.makeIntentForActivity(new WPAPIActivityIdentifier.OnDemandVideoVisit(idType == null ? null : Collections.singletonMap("idType", idType)), context);
    }

    /**
     * Builds a non-external OrganizationInfo for orgId, and returns null when appointment access
     * is refused.
     */
    @Override
    public Intent getAppointmentDetailsIntent(PatientContext patientContext, Context context, String csn, String orgId) {
        if (checkAppointmentAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        OrganizationInfo info = new OrganizationInfo();
        info.setOrgId(orgId);
        info.setExternal(false);
        return FutureAppointmentFragment.makeIntent(context, csn, false, info, null, null);
    }

    /**
     * Fragment.instantiate creates the fragment by class name without arguments.
     */
    @Override
    public Fragment getHealthSummaryFragment(Context context) {
        return Fragment.instantiate(context, HealthSummaryFragment.class.getName());
    }

    @Override
    public PatientContext getPatientContext() {
        return WPUser.getActivePatientContext();
    }

    /**
     * Returns null when createWebArgs cannot build args, which happens with no user context or no
     * server. Otherwise returns a refreshing web fragment for "accounts" with a close button and
     * BillingAccountsFragmentManager.
     */
    @Override
    public MyChartWebViewFragment createBillingAccountsFragment(Context context, PatientContext patientContext) {
        MyChartWebArgs args = createWebArgs("accounts", patientContext, null);
        if (args == null) {
            return null;
        }
        return MyChartWebViewFragment.newInstanceWithRefresh(args, new BillingAccountsFragmentManager(),
                BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public MyChartWebViewFragment getBillingAccountsFragment(Context context) {
        return createBillingAccountsFragment(context, null);
    }

    /**
     * Passes a null patient context, so createWebArgs picks user-level args or the active patient.
     */
    @Override
    public Bundle getBillingAccountsBundle(Context context, String title, List resourceFilter) {
        return buildBillingBundle(context, title, null, resourceFilter);
    }

    /**
     * The caller's title goes into the web args, while the bundle's title key gets the
     * PATIENT_ESTIMATES name; buildWebViewBundle pairs this feature with the base manager.
     */
    @Override
    public Bundle getPatientEstimatesBundle(Context context, String title, PatientContext patientContext, List resourceFilter) {
        MyChartWebArgs args = createWebArgs(title, patientContext, resourceFilter);
        if (args == null) {
            return null;
        }
        BaseFeatureType baseFeatureType = BaseFeatureType.PATIENT_ESTIMATES;
        return buildWebViewBundle(baseFeatureType.getName(context), args, baseFeatureType);
    }

    /**
     * Needs only basic access, meaning a patient and an organization; otherwise returns null.
     */
    @Override
    public Intent getQuestionnaireIntent(PatientContext patientContext, Context context, String eventId, String questionnaireId, String csn) {
        Intent intent = null;
        if (checkBasicAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            intent = PatientAssignedQuestionnaireWebViewActivity.makeIntent(context, eventId, questionnaireId, csn);
        }
        return intent;
    }

    @Override
    public Intent getHealthAdvisoryMarkCompleteIntent(PatientContext patientContext, Context context, String topicId, String topicName, String dueDate, String status) {
        if (checkHealthAdvisoryAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return HealthAdvisoryMarkCompleteActivity.makeIntent(context, topicId, topicName, dueDate, status);
    }

    /**
     * Checks in order, and the first failing check wins: a missing patient or organization gives
     * NOT_AUTHENTICATED; a missing HEALTHREMINDERS point gives MISSING_SECURITY; an organization
     * without MARK_HMTOPIC_COMPLETE gives MISSING_SERVER_UPDATE.
     */
    @Override
    public ComponentAccessResult checkHealthAdvisoryAccess(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (!patientContext.getPatient().hasSecurityPoint("HEALTHREMINDERS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MARK_HMTOPIC_COMPLETE)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates only the plain token key with the false flag, the same second key that
     * enableBiometrics creates.
     */
    @Override
    public void createDeviceTokenKey(Context context) {
        BiometricTokenStore.createKey("MyChart_TokenKey", false);
    }

    @Override
    public void resetLoginPreferences() {
        PreferenceReader.resetLoginPreferences();
    }

    @Override
    public void removeOrgPreferences(String orgId) {
        PreferenceReader.removeOrgPreferences(orgId);
    }

    @Override
    public Intent getManageMyAccountIntent(PatientContext patientContext, Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            // We can't show the Manage My Account screen if there is no known patient/org pair.
            return null;
        }

        // A null update context defaults to MANAGEMYACCOUNT.
        if (updateContext == null) {
            updateContext = IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT;
        }

        return CommunityUtil.getManageMyAccountIntent(context, updateContext);
    }

    @Override
    public Intent getComposeMessageIntent(PatientContext patientContext, Context context, IMessagingComponentAPI.IMessageProvider provider) {
        return ComposeActivity.makeIntent(context, provider);
    }

    /**
     * Needs a user context, its user and organization, and a selected server; otherwise
     * NOT_AUTHENTICATED. Security points are checked on the patient when one is given and either
     * the server has HOME_PAGE or the current user is a patient; in all other cases they are
     * checked on the user. Any one of ACCOUNTINQUIRY, HBACCOUNTINQUIRY or SBOACCOUNTINQUIRY is
     * enough. Example: patient given, no HOME_PAGE, user not a patient → the user's points decide.
     */
    @Override
    public ComponentAccessResult checkBillingAccess(PatientContext patientContext) {
        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUserOrNull());
        if (userContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        IPEPerson user = userContext.getUser();
        IPEOrganization organization = userContext.getOrganization();
        WebServer server = WebServer.currentServer;
        if (user == null || organization == null || server == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        boolean featureAvailable = server.isFeatureAvailable(SupportedFeature.HOME_PAGE);
        IPEPerson patient = (patientContext != null) ? patientContext.getPatient() : null;
        if (patient != null && (featureAvailable || WPUser.getCurrentUserOrNew().isPatient())) {
            if (!patient.hasSecurityPoint("ACCOUNTINQUIRY") && !patient.hasSecurityPoint("HBACCOUNTINQUIRY")
                    && !patient.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        } else if (!user.hasSecurityPoint("ACCOUNTINQUIRY") && !user.hasSecurityPoint("HBACCOUNTINQUIRY")
                && !user.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Uses the same choice of person as checkBillingAccess but with the single PATIENTESTIMATES
     * point. Before the security check, it returns MISSING_SERVER_UPDATE unless both the
     * PATIENT_ESTIMATES feature and the web-app setting are on. The order is authentication, then
     * server feature, then security.
     */
    @Override
    public ComponentAccessResult checkPatientEstimatesAccess(PatientContext patientContext) {
        final IPEPerson user;
        final IPEPerson patient;
        final IPEOrganization organization;

        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUserOrNull());
        if (userContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        user = userContext.getUser();
        organization = userContext.getOrganization();
        if (user == null || organization == null || WebServer.currentServer == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if (!WPUser.hasFeature(EpicServicesAvailable2017.PATIENT_ESTIMATES) || !WebAppConfig.isPatientEstimatesEnabled()) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        patient = (patientContext != null) ? patientContext.getPatient() : null;

        boolean usePatientLevelPermissions = (patient != null) && (WebServer.currentServer.isFeatureAvailable(SupportedFeature.HOME_PAGE) || WPUser.getCurrentUserOrNew().isPatient());
        if (usePatientLevelPermissions) {
            if (!(patient.hasSecurityPoint("PATIENTESTIMATES"))) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        } else {
            if (!(user.hasSecurityPoint("PATIENTESTIMATES"))) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Persons who are not patients map to the account id "-1", which switchAccount treats as the
     * main user. isActingUser is true when the active person already has that id. Only when
     * switching to a different person is the IMyChartNowComponentAPI auto-refresh turned off.
     */
    @Override
    public void switchToPerson(Context context, IPEPerson person) {
        String accountId = "-1";
        boolean isActingUser = false;

        if (person instanceof IPEPatient) {
            accountId = person.getIdentifier();
        }

        if (WPUser.getActivePerson() != null && WPUser.getActivePerson().getIdentifier().equals(accountId)) {
            isActingUser = true;
        }

        switchToAccount(context, accountId);

        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowComponentAPI != null && !isActingUser) {
            myChartNowComponentAPI.setMyChartNowAutoRefresh(false);
        }
    }

    /**
     * Stores the web args, the title, the manager's class and args, the CLOSE button style and a
     * true refresh flag under string keys named after MyChartWebViewFragment constants. Billing
     * accounts get BillingAccountsFragmentManager; every other feature gets the base manager. The
     * manager object exists only to record its class and arguments.
     */
    private Bundle buildWebViewBundle(String defaultTitle, MyChartWebArgs args, BaseFeatureType baseFeatureType) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", args);
        bundle.putString("MyChartWebViewFragment.KEY_TITLE", defaultTitle);
        MyChartWebViewFragmentManager manager;
        if (baseFeatureType == BaseFeatureType.BILLING_ACCOUNTS_LIST) {
            manager = new BillingAccountsFragmentManager();
        } else {
            manager = new MyChartWebViewFragmentManager();
        }
        bundle.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS", manager.getClass());
        bundle.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS", manager.getArgs());
        bundle.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        bundle.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);

        return bundle;
    }

    /**
     * Returns null without a user context or server. When the server lacks HOME_PAGE and the
     * current user is not a patient, the args are user-level with no patient context. Otherwise
     * they carry the given patient context, or WPUser.getActivePatientContext() when none is
     * given. Example: HOME_PAGE available and patientContext null → active patient context.
     */
    private MyChartWebArgs createWebArgs(String defaultTitle, PatientContext patientContext, List resourceFilter) {
        MyChartWebArgs webArgs;
        UserContext userContext;
        userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUserOrNull());
        if (userContext == null || WebServer.currentServer == null) {
            return null;
        }

        if (!WebServer.currentServer.isFeatureAvailable(SupportedFeature.HOME_PAGE) && !WPUser.getCurrentUserOrNew().isPatient()) {
            webArgs = new MyChartWebArgs(userContext, null, defaultTitle, resourceFilter);
            return webArgs;
        } else {
            if (patientContext != null) {
                webArgs = new MyChartWebArgs(userContext, patientContext, defaultTitle, resourceFilter);
                return webArgs;
            } else {
                webArgs = new MyChartWebArgs(userContext, WPUser.getActivePatientContext(), defaultTitle, resourceFilter);
                return webArgs;
            }
        }
    }

    /**
     * Either APPTDETAILS or PREADMISSION on the patient is enough once patient and organization
     * are present.
     */
    public ComponentAccessResult checkAppointmentAccess(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!patientContext.getPatient().hasSecurityPoint("APPTDETAILS")
                && !patientContext.getPatient().hasSecurityPoint("PREADMISSION")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Checks only that a patient and an organization are present.
     */
    public ComponentAccessResult checkBasicAccess(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    } // end checkBasicAccess

    /**
     * Asks DeepLinkManager whether the on-demand video visit deep link is allowed for the current
     * user. No signed-in user gives UNKNOWN_ERROR. Any refusal, whatever AccessResult reports,
     * maps to NOT_AUTHENTICATED.
     */
    public ComponentAccessResult checkVideoVisitAccess(PatientContext patientContext) {
        WPAPIActivityIdentifier identifier = new WPAPIActivityIdentifier.OnDemandVideoVisit(null);
        // A null deep-link URL becomes an empty string before the access check.
        String deepLink = identifier.deepLinkUrl() == null ? "" : identifier.deepLinkUrl();
        ComponentAccessResult componentAccessResult;
        WPUser user = WPUser.getCurrentUserOrNull();
        if (deepLink == null || user == null) {
            componentAccessResult = ComponentAccessResult.UNKNOWN_ERROR;
        } else {
            AccessResult accessResult = DeepLinkManager.checkAccess(deepLink, WPUser.getCurrentUserOrNull());
            if (accessResult == AccessResult.ACCESS_ALLOWED) {
                componentAccessResult = ComponentAccessResult.ACCESS_ALLOWED;
            } else {
                componentAccessResult = ComponentAccessResult.NOT_AUTHENTICATED;
            }
        }

        return componentAccessResult;
    } // end checkVideoVisitAccess

    @Override
    public Intent getMainActivityIntent(Context context, IDeepLink deepLink) {
        return MyChartManager.getMainActivityIntentInternal(context, deepLink);
    }

    /**
     * Works like createBillingAccountsFragment, but for "patientestimates" and with no fragment
     * manager.
     */
    @Override
    public MyChartWebViewFragment createPatientEstimatesFragment(Context context, PatientContext patientContext) {
        MyChartWebArgs args = createWebArgs("patientestimates", patientContext, null);
        if (args == null) {
            return null;
        }

        return MyChartWebViewFragment.newInstanceWithRefresh(args, null, BaseFeatureType.PATIENT_ESTIMATES.getName(context),
                MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    /**
     * Switches with patientForBenOwnerId null, so only accountId can pick the person.
     */
    public static boolean switchToAccount(Context context, String accountId) {
        return switchAccount(context, accountId, null);
    }

    /**
     * Returns false when no user is signed in. An accountId of "-1" selects the main user context
     * at index -1, and so does the user's own account id when the user is not a patient. Otherwise
     * the person is looked up by accountId; when StringUtils.nullIfEmpty returns null for it, the
     * lookup uses patientForBenOwnerId instead. The switch succeeds only if that person is a
     * WPPatient, whose patient index is used.
     */
    public static boolean switchAccount(Context context, String accountId, String patientForBenOwnerId) {
        WPUser currentUser = WPUser.getCurrentUserOrNull();
        if (currentUser == null) {
            return false;
        }

        boolean isMainUser = ("-1".equals(accountId)) || (currentUser.getAccountId().equals(accountId) && !currentUser.isPatient());

        currentUser = WPUser.getCurrentUserOrNull();
        if (currentUser == null) {
            return false;
        }

        if (isMainUser) {
            currentUser.switchContext(context, -1);
            return true;
        } else {
            IPEPerson person = WPUser.getPersonById(Optional.ofNullable(StringUtils.nullIfEmpty(accountId)).orElse(patientForBenOwnerId));
            if (person instanceof WPPatient) {
                currentUser.switchContext(context, ((WPPatient) person).getPatientIndex());
                return true;
            }

            return false;
        }
    }

    @Override
    public void pendPostSignupDeepLink(Context context, String deeplink) {
        PreloginManager.pendPostSignupDeepLink(context, deeplink);
    }

    /**
     * Public builder behind getBillingAccountsBundle; returns null when createWebArgs cannot build
     * args.
     */
    public Bundle buildBillingBundle(Context context, String defaultTitle, PatientContext patientContext, List resourceFilter) {
        MyChartWebArgs args = createWebArgs(defaultTitle, patientContext, resourceFilter);
        if (args == null) {
            return null;
        }
        BaseFeatureType baseFeatureType = BaseFeatureType.BILLING_ACCOUNTS_LIST;
        return buildWebViewBundle(baseFeatureType.getName(context), args, baseFeatureType);
    }

    /**
     * Both recovery starters only launch the account-management web activity with the matching
     * type and theme; the launch methods check the URL before calling them.
     */
    private void startUsernameRecovery(Context context, WebServer webServer, IPETheme theme) {
        context.startActivity(AccountManagementWebViewActivity.makeIntent(context, webServer, AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery, theme));
    }

    private void startPasswordRecovery(Context context, WebServer webServer, IPETheme theme) {
        context.startActivity(AccountManagementWebViewActivity.makeIntent(context, webServer, AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery, theme));
    }

    /**
     * Unlike the forgot-password launcher, no URL is checked: any WebServer starts the
     * ResetPasswordOnMaxPasswordAttemptsExceeded flow.
     */
    @Override
    public void launchResetPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme) {
        // Only web servers support reset password.
        WebServer server = null;

        if (phonebookEntry instanceof WebServer) {
            server = (WebServer) phonebookEntry;
        }

        if (server == null) {
            return;
        }
        context.startActivity(AccountManagementWebViewActivity.makeIntent(context, server, AccountManagementWebViewActivity.AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded, theme));
    }

    /**
     * A null context returns early; a null entry or any non-WebServer entry does nothing.
     */
    @Override
    public void launchSignUpWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme) {
        if (context == null) {
            return;
        }

        // Only web servers support sign-up.
        WebServer server = null;

        if (phonebookEntry instanceof WebServer) {
            server = (WebServer) phonebookEntry;
        }

        if (server == null) {
            return;
        }

        context.startActivity(AccountManagementWebViewActivity.makeIntent(context, server, AccountManagementWebViewActivity.AcctManagementType.SignUp, theme));
    }

    /**
     * Settles each patient's feature load status: LOADING becomes FAILED and PARTIALLY_LOADED
     * becomes FULLY_LOADED, while other statuses are kept. The list is written back to
     * ContextProvider for the current server either way, but "patientAccessesUpdated" is broadcast
     * only if some status changed. A null patient list leaves everything untouched.
     */
    @Override
    public void setAllFeaturesAsDone() {
        UserContext userContext = getUserContext();
        if (userContext != null) {
            List<IPEPatient> patients = getUserContext().getPatients();
            if (patients == null) {
                return;
            }

            boolean updated = false;

            for (IPEPatient patient : patients) {
                IAuthenticationComponentAPI.FeatureLoadStatus loadStatus = patient.getFeatureLoadStatus();

                if (loadStatus == IAuthenticationComponentAPI.FeatureLoadStatus.LOADING) {
                    patient.updateFeatureLoadStatus(IAuthenticationComponentAPI.FeatureLoadStatus.FAILED);
                    updated = true;
                } else if (loadStatus == IAuthenticationComponentAPI.FeatureLoadStatus.PARTIALLY_LOADED) {
                    patient.updateFeatureLoadStatus(IAuthenticationComponentAPI.FeatureLoadStatus.FULLY_LOADED);
                    updated = true;
                }
            }

            ContextProvider.getInstance().updatePatients(WebServer.currentServer, userContext.getUser(), patients);
            if (updated) {
                BroadcastManager.sendBroadcast(getApplicationContext(), new Intent("patientAccessesUpdated"));
            }
        }
    }

    /**
     * An organization whose link type equals Dxr does not need the LABDETAILS security point; any
     * other organization does. A missing patient or organization fails first with
     * NOT_AUTHENTICATED.
     */
    @Override
    public ComponentAccessResult checkTestResultAccess(PatientContext patientContext, IOrganizationInfo organizationInfo) {
        boolean isDXRLab;
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        isDXRLab = organizationInfo != null && organizationInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue();

        if (!patientContext.getPatient().hasSecurityPoint("LABDETAILS") && !isDXRLab) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Exact, null-safe org id comparison.
     */
    private boolean matchesOrgId(String orgId, IPEPhonebookEntry entry) {
        return StringUtils.equalsNullSafe(entry.getOrgId(), orgId);
    }

    /**
     * Only ends that organization's session; clearFavoritedOrgSessions calls it for each favorite.
     */
    private void removeFavoritedOrg(Context context, IPEPhonebookEntry entry) {
        LoginStateHelper.clearSessionForOrg(context, entry.getOrgId());
    }

    // Opens the QR code organization selection.
    private void openQrSelection(Context context, DialogInterface dialog, int which) {
        OrgSelectionActivity.launchQrScanner(context);
    }

    // Dismisses the QR code dialog.
    private void dismissDialog(AlertUtil.AlertDialogFragment dialogFrag, DialogInterface dialog, int which) {
        dialogFrag.dismiss();
    }

    /**
     * Unwraps the response to its entry list and passes null through as null.
     */
    private static void deliverPhonebookEntries(OnWebServiceCompleteListener cb, LoadPhonebookEntriesResponse resp) {
        cb.onWebServiceComplete(resp != null ? resp.getPhonebookEntries() : null);
    }
}

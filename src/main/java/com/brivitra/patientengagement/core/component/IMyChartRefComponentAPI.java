/*
 * Gathers application-level services into one component contract: preferences and flags keyed by
 * String, onboarding, EULA and organisation terms state, secondary login and the inactivity timer,
 * clearing of organisation and session state, theme creation, file download, audit logging, and
 * Intent builders for settings and navigation screens. Several operations return void and deliver
 * their outcome through listener interfaces from IOnboardingComponentAPI, through
 * OnWebServiceCompleteListener or through IOnDownloadFileListener, so callers handle completion in
 * those callbacks. The only method with a body is isPatientAccessUpdatesEnabled, a default that
 * returns false unless an implementation overrides it.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider;
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider;
import com.brivitra.patientengagement.core.session.theme.styles.ICardStyle;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.file.IOnDownloadFileListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.Date;
import java.util.List;

public interface IMyChartRefComponentAPI extends IComponentAPI {
    boolean isTokenLoginEnabled();

    /**
     * Unlike setPreferenceValue, this takes an onlyIfAbsent switch. Key and value are both
     * Strings, so a swapped pair still compiles.
     */
    void setPreference(String key, String value, boolean onlyIfAbsent);

    ComponentAccessResult checkHealthAdvisoryAccess(PatientContext patientContext);

    boolean canAutoLogin();

    void setPreferenceValue(String key, String value);

    /**
     * Lists the secondary login kinds. getAvailableSecondaryLoginMethods returns a raw List, so
     * its signature does not type the elements as this enum.
     */
    enum SecondaryLoginMethod {
        PASSCODE, BIOMETRIC, TOUCHID, FACEID
    }

    void enableBiometrics(IOnboardingComponentAPI.IOnEnableBiometricsListener listener);

    boolean isOnboardingComplete(Context context);

    void pauseInactivityTimer();

    String getLaunchScheme(Context context);

    boolean isEpicSubmittedApp();

    /**
     * Returns a boxed Boolean, so null is possible besides true and false. Callers that unbox the
     * result need to handle null first.
     */
    Boolean shouldUseDynamicPatientAccessList(Context context);

    /**
     * Also a boxed Boolean, with the same null case as shouldUseDynamicPatientAccessList.
     */
    Boolean isLocaleOverridden(Context context);

    int getLoginBannerResource();

    boolean hasAcceptedEula(Context context);

    /**
     * forceTermsConditionsRetrieval is the caller's switch for this fetch; the outcome arrives
     * through the listener, not a return value.
     */
    void getOrgTermsConditions(boolean forceTermsConditionsRetrieval, IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener onGetOrgTermsConditionsListener);

    void acceptOrgTermsConditions(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener onAcceptOrgTermsConditionsListener);

    boolean isWebSessionToolOn();

    void removeOrg(Context context, String orgId);

    void saveSetting(String setting);

    void performAsyncLoginTasks(Context context);

    boolean isLoginFeatureAllowed();

    /**
     * Returns a boolean at once while also taking an IOnProminentDisclosuresCompleted callback.
     */
    boolean handleProminentDisclosure(Context context, String[] permissions, IOnProminentDisclosuresCompleted onProminentDisclosuresCompleted);

    boolean hasPreference(String key);

    void resetPreferences();

    boolean isLaunchedFromPushNotification();

    void setAllFeaturesAsDone();

    Intent getLocaleSettingsIntent(Context context, UserContext userContext);

    /**
     * Takes two size pairs as ints, heightPX and widthPX then canvasHeight and canvasWidth, each
     * with height before width.
     */
    Bitmap createCanvasBitmap(Context context, Bitmap image, int heightPX, int widthPX, int canvasHeight, int canvasWidth);

    void setFlag(String key, boolean value);

    boolean isOptedIn();

    void setEnabledSetting(boolean enabled);

    /**
     * Returns a raw AsyncTask, so the caller receives the task object rather than a validation
     * result.
     */
    AsyncTask validatePasscode(String username, String passcode);

    void saveCurrentAccountId();

    List getCachedPhonebookEntries();

    /**
     * The three style arguments differ in type: cardStyle and secondaryCardStyle are ICardStyle, while
     * the last is a raw List.
     */
    IPETheme createTheme(String name, IBrandedColorProvider colorProvider, IBrandedAssetsProvider assetsProvider, ICardStyle cardStyle, ICardStyle secondaryCardStyle, List list);

    Intent getPasscodeSettingIntent(Context context);

    boolean isPrintingAvailable();

    void markFlagSet();

    int getSplashLogoResource();

    void loadPhonebookEntries(Context context, OnWebServiceCompleteListener  onWebServiceCompleteListener);

    Drawable getSplashBackground();

    Intent getHealthAdvisoryMarkCompleteIntent(PatientContext patientContext, Context context, String url, String docType, String docFilename, String recordCreatedDate);

    void clearSessionForOrg(Context applicationContext, String selectedOrg);

    Date parseServerDate(String text);

    boolean isEULAAccepted(Context context);

    /**
     * Whether the app handles patient access updates itself; without such handling the session
     * refreshes the patient list.
     */
    default boolean isPatientAccessUpdatesEnabled(Context context) {
        return false;
    }

    void refreshAlerts(Context context);

    void startInactivityTimer();

    void showScanQrCodeDialog(Context context);

    void clearFlag();

    /**
     * Unlike hasPreference, this lookup takes an extra boolean named flag, whose meaning is left
     * to the implementation.
     */
    String getPreference(String key, boolean flag);

    /**
     * isInContext is a boxed Boolean, so null is a third possible value besides true and false.
     */
    String getAccountIdOrPreference(String propertyName, Boolean isInContext);

    String getAppName(Context context);

    void removeOrgPreferences(String orgId);

    void updateLocale(Context context);

    boolean hasDifferentSavedUsername();

    void clearLoginStateForOrg(Context context, String orgId);

    void resetOnboarding();

    /**
     * Describes the event by two AuditUtil enums, an orgId String and isPilotAccess.
     */
    void logAuditEvent(AuditUtil.LogType logType, AuditUtil.CommandActionType commandActionType, String orgId, boolean isPilotAccess);

    Intent getMainActivityIntent(Context context, IDeepLink deepLink);

    List getDeviceTypes();

    List getAvailableSecondaryLoginMethods(Context context);

    boolean hasPreloginCovidStatusTokenForCurrentUser();

    /**
     * Of its seven arguments, filePath and mimeType are both Strings, so swapping them still
     * compiles.
     */
    void downloadFile(FragmentActivity activity, ActivityResultLauncher requestLauncher, String filePath, String mimeType, byte[] data, boolean shouldDisplayCustomServerToast, IOnDownloadFileListener listener);

    void markNotificationPromptShown();

    /**
     * Takes one IPETheme.BrandedColor and returns a typed List of String keys, unlike the raw
     * Lists returned elsewhere in this interface.
     */
    List<String> getWebCssColorKeys(IPETheme.BrandedColor brandedColor);

    Intent getAppPreferencesIntent(Context context);

    Intent getOrgSelectionIntent(Context context);

    boolean canLaunchSignUpWorkflow(IPEPhonebookEntry phonebookEntry);

    boolean hasUserViewedLocationOnboarding();

    void markLocationPromptShown();

    boolean hasUserViewedNotificationsOnboarding();

    /**
     * Takes fourteen positional arguments: the Context, eight Strings and five booleans. A swapped
     * pair of same-typed arguments still compiles.
     */
    View createProviderView(Context context, String name, String providerId, String specialty, String street, String city,
                       boolean canScheduleWithProvider, boolean isPcp, boolean canContactProviderThroughEpic, boolean hasDifferentName, String phoneNumber,
                       boolean acceptsNewPatients, String npi, String notAcceptingNewPatientsText);
}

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

/**
 * Many methods return raw List types, whose elements are unchecked and must be cast by callers.
 */
public interface IMyChartRefComponentAPI extends IComponentAPI {
    boolean isTokenLoginEnabled();

    void setPreference(String eventName, String event, boolean success);

    ComponentAccessResult checkHealthAdvisoryAccess(PatientContext patientContext);

    boolean canAutoLogin();

    void setPreferenceValue(String accountSharingEligibility, String value);

    /**
     * If a value is ever kept by ordinal(), inserting a constant before an existing one changes
     * what the kept value means.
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
     * Boxed Boolean can be null as well as true or false. Unboxing a null result into boolean
     * throws NullPointerException. The same applies to getRefPreferredState.
     */
    Boolean shouldUseDynamicPatientAccessList(Context context);

    Boolean isLocaleOverridden(Context context);

    int getLoginBannerResource();

    boolean hasAcceptedEula(Context context);

    void getOrgTermsConditions(boolean forceTermsConditionsRetrieval, IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener onGetOrgTermsConditionsListener);

    void acceptOrgTermsConditions(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener onAcceptOrgTermsConditionsListener);

    boolean isWebSessionToolOn();

    void removeOrg(Context context, String orgId);

    void saveSetting(String eventName);

    void performAsyncLoginTasks(Context context);

    boolean isLoginFeatureAllowed();

    boolean handleProminentDisclosure(Context context, String[] permissions, IOnProminentDisclosuresCompleted onProminentDisclosuresCompleted);

    boolean hasPreference(String feature);

    void resetPreferences();

    boolean isLaunchedFromPushNotification();

    void setAllFeaturesAsDone();

    Intent getLocaleSettingsIntent(Context context, UserContext userContext);

    Bitmap createCanvasBitmap(Context context, Bitmap bitmap, int radius, int startLane, int width, int height);

    void setFlag(String errorBranding, boolean isInitialSyncComplete);

    boolean isOptedIn();

    void setEnabledSetting(boolean debugFontsOnShareable);

    AsyncTask validatePasscode(String url, String filename);

    void saveCurrentAccountId();

    List getCachedPhonebookEntries();

    /**
     * The three style arguments differ in type: styleSmall and styleMedium are ICardStyle, while
     * styleLarge is a raw List.
     */
    IPETheme createTheme(String magicLink, IBrandedColorProvider colorProvider, IBrandedAssetsProvider assetsProvider, ICardStyle styleSmall, ICardStyle styleMedium, List styleLarge);

    Intent getPasscodeSettingIntent(Context context);

    boolean isPrintingAvailable();

    void markFlagSet();

    int getSplashLogoResource();

    void loadPhonebookEntries(Context context, OnWebServiceCompleteListener  onWebServiceCompleteListener);

    Drawable getSplashBackground();

    Intent getHealthAdvisoryMarkCompleteIntent(PatientContext patientContext, Context context, String url, String docType, String docFilename, String recordCreatedDate);

    void clearSessionForOrg(Context applicationContext, String selectedOrg);

    Date parseServerDate(String magicLink);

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

    String getPreference(String sharedExplanation, boolean profilePrefix);

    /**
     * flag is a boxed Boolean, so null is a third possible value besides true and false.
     */
    String getAccountIdOrPreference(String text, Boolean flag);

    String getAppName(Context context);

    void removeOrgPreferences(String state);

    void updateLocale(Context context);

    boolean hasDifferentSavedUsername();

    void clearLoginStateForOrg(Context context, String username);

    void resetOnboarding();

    void logAuditEvent(AuditUtil.LogType logType, AuditUtil.CommandActionType commandActionType, String eventName, boolean profilePrefix);

    Intent getMainActivityIntent(Context context, IDeepLink deepLink);

    List getDeviceTypes();

    List getAvailableSecondaryLoginMethods(Context context);

    boolean hasPreloginCovidStatusTokenForCurrentUser();

    /**
     * Of its seven arguments, accountId and eventName are both Strings, so swapping them still
     * compiles.
     */
    void downloadFile(FragmentActivity activity, ActivityResultLauncher activityResultHandler, String accountId, String eventName, byte[] data, boolean profilePrefix, IOnDownloadFileListener listener);

    void markNotificationPromptShown();

    List<String> getWebCssColorKeys(IPETheme.BrandedColor brandedColor);

    Intent getAppPreferencesIntent(Context context);

    Intent getOrgSelectionIntent(Context context);

    boolean canLaunchSignUpWorkflow(IPEPhonebookEntry phonebookEntry);

    boolean hasUserViewedLocationOnboarding();

    void markLocationPromptShown();

    boolean hasUserViewedNotificationsOnboarding();

    /**
     * After the Context come thirteen positional arguments: eight Strings and five booleans,
     * interleaved. A swapped pair of the same type still compiles, so match each position by name.
     */
    View createProviderView(Context context, String firstText, String secondText, String thirdText, String fourthText, String fifthText,
                       boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, String sixthText,
                       boolean fifthFlag, String seventhText, String eighthText);
}

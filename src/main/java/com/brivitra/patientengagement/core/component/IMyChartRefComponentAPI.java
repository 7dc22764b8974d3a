package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import androidx.activity.result.c;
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
    boolean isRefAvailableOffline();

    void logRefEvent(String eventName, String event, boolean success);

    ComponentAccessResult getRefAccess(PatientContext patientContext);

    boolean isRefLoggedIn();

    void storeRefPreference(String accountSharingEligibility, String value);

    /**
     * If a value is ever kept by ordinal(), inserting a constant before an existing one changes
     * what the kept value means.
     */
    enum SecondaryLoginMethod {
        PASSCODE, BIOMETRIC, TOUCHID, FACEID
    }

    void requestBiometricEnable(IOnboardingComponentAPI.IOnEnableBiometricsListener listener);

    boolean canShowRefOnboarding(Context context);

    void clearRefSession();

    String getRefDisplayName(Context context);

    boolean isRefEnabled();

    /**
     * Boxed Boolean can be null as well as true or false. Unboxing a null result into boolean
     * throws NullPointerException. The same applies to getRefPreferredState.
     */
    Boolean getRefCachedState(Context context);

    Boolean getRefPreferredState(Context context);

    int getPendingCount();

    boolean isRefSupportedOnDevice(Context context);

    void requestOrgTermsConditions(boolean forceTermsConditionsRetrieval, IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener onGetOrgTermsConditionsListener);

    void acceptOrgTerms(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener onAcceptOrgTermsConditionsListener);

    boolean isRefSessionActive();

    void openRefLink(Context context, String orgId);

    void markRefViewed(String eventName);

    void startRefSignIn(Context context);

    boolean isRefPermissionGranted();

    boolean requestRefPermissions(Context context, String[] permissions, IOnProminentDisclosuresCompleted onProminentDisclosuresCompleted);

    boolean isRefAccessAllowed(String feature);

    void resetRefState();

    boolean isRefOnline();

    void finishRefFlow();

    Intent createRefUserIntent(Context context, UserContext userContext);

    Bitmap cropRefBitmap(Context context, Bitmap bitmap, int radius, int startLane, int width, int height);

    void setRefFlag(String errorBranding, boolean isInitialSyncComplete);

    boolean isRefNotificationEnabled();

    void setRefDebugMode(boolean debugFontsOnShareable);

    AsyncTask startRefDownloadTask(String url, String filename);

    void clearRefCache();

    List getRefStoredItems();

    /**
     * The three style arguments differ in type: styleSmall and styleMedium are ICardStyle, while
     * styleLarge is a raw List.
     */
    IPETheme createRefTheme(String magicLink, IBrandedColorProvider colorProvider, IBrandedAssetsProvider assetsProvider, ICardStyle styleSmall, ICardStyle styleMedium, List styleLarge);

    Intent buildRefSettingsIntent(Context context);

    boolean isRefSyncing();

    void dismissRefDialog();

    int getRefRequestCode();

    void fetchRefData(Context context, OnWebServiceCompleteListener  onWebServiceCompleteListener);

    Drawable getRefIcon();

    Intent createRefSharingIntent(PatientContext patientContext, Context context, String url, String docType, String docFilename, String recordCreatedDate);

    void showRefError(Context applicationContext, String selectedOrg);

    Date parseRefDate(String magicLink);

    boolean isRefBiometricReady(Context context);

    void showRefOnboarding(Context context);

    void refreshRefToken();

    void notifyRefChanged(Context context);

    void signOutRef();

    String getRefLocalizedString(String sharedExplanation, boolean profilePrefix);

    /**
     * flag is a boxed Boolean, so null is a third possible value besides true and false.
     */
    String getRefText(String text, Boolean flag);

    String getDeviceId(Context context);

    void setRefSelectedOrg(String state);

    void openRefHelp(Context context);

    boolean hasRefUnreadItems();

    void showRefMessage(Context context, String username);

    void resetRefOnboarding();

    void auditRefAction(AuditUtil.LogType logType, AuditUtil.CommandActionType commandActionType, String eventName, boolean profilePrefix);

    Intent createRefDeepLinkIntent(Context context, IDeepLink deepLink);

    List getRefLinkedAccounts();

    List getRefItems(Context context);

    boolean hasRefPendingSync();

    /**
     * Of its seven arguments, accountId and eventName are both Strings, so swapping them still
     * compiles.
     */
    void downloadRefFile(FragmentActivity activity, c activityResultHandler, String accountId, String eventName, byte[] data, boolean profilePrefix, IOnDownloadFileListener listener);

    void pauseRefSession();

    List getRefColorPalette(IPETheme.BrandedColor brandedColor);

    Intent buildRefHomeIntent(Context context);

    Intent getOrgSelectionIntent(Context context);

    boolean canLaunchSignUpWorkflow(IPEPhonebookEntry phonebookEntry);

    boolean hasUserViewedLocationOnboarding();

    boolean hasUserViewedNotificationsOnboarding();

    /**
     * After the Context come thirteen positional arguments: eight Strings and five booleans,
     * interleaved. A swapped pair of the same type still compiles, so match each position by name.
     */
    View createRefView(Context context, String firstText, String secondText, String thirdText, String fourthText, String fifthText,
                       boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, String sixthText,
                       boolean fifthFlag, String seventhText, String eighthText);
}

/*
 * Defines the services that the authentication module calls on its host application: login
 * lifecycle hooks, feature switches for passcode, biometric and secondary login, theme loading,
 * device token storage and launchers for account workflows. getInstance looks up the
 * implementation registered under ComponentAPIKey.Application and returns whatever the provider
 * holds for that key.
 */
package com.brivitra.patientengagement.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Cipher;

/**
 * What the login code needs from the application that hosts it. The application component
 * registered under ComponentAPIKey.Application implements it.
 */
public interface IAuthenticationComponentHostingApplication {

    static IAuthenticationComponentHostingApplication getInstance() {
        return ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IAuthenticationComponentHostingApplication.class);
    }

    /**
     * Callback for loadLegacyThemeForServer that receives either the loaded theme or a failure
     * notice.
     */
    interface IThemeListener {
        void onThemeLoaded(IPETheme theme);

        void onThemeFailed();
    }

    void onInitialLoginCompleted(Context context, AuthenticateResponse authResponse, IPEPhonebookEntry phonebookEntry, IAuthenticationComponentAPI.LoginRequest.AuthType authType);

    boolean canLaunchResetPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry);

    boolean handleLoginCompleted(Context context);

    boolean isSecondaryLoginFeatureAvailable();

    boolean isPasscodeLoginFeatureAvailable();

    boolean isBiometricLoginFeatureAvailable();

    void loadCustomStrings(Consumer<Boolean> consumer);

    void performLoadingBrandingTasks(Context context);

    void performAsyncLoginTasks(Context context);

    Intent getPasswordChangeExpireActivity(Context context);

    void onPatientsLoaded(List<MyChartPatient> patients);

    /**
     * Results arrive on the listener rather than as a return value; useCache lets the host answer
     * from a stored theme.
     */
    void loadLegacyThemeForServer(IPEPhonebookEntry entry, boolean useCache, String language, IThemeListener listener);

    /**
     * Converts between a theme and the cached string form used by the legacy theme store; the
     * content of that string is up to the host.
     */
    IPETheme convertLegacyCacheStringToTheme(String cacheString);

    String getLegacyCacheStringForTheme(IPETheme theme);

    Intent getOrgSelectionIntent(Context context);

    boolean shouldPromptForBiometricLogin();

    void clearFavoritedOrgSessions(Context context);

    boolean isLocaleSupported();

    boolean isAppReviewModeEnabled();

    String getSavedValue();

    String getAppId();

    String getMonitoredArrivalAppointmentCsn(Context context);

    boolean isAppPreferencesEnabled(Context context);

    boolean shouldHideToolBar();

    void launchPlayStoreForAppUpdate(Activity activity);

    /**
     * The login screen treats any exception thrown here as a biometric failure and shows an error
     * without opening the prompt.
     */
    Cipher getBiometricLoginCipher() throws Exception;

    /**
     * Together with isBiometricLoginFeatureAvailable, this decides whether the login screen shows
     * the biometric button.
     */
    boolean biometricTokenExists(String username);

    /**
     * Receives the cipher after the biometric prompt has accepted the user and returns the token
     * that goes to LoginHelper.performDeviceTokenLogin.
     */
    String getDeviceBiometricLoginToken(String username, Cipher cipher);

    String getDeviceLoginToken(String username);

    /**
     * The login screen calls this with the typed username on every redraw and uses the result for
     * its passcode and biometric checks.
     */
    String getDeviceTokenLoginUsername(String username);

    /**
     * The login screen goes on to a device-token login only when this returns 0; any other value
     * shows the incorrect-passcode message.
     */
    int tryPasscodeLogin(Context context, String username, String passcode);

    void updateBiometricTokenAndSyncWithPasscodeToken(String username);

    IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatusForPatient(String patientId);

    void onPatientsUpdated(List<MyChartPatient> patients, Context context);

    /**
     * Each canLaunch check decides whether the login screen shows the matching link, and the
     * launch method runs when it is tapped. launchResetPasswordWorkflow also runs after a
     * MAX_PASSWORD_EXCEEDED_CAN_RESET result.
     */
    boolean canLaunchSignUpWorkflow(IPEPhonebookEntry phonebookEntry);

    boolean canLaunchForgotPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry);

    void launchForgotPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme);

    boolean canLaunchForgotUsernameWorkflow(Context context, IPEPhonebookEntry phonebookEntry);

    void launchForgotUsernameWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme);

    void launchResetPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme);

    void launchSignUpWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme);

    void loadPhonebookEntryList(Context context, OnWebServiceCompleteListener callback);

    boolean shouldHideOrgSelection(Context context);

    IPEPhonebookEntry getCustomServerPhonebookEntry(Context context);

    void createDeviceTokenKey(Context context);

    void pendPostSignupDeepLink(Context context, String deepLink);
}

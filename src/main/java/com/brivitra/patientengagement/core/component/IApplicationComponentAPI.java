package com.brivitra.patientengagement.core.component;

import android.app.Application;
import android.content.Context;

import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * App-wide services the host provides to components. Default methods cover members a host may
 * leave out.
 */
public interface IApplicationComponentAPI extends IComponentAPI {
    void clearAppState();

    /**
     * The string defaults here and in the environment and base URL getters return an empty string,
     * not null.
     */
    default String getAppStoreUrl() {
        return "";
    }

    String getAppVersion();

    Context getAppContext();

    Application getApplication();

    String getApplicationName();

    ApplicationType getApplicationType();

    PatientContext getCurrentPatientContext();

    IPETheme getCurrentTheme();

    UserContext getCurrentUserContext();

    /**
     * Locale getters default to PELocale.getDefault(). getOverrideLocale is the exception and
     * defaults to null.
     */
    default PELocale getDefaultLocale() {
        return PELocale.getDefault();
    }

    String getDeviceId(Context context);

    default String getEnvironmentName() {
        return "";
    }

    default PELocale getFallbackLocale() {
        return PELocale.getDefault();
    }

    default String getLocalizedString(Context context, boolean flag) {
        return "";
    }

    default PELocale getLocale() {
        return PELocale.getDefault();
    }

    /**
     * The default is null, so callers must handle a missing token.
     */
    default String getNotificationToken(Context context) {
        return null;
    }

    default PELocale getOverrideLocale() {
        return null;
    }

    default PELocale getPreferredLocale() {
        return PELocale.getDefault();
    }

    default String getBaseUrl() {
        return "";
    }

    String getTenantName(Context context);

    String getSessionToken();

    default PELocale getSystemLocale() {
        return PELocale.getDefault();
    }

    default PELocale getUserLocale() {
        return PELocale.getDefault();
    }

    boolean hasActiveSession();

    boolean hasSelectedOrganization();

    /**
     * Analytics is on by default. First launch, PIN and secure screen are off by default.
     */
    default boolean isAnalyticsEnabled() {
        return true;
    }

    boolean isLoggedIn();

    boolean isUserAuthenticated();

    boolean isInBackground();

    boolean isOfflineMode();

    default boolean isFirstLaunch() {
        return false;
    }

    default boolean isPinEnabled() {
        return false;
    }

    default boolean isSecureScreenEnabled() {
        return false;
    }

    void launchLogin(Context context);

    default void onAppStart(Context context) {
    }

    default void onPhonebookEntrySelected(Context context, IPEPhonebookEntry entry) {
    }

    void restartApp();

    void setLocaleTag(String localeTag);

    void showLandingPage(Context context);

    void signOut();

    void startSession(Context context, String value, boolean firstOption, boolean secondOption);

    void switchPerson(Context context, IPEPerson person);
}

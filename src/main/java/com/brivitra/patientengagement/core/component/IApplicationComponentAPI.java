/*
 * Contract through which components reach app-wide state: the Application and its context, the
 * current patient and user, the theme, locales, organization selection, authentication and expiry
 * flags, and logging of login events. The default bodies let an implementation override only what
 * it needs. Most of them return PELocale.getDefault(), an empty string, false or a no-op. isReady
 * is worked out from getUserContext and not stored.
 */
package com.brivitra.patientengagement.core.component;

import android.app.Application;
import android.content.Context;

import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

public interface IApplicationComponentAPI extends IComponentAPI {
    void resetLoginPreferences();

    /**
     * Returns an empty string, not null, when not overridden; getEnvironmentName,
     * getLocaleSettingsDescription and getBaseUrl default the same way.
     */
    default String getAppStoreUrl() {
        return "";
    }

    String getPrivacyPolicyUrl();

    Context getApplicationContext();

    Application getApplication();

    ApplicationType getApplicationType();

    PatientContext getPatientContext();

    IPETheme getCurrentTheme();

    UserContext getUserContext();

    default PELocale getDefaultLocale() {
        return PELocale.getDefault();
    }

    String getAppName(Context context);

    default String getEnvironmentName() {
        return "";
    }

    default PELocale getFallbackLocale() {
        return PELocale.getDefault();
    }

    /**
     * The default ignores both arguments and returns an empty string.
     */
    default String getLocaleSettingsDescription(Context context, boolean includeSelectable) {
        return "";
    }

    default PELocale getCurrentLocale() {
        return PELocale.getDefault();
    }

    /**
     * Returns null when not overridden, unlike the string getters that default to an empty string.
     */
    default String getNotificationToken(Context context) {
        return null;
    }

    /**
     * Unlike the other locale getters, this default returns null, so callers must handle a missing
     * organization locale.
     */
    default PELocale getOrganizationLocale() {
        return null;
    }

    default PELocale getPreferredLocale() {
        return PELocale.getDefault();
    }

    default String getBaseUrl() {
        return "";
    }

    String getLastUsedOrgId(Context context);

    String getSiteWideThemeOverrides();

    default PELocale getDeviceLocale() {
        return PELocale.getDefault();
    }

    default PELocale getServerLocale() {
        return PELocale.getDefault();
    }

    boolean hasSelectedOrganization();

    boolean isSelfSubmittedApp();

    /**
     * The log-out button is on by default. First launch and branded app are off by default.
     */
    default boolean shouldEnableLogoutButton() {
        return true;
    }

    boolean isUserFullyAuthenticated();

    boolean isCustomServerEnabled();

    boolean isSiteWideThemeOverridesEnabled();

    default boolean isFirstLaunch() {
        return false;
    }

    default boolean isBrandedApp() {
        return false;
    }

    boolean isAppExpired();

    boolean isEpicSubmittedApp();

    String getApplicationKey();

    String getDeviceIdentifier();

    void openSettings(Context context);

    /** Whether the app holds a logged-in user that components can show. */
    default boolean isReady() {
        // Depends entirely on getUserContext; a null user context means not ready, and overriding
        // getUserContext changes this result.
        return getUserContext() != null;
    }

    /** Whether the app handles the back button at the home page itself, instead of leaving the app. */
    default boolean shouldHandleBack() {
        return false;
    }

    void logLoginWithoutUsername(Context context);

    void logOut(Context context);

    /**
     * No-op unless overridden; applyLocaleForPhonebookEntry defaults the same way.
     */
    default void onAppStart(Context context) {
    }

    default void applyLocaleForPhonebookEntry(Context context, IPEPhonebookEntry entry) {
    }

    void logDeclineTermsAndConditions();

    void setSiteWideThemeOverrides(String siteWideThemeOverrides);

    void showLandingPage(Context context);

    void stopInactivityTimer();

    void logLogin(Context context, String username, boolean rememberPassword, boolean loginSuccess);

    void switchToPerson(Context context, IPEPerson person);
}

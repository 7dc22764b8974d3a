/*
 * Declares a phonebook organization entry: its addresses and config sources, its settable theme,
 * and the saved login state it can change or clear. Each clear method takes a Context.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;

/**
 * An organization as listed in the phonebook, with its login settings.
 */
public interface IPEPhonebookEntry {
    String getOrgId();

    String getUrl();

    /** The organization's server address, which its assets (branding, images) are under. */
    String getBaseUrl();

    String getWebsiteName();

    String getLogoUrl();

    String getConfigFileUrl();

    String getLegacyThemeUrl();

    boolean shouldLoadConfigFromIC();

    IPETheme getTheme();

    void setTheme(IPETheme theme);

    void setRememberLogin(boolean rememberLogin);

    void setUsername(String username);

    void clearSecondaryLogin(Context context);

    void clearPasscodeLogin(Context context);

    void clearBiometricLogin(Context context);
}

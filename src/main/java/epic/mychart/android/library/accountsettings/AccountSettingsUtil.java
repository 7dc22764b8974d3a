/*
 * Decides which account settings rows to offer by checking named security points on the current
 * user. Every check is false when no user is signed in. The push check also requires the manager's
 * support flag.
 */
package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.general.WPUser;

/**
 * Which account settings rows the user's security points allow.
 */
final class AccountSettingsUtil {
    private AccountSettingsUtil() {
    }

    private static boolean has(String securityPoint) {
        // With no current user, every check fails.
        WPUser user = WPUser.getCurrentUserOrNull();
        return user != null && user.hasSecurityPoint(securityPoint);
    }

    static boolean isContactInfoAvailable() {
        return has("UPDATEDEMOGRAPHICS");
    }

    static boolean isCommunicationPreferencesAvailable() {
        return has("COMMUNICATIONPREFERENCES");
    }

    static boolean isPasswordChangeAvailable() {
        return has("CHANGEPASSWORD");
    }

    static boolean isPushNotificationAvailable() {
        return AccountSettingsManager.arePushNotificationsSupported() && has("PUSHNOTIFICATIONS");
    }
}

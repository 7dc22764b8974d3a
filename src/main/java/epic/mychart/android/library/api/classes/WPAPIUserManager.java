/*
 * Static facade for the host app that forwards the authentication status query to WPUser; the
 * private constructor blocks instances.
 */
package epic.mychart.android.library.api.classes;

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.general.WPUser;

/**
 * The logged-in user as the host app sees it.
 */
public final class WPAPIUserManager {
    private WPAPIUserManager() {
    }

    public static WPAPIAuthenticationStatus getAuthenticationStatus() {
        return WPUser.getAuthenticationStatus();
    }
}

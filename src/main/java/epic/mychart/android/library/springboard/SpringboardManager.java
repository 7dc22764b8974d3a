/*
 * Holds no state itself. onLogin passes nulls to AlertCache's refresh, and the class cannot be
 * instantiated.
 */
package epic.mychart.android.library.springboard;

import epic.mychart.android.library.alerts.AlertCache;

/**
 * The home screen's state across logins.
 */
public final class SpringboardManager {
    private SpringboardManager() {
    }

    /** A new login starts without the previous session's alerts. */
    public static void onLogin() {
        AlertCache.getInstance().refresh(null, null);
    }
}

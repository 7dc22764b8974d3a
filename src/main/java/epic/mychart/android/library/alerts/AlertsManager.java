/*
 * Singleton whose onLogin clears the shared alert cache by refreshing it with two null arguments.
 */
package epic.mychart.android.library.alerts;

/**
 * Starts each session's alerts from a clean cache.
 */
public final class AlertsManager {
    private static final AlertsManager sInstance = new AlertsManager();

    public static AlertsManager getInstance() {
        return sInstance;
    }

    public void onLogin() {
        AlertCache.getInstance().refresh(null, null);
    }
}

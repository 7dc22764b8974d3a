/*
 * A static holder that initialize fills once and the health links requests read. Until initialize
 * runs, both getters return null.
 */
package epic.mychart.android.library.healthlinks;

import android.content.Context;

/**
 * Holds what the health links requests need from the logged-in session.
 */
public class HealthLinksManager {
    private static Context context;
    private static String url;

    /**
     * @param url the web services address of the current organization
     */
    public static void initialize(Context context, String applicationName, String url) {
        // Only the application context is kept, so the static field never holds on to an activity.
        HealthLinksManager.context = context.getApplicationContext();
        HealthLinksManager.url = url;
    }

    static Context getContext() {
        return context;
    }

    static String getUrl() {
        return url;
    }
}

/*
 * Singleton holding one location string; initialize clears it so a new session does not inherit
 * the last one, and setLocation replaces it.
 */
package epic.mychart.android.library.community;

import android.content.Context;

/**
 * The user's location for finding linked organizations nearby.
 */
public final class CommunityManager {
    private static final CommunityManager sInstance = new CommunityManager();
    /**
     * Null after initialize until setLocation is called.
     */
    private String mLocation;

    public static CommunityManager getInstance() {
        return sInstance;
    }

    /** Starts each session without the location of an earlier one. */
    public static void initialize(Context context) {
        sInstance.mLocation = null;
    }

    public void setLocation(String location) {
        mLocation = location;
    }
}

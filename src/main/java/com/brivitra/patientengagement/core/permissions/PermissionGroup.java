/*
 * Maps each permission group to the Android permission names that are requested together for it.
 */
package com.brivitra.patientengagement.core.permissions;

import android.Manifest;
import android.os.Build;

public enum PermissionGroup {
    LOCATION(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}),
    /**
     * Below Android 13 (TIRAMISU) POST_NOTIFICATIONS does not exist, so this group asks for
     * nothing there.
     */
    NOTIFICATION(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.POST_NOTIFICATIONS} : new String[0]);

    private final String[] mPermissions;

    PermissionGroup(String[] permissions) {
        mPermissions = permissions;
    }

    public String[] getPermissions() {
        // Returns a copy, so callers cannot change the constant's own array.
        return mPermissions.clone();
    }
}

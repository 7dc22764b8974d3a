/*
 * Starts a runtime permission request for every permission in a group, through a launcher the
 * caller registered; that launcher's result callback receives the grants.
 */
package com.brivitra.patientengagement.core.permissions;

import android.app.Activity;

import androidx.activity.result.ActivityResultLauncher;

public final class PermissionUtil {
    private PermissionUtil() {
    }

    /**
     * Asks for the group's permissions through the launcher; its callback gets the answers.
     */
    public static void requestPermissions(Activity activity, PermissionGroup group, ActivityResultLauncher<String[]> launcher) {
        launcher.launch(group.getPermissions());
    }
}

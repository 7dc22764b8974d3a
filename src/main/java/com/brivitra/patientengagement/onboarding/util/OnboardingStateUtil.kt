/*
 * Holds one process-wide flag that only these two calls change. Calls neither nest nor count, so
 * one end clears the flag even after two begins.
 */
package com.brivitra.patientengagement.onboarding.util

import android.content.Context

/**
 * Whether onboarding is waiting for the answer to a permission request: set while the system asks
 * the user, cleared when the answer comes back.
 */
object OnboardingStateUtil {
    @JvmStatic
    var isPermissionRequestInProgress = false
        private set

    @JvmStatic
    fun beginPermissionRequest(context: Context) {
        isPermissionRequestInProgress = true
    }

    @JvmStatic
    fun endPermissionRequest(context: Context) {
        isPermissionRequestInProgress = false
    }
}

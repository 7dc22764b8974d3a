/*
 * Checks, through the platform BiometricManager, whether biometric login can be offered.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Build

object BiometricUtils {
    /**
     * True when the device has biometrics enrolled that can authenticate the user.
     */
    @JvmStatic
    fun isBiometricAvailable(context: Context?): Boolean {
        // BiometricManager exists only from Android Q, so older devices and a null context report
        // false.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val manager = context.getSystemService(BiometricManager::class.java) ?: return false
        // Only BIOMETRIC_SUCCESS counts, so no hardware or nothing enrolled both give false.
        @Suppress("DEPRECATION")
        return manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }
}

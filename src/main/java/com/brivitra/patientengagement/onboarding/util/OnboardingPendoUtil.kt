/*
 * Writes one info line to the log per onboarding event under the tag "OnboardingAnalytics". Each
 * line names the event and the context's class, such as "complete" followed by the activity's
 * simple class name.
 */
package com.brivitra.patientengagement.onboarding.util

import android.content.Context
import android.util.Log

/**
 * Stand-in for the product-analytics service the onboarding screens report to (not available
 * here): each event is written to the log.
 */
object OnboardingPendoUtil {
    private const val TAG = "OnboardingAnalytics"

    @JvmStatic
    fun trackContinue(context: Context) {
        Log.i(TAG, "continue ${context.javaClass.simpleName}")
    }

    @JvmStatic
    fun trackComplete(context: Context) {
        Log.i(TAG, "complete ${context.javaClass.simpleName}")
    }
}

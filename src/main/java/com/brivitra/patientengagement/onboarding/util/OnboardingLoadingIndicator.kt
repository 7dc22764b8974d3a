/*
 * Adds and removes one indeterminate spinner centred in the activity's content view. Both calls
 * find the spinner again by its tag, so show and hide need no shared reference.
 */
package com.brivitra.patientengagement.onboarding.util

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A spinner laid over the current onboarding screen while it waits for the server.
 */
object OnboardingLoadingIndicator {
    private const val TAG = "OnboardingLoadingIndicator"

    @JvmStatic
    fun showLoadingIndicator(context: Context) {
        // A context that is not an Activity has no content view, so both calls then do nothing.
        val content = (context as? Activity)?.findViewById<ViewGroup>(android.R.id.content) ?: return
        // A second show while the spinner is up adds nothing.
        if (content.findViewWithTag<ProgressBar>(TAG) != null) return
        val spinner = ProgressBar(context).apply { tag = TAG; isIndeterminate = true }
        content.addView(spinner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    @JvmStatic
    fun hideLoadingIndicator(context: Context) {
        val content = (context as? Activity)?.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Hide without a spinner showing is a no-op.
        content.findViewWithTag<ProgressBar>(TAG)?.let { content.removeView(it) }
    }
}

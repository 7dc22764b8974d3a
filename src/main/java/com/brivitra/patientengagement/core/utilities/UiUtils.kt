/*
 * Applies an IPETheme's branded colours to an activity's status bar and action bar, and to Compose
 * switches. A null theme makes each call do nothing or return the default colours.
 */
package com.brivitra.patientengagement.core.utilities

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material.SwitchColors
import androidx.compose.material.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.brivitra.patientengagement.core.session.IPETheme

object UiUtils {
    /** The status bar in the theme's status bar colour. */
    @JvmStatic
    fun configureSystemColors(activity: Activity, theme: IPETheme?) {
        theme ?: return
        activity.window.statusBarColor = theme.getBrandedColor(activity, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR)
    }

    /** The system colours and the action bar in the theme's colours. */
    @JvmStatic
    fun applyTheme(activity: Activity, theme: IPETheme?) {
        theme ?: return
        // The status bar is coloured first; the action bar is coloured only when the activity is
        // an AppCompatActivity that has a support action bar.
        configureSystemColors(activity, theme)
        (activity as? AppCompatActivity)?.supportActionBar?.setBackgroundDrawable(
            ColorDrawable(theme.getBrandedColor(activity, IPETheme.BrandedColor.BAR_TINT_COLOR))
        )
    }

    /** Switch colours from the theme's tint colour. */
    @Composable
    fun getSwitchColors(context: Context, theme: IPETheme?): SwitchColors {
        val tint = theme?.let { Color(it.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)) }
            ?: return SwitchDefaults.colors()
        // Only the checked thumb and track take the tint; the unchecked colours stay at the
        // defaults.
        return SwitchDefaults.colors(checkedThumbColor = tint, checkedTrackColor = tint)
    }
}

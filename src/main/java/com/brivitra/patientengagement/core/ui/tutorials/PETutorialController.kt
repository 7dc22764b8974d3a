/*
 * Gates each tutorial on a seen flag in private shared preferences. loadTutorial parses the raw
 * JSON only while the flag is unset, showTutorial puts the result in a dialog whose OK button sets
 * the flag, and hideTutorial dismisses that dialog. The dialog is stored on the model, so the same
 * model has to be passed to all three calls.
 */
package com.brivitra.patientengagement.core.ui.tutorials

import android.content.Context
import androidx.annotation.RawRes
import androidx.appcompat.app.AlertDialog
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.EncounterContext
import com.google.gson.Gson

/**
 * Loads a feature's tutorial and shows it over the feature's web page until the user has read it.
 */
object PETutorialController {
    private const val PREFERENCES = "PETutorialController"

    /**
     * The tutorial in the raw resource, or null when there is no context or the user has already read it.
     */
    @JvmStatic
    fun loadTutorial(context: Context?, @RawRes resId: Int, encounterContext: EncounterContext?): PETutorialUIModel? {
        context ?: return null
        // The flag key is the resource's entry name, so a resource named tutorial_x is marked
        // under "tutorial_x"; renaming the resource makes the tutorial show again.
        val key = context.resources.getResourceEntryName(resId)
        if (context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(key, false)) {
            return null
        }
        val json = context.resources.openRawResource(resId).bufferedReader().use { it.readText() }
        // Gson gives null for an empty resource; in that case no key is set and null is returned.
        return Gson().fromJson(json, PETutorialUIModel::class.java)?.also { it.key = key }
    }

    @JvmStatic
    fun showTutorial(tutorial: PETutorialUIModel?, fragment: MyChartWebViewFragment) {
        tutorial ?: return
        val context = fragment.context ?: return
        // Prevents a second dialog from stacking when this is called again while one is already
        // showing.
        if (tutorial.dialog?.isShowing == true) return
        // Only the OK button marks the tutorial seen, and apply writes in the background; closing
        // the dialog any other way leaves the tutorial to show on the next load.
        tutorial.dialog = AlertDialog.Builder(context)
            .setTitle(tutorial.title)
            .setMessage(tutorial.text)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(tutorial.key, true).apply()
            }
            .show()
    }

    @JvmStatic
    fun hideTutorial(tutorial: PETutorialUIModel?) {
        tutorial?.dialog?.dismiss()
        // Dropping the reference lets the dismissed dialog and its context be released.
        tutorial?.dialog = null
    }
}

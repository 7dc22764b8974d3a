/*
 * Ties the checklist tutorial to a web view fragment's lifecycle. On creation it reads the
 * encounter context from the arguments bundle and loads the tutorial model, then shows the
 * tutorial each time the fragment is shown and hides it on stop. newInstance fills the bundle that
 * these callbacks read.
 */
package com.brivitra.patientengagement.checklist

import android.os.Bundle
import com.brivitra.patientengagement.core.compat.getParcelableCompat
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel

/**
 * A [MyChartWebViewFragmentManager] for the Checklist component, which also handles
 * the checklist tutorial.
 */
class ChecklistFragment : MyChartWebViewFragmentManager() {

    private var encounterContext: EncounterContext? = null
    /**
     * Stays null when no encounter context was found at creation, and is passed on unchanged to
     * both show and hide.
     */
    private var tutorialUIModel: PETutorialUIModel? = null

    override fun onFragmentCreated(fragment: MyChartWebViewFragment) {
        super.onFragmentCreated(fragment)
        val args = getArgs()
        encounterContext = args.getParcelableCompat("KEY_ENCOUNTER_CONTEXT", EncounterContext::class.java)
        if (encounterContext != null) {
            tutorialUIModel = PETutorialController.loadTutorial(
                fragment.getContext(), R.raw.checklist_tutorial, encounterContext
            )
        }
    }

    override fun onFragmentShown(fragment: MyChartWebViewFragment) {
        super.onFragmentShown(fragment)
        // Skips the tutorial entirely when the fragment has no context.
        if (fragment.getContext() == null) return
        if (encounterContext == null) {
            val args = getArgs()
            encounterContext = args.getParcelableCompat("KEY_ENCOUNTER_CONTEXT", EncounterContext::class.java)
        }
        PETutorialController.showTutorial(tutorialUIModel, fragment)
    }

    override fun onFragmentStopped(fragment: MyChartWebViewFragment) {
        super.onFragmentStopped(fragment)
        // Pairs with the show call in onFragmentShown, so the tutorial does not stay up after the
        // fragment stops.
        PETutorialController.hideTutorial(tutorialUIModel)
    }

    companion object {

        /**
         * Create a new instance of [ChecklistFragment].
         *
         * @param context The encounter context for which to display the checklist item's UI.
         * @return A new instance of fragment [ChecklistFragment].
         */
        fun newInstance(context: EncounterContext): ChecklistFragment {
            val fragment = ChecklistFragment()
            val args = Bundle()
            // This key must match the one read back in onFragmentCreated and onFragmentShown, or
            // no encounter context is found.
            args.putParcelable("KEY_ENCOUNTER_CONTEXT", context)
            fragment.setArgs(args)
            return fragment
        }
    }
}

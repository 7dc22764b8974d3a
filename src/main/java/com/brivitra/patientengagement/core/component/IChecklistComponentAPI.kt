package com.brivitra.patientengagement.core.component

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.EncounterContext

/**
 * Class that defines the implementation for the Checklist fragment.
 * Located at com.brivitra.patientengagement.core.component.IChecklistComponentAPI
 */
interface IChecklistComponentAPI : IComponentAPI {
    /**
     * Create an instance of the checklist UI fragment.
     *
     * @param encounterContext The encounter context for which to display the checklist item's UI.
     * @return An instance of the component's UI fragment, or null if none can be shown.
     */
    fun createChecklistFragment(
        encounterContext: EncounterContext,
        activityTitle: String,
        buttonStyle: MyChartWebViewFragment.ButtonStyle
    ): Fragment?

    /**
     * Determine if access to this component is allowed.
     *
     * @param encounterContext The encounter context for which to display the component's UI.
     * @return Whether access to this component is allowed.
     */
    fun checkAccess(encounterContext: EncounterContext): ComponentAccessResult?
}

package com.brivitra.patientengagement.checklist

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IChecklistComponentAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.session.EncounterContext

/**
 * Class to implement creating and checking access for the Checklist fragment.
 * Located at com.brivitra.patientengagement.checklist.ChecklistComponentAPI
 */
class ChecklistComponentAPI
/**
 * Create an instance of the Checklist component
 */ : IChecklistComponentAPI {

    /**
     * Determine if access to this component is allowed.
     *
     * @param encounterContext The encounter context for which to display the component's UI.
     * @return Whether access to this component is allowed.
     */
    override fun checkAccess(encounterContext: EncounterContext): ComponentAccessResult? {
        val organization = encounterContext.organization
        // Both a patient and an organization are required. Missing either yields NOT_AUTHENTICATED
        // rather than a denial. This method never returns null, even though its type allows it.
        return if (encounterContext.patient == null || organization == null) ComponentAccessResult.NOT_AUTHENTICATED else ComponentAccessResult.ACCESS_ALLOWED
    }

    /**
     * Create an instance of the checklist UI fragment.
     *
     * @param encounterContext The encounter context for which to display the checklist item's UI.
     * @return An instance of the checklist fragment or null if the context has no encounter.
     */
    override fun createChecklistFragment(
        encounterContext: EncounterContext,
        activityTitle: String,
        buttonStyle: MyChartWebViewFragment.ButtonStyle
    ): Fragment? {
        val encounter = encounterContext.getEncounter()
        // Returns null when there is no encounter, because both query parameters come from it. The
        // parameter names are lowercased, so the page gets "nowencountercsn" and
        // "nowencounteruci". The same context fills all three context slots, and ChecklistFragment
        // manages the web view fragment.
        return if (encounter == null) null else MyChartWebViewFragment.newInstance(
            MyChartWebArgs(
                encounterContext, encounterContext, encounterContext,
                /*url*/"checklist",
                arrayListOf<Parameter>(
                    Parameter("NowEncounterCSN".lowercase(), encounter.identifier),
                    Parameter("NowEncounterUCI".lowercase(), encounter.getUCI())
                )
            ), ChecklistFragment.newInstance(encounterContext), activityTitle, buttonStyle
        )
    }

    // An empty companion lets extension functions be declared on ChecklistComponentAPI.Companion.
    // It holds no members itself.
    companion object
}

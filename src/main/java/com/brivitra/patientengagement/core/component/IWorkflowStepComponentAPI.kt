package com.brivitra.patientengagement.core.component

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.session.EncounterContext

/**
 * Class that defines the implementation for the Workflow Step fragment.
 * Located at com.brivitra.patientengagement.core.component.IWorkflowStepComponentAPI
 */
interface IWorkflowStepComponentAPI : IComponentAPI {
    /**
     * Determine if access to this component is allowed.
     *
     * @param encounterContext The encounter context for which to display the component's UI.
     * @return Whether access to this component is allowed.
     */
    fun checkWorkflowStepAccess(encounterContext: EncounterContext): ComponentAccessResult?

    /**
     * Create an instance of the Workflow Step UI fragment.
     *
     * @param encounterContext The encounter context for which to display the component's UI.
     * @return An instance of the Workflow Step fragment.
     */
    fun createWorkflowStepFragment(encounterContext: EncounterContext): Fragment?
}

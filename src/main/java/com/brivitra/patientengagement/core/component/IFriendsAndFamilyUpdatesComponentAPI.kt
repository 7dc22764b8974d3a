package com.brivitra.patientengagement.core.component

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.EncounterContext

/**
 * Class to implement creating and checking access for the Friends and Family Updates fragment.
 * Located at com.brivitra.patientengagement.core.component.IFriendsAndFamilyUpdatesComponentAPI
 */
interface IFriendsAndFamilyUpdatesComponentAPI : IComponentAPI {
    /**
     * Determine if access to this component is allowed.
     *
     * @param encounterContext The encounter context for which to display the component's UI.
     * @return Whether access to this component is allowed.
     */
    fun checkFriendsAndFamilyAccess(encounterContext: EncounterContext): ComponentAccessResult?

    /**
     * Create an instance of the Friends and Family Updates UI fragment.
     *
     * @param encounterContext The encounter context for which to display the component's UI.
     * @return An instance of the Friends and Family Updates fragment.
     */
    fun createFriendsAndFamilyFragment(
        encounterContext: EncounterContext,
        activityTitle: String,
        buttonStyle: MyChartWebViewFragment.ButtonStyle?
    ): Fragment?
}

package com.brivitra.patientengagement.core.component

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * The API for a Visits component.
 */
interface IVisitsComponentAPI : IComponentAPI {

    /**
     * Determine if access to the visits component is allowed.
     *
     * @param context The encounter context for which to display visits.
     * @return Whether access to checking visits should be granted.
     */
    fun checkVisitsAccess(context: EncounterContext?): ComponentAccessResult

    /**
     * Create an instance of the visits list fragment.
     *
     * @param patientContext The patient for whom to fetch visits.
     * @param activityTitle  The title of the activity.
     * @return Visits list fragment.
     */
    fun createPatientVisitsFragment(
        patientContext: PatientContext?,
        activityTitle: String?
    ): Fragment?

    /**
     * Determine if access to the given encounter is allowed.
     *
     * @param context Information about a specific encounter.
     * @return Whether access to checking the encounter should be granted.
     */
    fun checkEncounterAccess(context: EncounterContext?): ComponentAccessResult

    /**
     * Create an instance of the encounter fragment.
     *
     * @param encounterContext The visit information.
     * @param showHeader       Whether or not the header should be shown.
     * @param activityTitle    The title of the activity.
     * @return Fragment for the visit page corresponding to a particular encounter.
     */
    fun createEncounterFragment(
        encounterContext: EncounterContext,
        showHeader: Boolean,
        activityTitle: String
    ): Fragment?

    /**
     * Create an instance of the visit fragment for an encounter.
     *
     * @param encounterContext The visit information.
     * @param activityTitle    The title of the activity.
     * @return Fragment for the visit page corresponding to a particular encounter.
     */
    fun createVisitFragment(
        encounterContext: EncounterContext,
        activityTitle: String
    ): Fragment?

    /**
     * Create an instance of the visit list fragment for an organization.
     *
     * @param context The patient context for which to display visits.
     * @param dcsID   The department id for which to fetch visits.
     * @param orgID   The organization id for which to fetch visits.
     * @return Visits list fragment for a particular department.
     */
    fun createVisitsFragmentForOrg(
        context: PatientContext,
        dcsID: String?,
        orgID: String
    ): Fragment?

    /**
     * A helper function to create a Bundle for use by the start activity for an encoded deep link specific to a particular patient.
     *
     * @param activityTitle The title for the activity
     * @return The bundle to pass to the patient's start activity based on the deep link
     */
    fun buildEncodedParametersBundle(
        patientContext: PatientContext,
        context: Context,
        activityTitle: String,
        encodedParameters: List<String>
    ): Bundle?

    /**
     * The URL path appended to the base URL when using the visits URL.
     *
     * @return The URL path appended to the base URL when using the visits URL.
     */
    fun getVisitsPath(): String?

    /**
     * Returns whether the supported deep linking for this component can handle the deep link.
     *
     * @param patientContext The patient context of the patient associated with the deep link being handled.
     * @param deepLinkUrl The deep link to check to see if it can be handled.
     * @return True if the deep link url can be handled through supported deep link navigation.
     */
    fun isPatientDeepLinkHandled(patientContext: PatientContext, deepLinkUrl: String?): Boolean

    /**
     * Returns whether the supported deep linking for this component can handle the deep link.
     *
     * @param deepLinkUrl The deep link to check to see if it can be handled.
     * @return True if the deep link url can be handled through supported deep link navigation.
     */
    fun isDeepLinkSupported(deepLinkUrl: String?): Boolean

    /**
     * Returns the title for planned encounters.
     *
     * @return The string title for planned encounters.
     */
    fun getVisitsTitle(): String?
}

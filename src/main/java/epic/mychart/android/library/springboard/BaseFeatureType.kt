/*
 * Enumerates the openable features. Each one is tied to a string resource for its display name and
 * to an optional security point string. isFeatureEnabled lets anyone open a feature that has no
 * security point; otherwise it asks hasSecurityPoint about the given person, and the no-argument
 * form uses WPUser's active person. modifyIntent writes the localized name under EXTRA_TITLE.
 */
package epic.mychart.android.library.springboard

import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.core.session.IPEPerson
import epic.mychart.android.library.R
import epic.mychart.android.library.general.WPUser

/**
 * The features of the app a deep link or a menu entry can open, each with its name and the
 * security point the active person needs for it (none when every person may open it).
 */
enum class BaseFeatureType(@StringRes private val nameResId: Int, private val securityPoint: String? = null) {
    /**
     * Constants without a second argument get the default null security point, so isFeatureEnabled
     * is always true for them.
     */
    UNSUPPORTED(R.string.wp_feature_unsupported),
    GENERIC_MO_JUMP(R.string.wp_feature_generic_mo_jump),
    HOME(R.string.wp_feature_home),
    APP_PREFERENCES(R.string.wp_feature_app_preferences),
    CHECKLIST(R.string.wp_feature_checklist),
    CONTINUING_CARE(R.string.wp_feature_continuing_care),
    /**
     * Several features share one security point, so granting or removing it changes all of them at
     * once. TRACKMYHEALTH, for example, covers both this entry and HEALTH_CONNECTIONS.
     */
    TRACK_MY_HEALTH(R.string.wp_feature_track_my_health, "TRACKMYHEALTH"),
    HEALTH_CONNECTIONS(R.string.wp_feature_health_connections, "TRACKMYHEALTH"),
    HEALTH_LINKS(R.string.wp_feature_health_links, "HEALTHLINKS"),
    HEALTH_CONNECT_ONBOARDING(R.string.wp_feature_health_connect_onboarding, "HEALTHLINKS"),
    GET_CUSTOMER_SERVICE(R.string.wp_feature_customer_service),
    GET_BILLING_CUSTOMER_SERVICE(R.string.wp_feature_billing_customer_service),
    /**
     * These three share one name resource, so getName returns the same text for each and cannot
     * tell them apart.
     */
    WEB_SCHEDULE_APPOINTMENT(R.string.wp_feature_schedule_appointment),
    APPOINTMENT_TICKET_SCHEDULING(R.string.wp_feature_schedule_appointment),
    SCHEDULING_TICKETS(R.string.wp_feature_schedule_appointment),
    RESCHEDULING(R.string.wp_feature_reschedule_appointment),
    PAST_APPOINTMENT(R.string.wp_feature_past_appointment),
    FUTURE_APPOINTMENT(R.string.wp_feature_future_appointment),
    HEALTH_SUMMARY(R.string.wp_feature_health_summary, "HEALTHSUMMARY"),
    ALLERGIES(R.string.wp_feature_allergies, "HEALTHSUMMARY"),
    IMMUNIZATIONS(R.string.wp_feature_immunizations, "HEALTHSUMMARY"),
    HEALTH_ISSUES(R.string.wp_feature_health_issues, "HEALTHSUMMARY"),
    DOCUMENT_HUB(R.string.wp_feature_document_hub),
    MY_DOCUMENTS(R.string.wp_feature_my_documents),
    BILLING_ACCOUNTS_LIST(R.string.wp_feature_billing_accounts_list),
    PATIENT_ESTIMATES(R.string.wp_feature_patient_estimates, "PATIENTESTIMATES"),
    FAMILY_ACCESS(R.string.wp_feature_family_access, "PROXYACCESS"),
    ACCOUNT_DEACTIVATION(R.string.wp_feature_account_deactivation, "ACCOUNTDEACTIVATION"),
    COPYRIGHT(R.string.wp_feature_copyright);

    /**
     * The text is resolved against the given context, so it follows that context's locale.
     */
    fun getName(context: Context): String = context.getString(nameResId)

    /**
     * Whether the active person may open this feature.
     */
    fun isFeatureEnabled(): Boolean = isFeatureEnabled(WPUser.activePerson)

    /**
     * Whether the given person may open this feature.
     */
    fun isFeatureEnabled(person: IPEPerson?): Boolean =
        securityPoint == null || MyChartPerson.hasSecurityPoint(securityPoint, person)

    /**
     * Gives the intent that opens this feature the feature's name as its title.
     */
    fun modifyIntent(intent: Intent, context: Context) {
        // putExtra replaces any value already stored under the same key, so an earlier title is
        // overwritten.
        intent.putExtra(EXTRA_TITLE, getName(context))
    }

    companion object {
        /**
         * Key under which the title extra is stored. Readers must use this exact string.
         */
        const val EXTRA_TITLE = "BaseFeatureType.title"
    }
}

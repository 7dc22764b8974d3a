/*
 * Maps link feature strings to enum entries. fromFeatureString searches in declaration order and
 * ignores case. Each entry carries the BaseFeatureType that access checks and intents branch on.
 * The two notes entries share the past appointment feature, and only the video visit entry maps to
 * a public API activity.
 */
package epic.mychart.android.library.general

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.springboard.BaseFeatureType

/**
 * The feature string of each deep link the app opens, and the feature it opens.
 */
enum class MyChartActivityIdentifiers(val featureString: String?, val baseFeature: BaseFeatureType) {
    /**
     * With a null feature string, this entry is never returned by a string lookup.
     */
    UNSUPPORTED(null, BaseFeatureType.UNSUPPORTED),
    HOME("home", BaseFeatureType.HOME),
    APP_PREFERENCES("apppreferences", BaseFeatureType.APP_PREFERENCES),
    CHECKLIST("checklist", BaseFeatureType.CHECKLIST),
    CONTINUING_CARE("continuingcare", BaseFeatureType.CONTINUING_CARE),
    TRACK_MY_HEALTH("trackmyhealth", BaseFeatureType.TRACK_MY_HEALTH),
    HEALTH_LINKS(DeepLinkFeatureIdentifier.HEALTH_LINKS, BaseFeatureType.HEALTH_LINKS),
    HEALTH_CONNECT_ONBOARDING(DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING, BaseFeatureType.HEALTH_CONNECT_ONBOARDING),
    ALLERGIES(DeepLinkFeatureIdentifier.ALLERGIES, BaseFeatureType.ALLERGIES),
    IMMUNIZATIONS("immunizations", BaseFeatureType.IMMUNIZATIONS),
    HEALTH_ISSUES(DeepLinkFeatureIdentifier.HEALTH_ISSUES, BaseFeatureType.HEALTH_ISSUES),
    PAST_APPOINTMENT_NOTES(DeepLinkFeatureIdentifier.PAST_APPOINTMENT_NOTES, BaseFeatureType.PAST_APPOINTMENT),
    PAST_ADMISSION_NOTES(DeepLinkFeatureIdentifier.PAST_ADMISSION_NOTES, BaseFeatureType.PAST_APPOINTMENT),
    START_VIDEO_VISIT(DeepLinkFeatureIdentifier.START_VIDEO_VISIT, BaseFeatureType.FUTURE_APPOINTMENT);

    /**
     * Lets an entry take its feature string from the shared identifier, so both sides use one
     * string for the link.
     */
    constructor(identifier: DeepLinkFeatureIdentifier, baseFeature: BaseFeatureType) : this(identifier.featureString, baseFeature)

    /**
     * The public API activity this link opens, if it has one.
     */
    fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier? =
        if (this == START_VIDEO_VISIT) {
            // Every parameter value is turned into a string, so a null value becomes "null".
            WPAPIActivityIdentifier.OnDemandVideoVisit(deepLink.parameters.mapValues { it.value.toString() })
        } else {
            null
        }

    companion object {
        /**
         * Null input, or a string no entry matches, gives null. Case is ignored, so "CheckList"
         * finds CHECKLIST.
         */
        @JvmStatic
        fun fromFeatureString(featureString: String?): MyChartActivityIdentifiers? =
            featureString?.let { feature -> values().firstOrNull { it.featureString.equals(feature, ignoreCase = true) } }
    }
}

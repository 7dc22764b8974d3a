/*
 * Each identifier carries a fixed link URL, null for Undefined; OnDemandVideoVisit builds it from
 * a feature string plus its parameters as a query in map order, e.g. {a=1, b=2} gives "?a=1&b=2",
 * while a null or empty map adds nothing.
 */
package epic.mychart.android.library.api.enums

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier

/**
 * An activity of the library's public API, opened through its deep link.
 */
open class WPAPIActivityIdentifier(private val deepLinkUrl: String?) {
    fun deepLinkUrl(): String? = deepLinkUrl

    /**
     * No activity could be resolved.
     */
    class Undefined : WPAPIActivityIdentifier(null)

    /**
     * An on-demand video visit, with the query parameters of its link, if any.
     */
    class OnDemandVideoVisit(parameters: Map<String, String>?) : WPAPIActivityIdentifier(
        "epichttp://" + DeepLinkFeatureIdentifier.START_VIDEO_VISIT.featureString +
            (parameters?.takeIf { it.isNotEmpty() }?.entries?.joinToString("&", "?") { "${it.key}=${it.value}" } ?: "")
    )
}

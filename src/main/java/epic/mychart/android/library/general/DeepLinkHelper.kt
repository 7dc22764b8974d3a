/*
 * Turns a deep link into the feature it should open, and from there into an API activity, a launch
 * intent or a list of web parameters. Every path starts by wrapping the URL in a DeepLink, looking
 * up an activity identifier from its feature, and mapping that identifier to a BaseFeatureType.
 * That feature is then refined from the URL's query parameters and from the active user's service
 * flags and security points, read through WPUser. buildIntent and buildParameters both reuse this
 * resolution, so a change to resolveFeatureType changes which screen opens and which parameters it
 * receives.
 */
package epic.mychart.android.library.general

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.healthsummary.HealthSummaryType
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.springboard.BaseFeatureType.*
import epic.mychart.android.library.utilities.UrlUtils
import epic.mychart.android.library.webapp.Parameter
import epic.mychart.android.library.webapp.WebAppConfig

/**
 * Holds only companion functions with no instance state; everything they read comes from the
 * DeepLink passed in or from WPUser and WebAppConfig.
 */
class DeepLinkHelper {
    companion object {
        /**
         * Resolves the feature type from feature in the [DeepLink].
         * @param url The url to resolve the feature type from
         * @return The feature type
         */
        @JvmStatic
        fun resolveFeatureType(url: String): BaseFeatureType {
            return resolveFeatureTypeFromUrl(url)
        }


        /**
         * A supported identifier maps straight to its base feature. UNSUPPORTED becomes
         * GENERIC_MO_JUMP only when the user has that service and the web app config is enabled;
         * otherwise it stays UNSUPPORTED.
         */
        private fun resolveIdentifierFeature(identifiers: MyChartActivityIdentifiers): BaseFeatureType {
            return if (identifiers != MyChartActivityIdentifiers.UNSUPPORTED) {
                identifiers.baseFeature
            } else {
                if (WPUser.hasFeature(EpicServicesAvailable2019.GENERIC_MO_JUMP) && WebAppConfig.isEnabled()
                ) {
                    // allows fetching url based features as long as
                    // WP is enabled
                    GENERIC_MO_JUMP
                } else {
                    UNSUPPORTED
                }
            }
        }

        /**
         * Returns the API activity identifier for the specified deep link.
         *
         * @param deepLink
         * The deep link to resolve
         * @return The API activity identifier, or Undefined if none could be resolved
         */
        fun toApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // A null identifier and an identifier with no API activity both end up as Undefined,
            // so callers never receive null.
            val identifiers = getActivityIdentifier(deepLink)
            val apiActivity = identifiers?.getApiActivity(deepLink)
            return apiActivity ?: WPAPIActivityIdentifier.Undefined()
        }


        private fun matchesFeature(deepLink: DeepLink, feature : String): Boolean {
            return matchesAnyFeature(deepLink, arrayOf(feature))
        }

        /**
         * The comparison ignores case, so "Allergies" matches "allergies"; an empty array always
         * gives false.
         */
        private fun matchesAnyFeature(deepLink: DeepLink, features: Array<String>): Boolean {
            return features.any { deepLink.feature.equals(it, ignoreCase = true) }
        }


        /**
         * Adds a parameter to the existing list.
         * If a parameter with the same name exists, it takes the new parameter's value instead.
         *
         * @param params List of parameters to update.
         * @param newParam Parameter to add.
         */
        private fun addOrMergeParameter(
            params: ArrayList<Parameter>,
            newParam: Parameter
        ) {
            // Only the first name match, ignoring case, is updated. Its value is changed in place,
            // so the parameter keeps its position and the name spelling it first arrived with.
            val existingParam = params.find { it.name.equals(newParam.name, ignoreCase = true) }

            if (existingParam != null) {
                existingParam.value = newParam.value
            } else {
                params.add(newParam)
            }
        }

        /**
         * Resolves the feature type from an IWPDeepLink.
         *
         * @param deepLink The deep link to resolve
         * @return The feature type
         */
        fun resolveFeatureTypeFromWebLink(deepLink: IWPDeepLink): BaseFeatureType {
            return resolveFeatureType(DeepLink.fromWebDeepLink(deepLink))
        }

        /**
         * Resolves the feature type from a deep link feature.
         * @param deepLink The deep link to resolve
         * @return The feature type
         */
        fun resolveFeatureType(deepLink: DeepLink): BaseFeatureType {
            // An invalid link stops here, before any identifier lookup or user flag check.
            if (!deepLink.isValid) {
                return UNSUPPORTED
            }
            val identifier = getActivityIdentifier(deepLink)

            // A null identifier is treated like UNSUPPORTED, so it can still fall back to
            // GENERIC_MO_JUMP.
            var baseFeature = resolveIdentifierFeature(identifier ?: MyChartActivityIdentifiers.UNSUPPORTED)

            when (baseFeature) {
                GET_CUSTOMER_SERVICE -> {
                    val url = deepLink.url
                    val uri = Uri.parse(url)

                    var hasAccount = false
                    var hasQueue = false
                    var hasFrom = false

                    uri?.queryParameterNames?.forEach { name ->
                        val value = uri.getQueryParameter(name)

                        // Names are lowercased here, so "Account" counts. For example, ?account=7
                        // or ?messageinfo=q&from=Billing selects billing customer service, while
                        // ?messageinfo=q alone keeps the general page.
                        when (name.lowercase()) {
                            "account" -> if (!StringUtils.isNullOrEmpty(value)) hasAccount = true
                            "messageinfo" -> if (!StringUtils.isNullOrEmpty(value)) hasQueue = true
                            "from" -> if (value.equals("billing", ignoreCase = true)) hasFrom = true
                        }
                    }

                    baseFeature = if (hasAccount || (hasQueue && hasFrom)) {
                        GET_BILLING_CUSTOMER_SERVICE
                    } else {
                        GET_CUSTOMER_SERVICE
                    }
                }

                WEB_SCHEDULE_APPOINTMENT -> {
                    val uri = Uri.parse(deepLink.url)

                    var isTicket = false
                    var hasTktId = false
                    var hasCsn = false

                    uri?.queryParameterNames?.forEach { name ->
                        val value = uri.getQueryParameter(name)

                        // Unlike the customer service case, names are matched with case. Priority
                        // is tktId, then workflow=ticket, then csn. For example,
                        // ?workflow=ticket&csn=5 gives SCHEDULING_TICKETS, and tktId counts even
                        // when its value is empty.
                        when (name) {
                            "workflow" -> if (value.orEmpty() == "ticket") isTicket = true
                            "tktId" -> hasTktId = true
                            "csn" -> hasCsn = true
                        }
                    }

                    baseFeature = when {
                        hasTktId -> APPOINTMENT_TICKET_SCHEDULING
                        isTicket -> SCHEDULING_TICKETS
                        hasCsn -> RESCHEDULING
                        else -> WEB_SCHEDULE_APPOINTMENT
                    }
                }

                ALLERGIES -> {
                    // The dedicated page needs both the health summary service and the active
                    // person's HEALTHSUMMARY security point; otherwise the link opens the combined
                    // health summary. buildParameters later picks that summary's tab from the URL
                    // path.
                    val useDedicatedPage =
                        WPUser.hasFeature(EpicServicesAvailable2024.MO_HEALTH_SUMMARY) &&
                                MyChartPerson.hasSecurityPoint(
                                    "HEALTHSUMMARY",
                                    WPUser.activePerson
                                )

                    baseFeature = if (useDedicatedPage) ALLERGIES else HEALTH_SUMMARY
                }

                IMMUNIZATIONS -> {
                    val useDedicatedPage =
                        WPUser.hasFeature(EpicServicesAvailable2024.MO_HEALTH_SUMMARY) &&
                                MyChartPerson.hasSecurityPoint(
                                    "HEALTHSUMMARY",
                                    WPUser.activePerson
                                )

                    baseFeature = if (useDedicatedPage) IMMUNIZATIONS else HEALTH_SUMMARY
                }

                HEALTH_ISSUES -> {
                    val useDedicatedPage =
                        WPUser.hasFeature(EpicServicesAvailable2024.MO_HEALTH_SUMMARY) &&
                                MyChartPerson.hasSecurityPoint(
                                    "HEALTHSUMMARY",
                                    WPUser.activePerson
                                )

                    baseFeature = if (useDedicatedPage) HEALTH_ISSUES else HEALTH_SUMMARY
                }

                // With the central service the link goes to GENERIC_MO_JUMP; without it the
                // feature stays DOCUMENT_HUB or MY_DOCUMENTS.
                DOCUMENT_HUB, MY_DOCUMENTS -> {
                    val useDedicatedPage =
                        WPUser.hasFeature(EpicServicesAvailable2024.MYCHART_CENTRAL)

                    if (useDedicatedPage)
                        baseFeature = GENERIC_MO_JUMP
                }

                TRACK_MY_HEALTH -> {
                    val uri = Uri.parse(deepLink.url)

                    // Only a query whose workflow value is exactly "connection-list", with case,
                    // switches to HEALTH_CONNECTIONS; a missing or empty query keeps
                    // TRACK_MY_HEALTH.
                    if (uri?.query == null ||
                        uri.query?.isEmpty() == true ||
                        uri.getQueryParameter("workflow") != "connection-list"
                    ) {
                        // no change
                    } else {
                        baseFeature = HEALTH_CONNECTIONS
                    }
                }
                else -> {}
            }

            return baseFeature
        }

        /**
         * Resolves the feature type from the deep link url.
         * @param deepLinkUrl The url from the deep link
         * @return The feature type
         */
        fun resolveFeatureTypeFromUrl(deepLinkUrl: String): BaseFeatureType {
            return resolveFeatureType(DeepLink(deepLinkUrl))
        }



        /**
         * @param deepLink The deep link to look through
         * @return The activity identifier for the deep link
         */
        fun getActivityIdentifier(deepLink: DeepLink): MyChartActivityIdentifiers? {
            // For the "standardreport" feature the identifier is looked up from the web deep
            // link's URL instead of from the feature string.
            return if ("standardreport".equals(deepLink.feature, ignoreCase = true)) {
                MyChartActivityIdentifiers.fromFeatureString(deepLink.webDeepLink.url)
            } else {
                MyChartActivityIdentifiers.fromFeatureString(deepLink.feature)
            }
        }

        /**
         * Gets parameters from the deep link url
         * @param deepLinkUrl The url to get parameters from
         * @return map of strings to any
         */
        fun buildUrlParameters(deepLinkUrl: String): MutableMap<String, Any?> {
            // Starts from the link's parameter map and then sets two keys. "url" receives the
            // DeepLink object itself, not the string, and "feature" receives its feature; both
            // overwrite any query parameter with the same name.
            val deepLink = DeepLink(deepLinkUrl)
            val parameters = deepLink.parameters

            parameters += "url" to deepLink
            parameters += "feature" to deepLink.feature
            return parameters
        }

        fun buildIntent(deepLink: DeepLink, context: Context) : Intent? {
            // Returns null for invalid, internal or external links, when there is no active
            // person, when access is not ACCESS_ALLOWED, or when the manager creates no intent.
            if (!deepLink.isValid) {
                return null
            } else if (deepLink.isInternal || deepLink.isExternal) {
               return null
            }


            val person = WPUser.activePerson ?: return null
            if (DeepLinkManager.checkAccess(deepLink, person) == AccessResult.ACCESS_ALLOWED) {
                // The feature is resolved only after access passes, and the feature type then
                // adjusts the created intent before it is returned.
                val featureType = resolveFeatureType(deepLink)
                val intent = DeepLinkManager.createIntent(context, featureType,deepLink)
                intent?.let { featureType.modifyIntent(it, context) }
                return intent
            }
            return null
        }


        /**
         * Builds a list of known parameters from the deepLinkUrl.
         * @param deepLink The deep link to get the parameters from
         * @return The formatted parameter list
         */
        fun buildParameters(deepLink: DeepLink): ArrayList<Parameter> {
            val deepLinkUrl = deepLink.url

            // Query parameters are copied first, so the feature-specific parameters below
            // overwrite them. Names differing only in case collapse into one entry that keeps the
            // later value.
            val uri = Uri.parse(deepLinkUrl)
            val params: ArrayList<Parameter> = ArrayList()

            // The feature is resolved again from the URL string, which rebuilds a DeepLink, so it
            // follows the same rules as resolveFeatureType.
            var resolvedFeatureType = resolveFeatureTypeFromUrl(deepLinkUrl)
            val urlPath = UrlUtils.getPathFromUrl(deepLinkUrl)

            // add params from query
            if (uri != null) {

                uri.queryParameterNames?.forEach { paramName ->
                    val value = uri.getQueryParameter(paramName)
                    addOrMergeParameter(params, Parameter(paramName, value))
                }
            }
            when (resolvedFeatureType) {
                HEALTH_SUMMARY -> {

                    // The tab is chosen from which feature string appears in the path, checking
                    // immunizations first, then allergies, then health issues. A path containing
                    // none adds no tab and leaves any "tab" query value as it was.
                    if (urlPath!!.contains(MyChartActivityIdentifiers.IMMUNIZATIONS.featureString!!)
                    ) {
                        addOrMergeParameter(
                            params,
                            Parameter(
                                "tab",
                                HealthSummaryType.Immunizations.getURLQueryParameter()
                            )
                        )

                    } else if (urlPath.contains(MyChartActivityIdentifiers.ALLERGIES.featureString!!)
                    ) {
                        addOrMergeParameter(
                            params,
                            Parameter("tab", HealthSummaryType.Allergies.getURLQueryParameter())
                        )
                    } else if (urlPath.contains(MyChartActivityIdentifiers.HEALTH_ISSUES.featureString!!)
                    ) {
                        addOrMergeParameter(
                            params,
                            Parameter("tab", HealthSummaryType.HealthIssues.getURLQueryParameter())
                        )
                    }
                }

                PAST_APPOINTMENT -> {
                    // Either notes feature adds submode=notes; other past-appointment links get
                    // only their query parameters.
                    val matchesNote = matchesAnyFeature(
                        deepLink, arrayOf(
                            DeepLinkFeatureIdentifier.PAST_APPOINTMENT_NOTES.featureString,
                            DeepLinkFeatureIdentifier.PAST_ADMISSION_NOTES.featureString
                        )
                    )

                    if (matchesNote) {
                        addOrMergeParameter(params, Parameter("submode", "notes"))
                    }
                }

                // Example: csn=12345 parses as a Long and adds nothing, while csn=AbC9 or an empty
                // csn adds ecsn with the same value. The original csn parameter stays in the list
                // in both cases.
                FUTURE_APPOINTMENT -> {
                    // A numeric csn stays as csn only.
                    uri.queryParameterNames?.forEach { paramName ->
                        if ("csn".equals(paramName, ignoreCase = true)) {
                            val csnParam = uri.getQueryParameter(paramName)
                            // a csn that is not numeric is passed on as an encrypted csn
                            if (csnParam?.toLongOrNull() == null) {
                                addOrMergeParameter(params, Parameter("ecsn", uri.getQueryParameter(paramName)))
                            }
                        }
                    }

                    // The start-video-visit feature adds startVideoVisit=true on top of any csn
                    // handling.
                    val matchesVideoVisit = matchesFeature(deepLink, DeepLinkFeatureIdentifier.START_VIDEO_VISIT.featureString)
                    if (matchesVideoVisit) {
                        addOrMergeParameter(params, Parameter("startVideoVisit", "true"))
                    }
                }
                else -> {
                    // do nothing
                }
            }

            // Order is the query parameters in URL order, followed by any parameter that was not
            // already present.
            return params

        }

    }
}

/*
 * Helpers for organization lists at login: fading colors, ranking an organization against the
 * favorites list, recording a web server as a favorite, and opening organization selection.
 * Favorites live as one string of entries, each followed by '^', under PREF_WEBSERVERS in the
 * "_sys" preferences. addWebServerToPreferred appends to that string and getFavoriteOrder reads
 * positions from it. Ranks are list indexes where lower comes first and -1 means not ranked. The
 * branded-app last-used org and the custom server org are decided before the list is searched.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.app.Activity
import android.content.Context
import android.graphics.Color

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.utilities.StringUtils

internal class OrganizationLoginHelper {

    companion object {
        private const val PREF_WEBSERVERS = "Preference_Webservers"

        /**
         * Uses an alpha of 68 out of 255, e.g. 0xFF3366CC becomes 0x443366CC.
         */
        fun getFadedColor(color: Int): Int {
            return getFadedColor(color, 68)
        }

        /**
         * Reads the stored favorites string, which is "" when none has been saved, and ranks
         * against it.
         */
        fun getFavoriteOrder(context: Context, org: OrganizationLogin): Int {
            val sysPreferences = context.getSharedPreferences("_sys", Context.MODE_PRIVATE)
            val orgList = sysPreferences.getString(PREF_WEBSERVERS, "")
            return getFavoriteOrder(context, org, orgList)
        }

        /**
         * Keeps the red, green and blue channels of color and replaces only its alpha, which
         * Color.argb expects in 0..255.
         */
        fun getFadedColor(color: Int, alpha: Int): Int {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
        }

        /**
         * With orgList "A^B^", org "B" ranks 1 and an org not in the list ranks -1. Empty pieces
         * from the split are skipped by the loop below.
         */
        fun getFavoriteOrder(context: Context?, org: OrganizationLogin, orgList: String?): Int {
            val favs = StringUtils.split(orgList, '^')

            // When api is null, the branded-app check is skipped and the custom server org always
            // gets -1.
            val api = ComponentAPIProvider.getInstance()
                .getComponentAPI(
                    ComponentAPIKey.Application,
                    IApplicationComponentAPI::class.java
                )
            if (api != null) {
                // In a branded app, the last used org ranks 0 whatever its list position.
                if (api.isBrandedApp && org.orgId == api.getLastUsedOrgId(
                        context
                    )
                ) {
                    return 0
                }
            }
            // The custom server org ignores the favorites list: 0 only while custom servers are
            // enabled, otherwise -1.
            if ("CUSTOMSERVERORGID".equals(org.orgId, ignoreCase = true)) {
                return if (api != null && api.isCustomServerEnabled) 0 else -1
            }
            // The first match wins, so an id listed twice keeps its earliest position.
            for (i in favs.indices) {
                if (!StringUtils.isNullOrEmpty(favs[i]) && StringUtils.equalsNullSafe(favs[i], org.orgId)
                ) {
                    return i
                }
            }

            return -1
        }

        /**
         * A null, empty or whitespace-only website does nothing, not even the onboarding reset.
         */
        fun addWebServerToPreferred(context: Context, website: String?) {
            if (!StringUtils.isNullOrWhiteSpace(website)) {
                val sysPreferences = context.getSharedPreferences("_sys", Context.MODE_PRIVATE)
                val currentPreferredWebsites =
                    sysPreferences.getString(PREF_WEBSERVERS, "") ?: ""

                // Appends only when the website is not already listed, so repeated calls add no
                // duplicates. For example, "" plus "A" gives "A^", then adding "B" gives "A^B^".
                val newPreferredWebsites = if (!StringUtils.delimitedListContains(
                        currentPreferredWebsites, "\\^", website, true
                    )
                ) {
                    "${currentPreferredWebsites}${website}^"
                } else {
                    currentPreferredWebsites
                }
                val editor = sysPreferences.edit()
                editor.putString(PREF_WEBSERVERS, newPreferredWebsites)
                // Synchronous commit, so getFavoriteOrder sees the new entry right away.
                editor.commit()

                // Onboarding is reset on every non-blank call, even when the website was already
                // in the list.
                val refComponentApi = ComponentAPIProvider.getInstance()
                    .getComponentAPI(
                        ComponentAPIKey.MyChartRef,
                        IMyChartRefComponentAPI::class.java
                    )
                refComponentApi?.resetOnboarding()
            }
        }

        /**
         * context must be an Activity or the cast throws. Does nothing unless a hosting
         * application exists and the EULA is accepted.
         */
        fun launchOrgSelection(context: Context) {
            val hostingApplicationProvider =
                IAuthenticationComponentHostingApplication.getInstance()
            val refComponentApi = ComponentAPIProvider.getInstance()
                .getComponentAPI(
                    ComponentAPIKey.MyChartRef,
                    IMyChartRefComponentAPI::class.java
                )
            // The && chain means isEULAAccepted is called only when both the hosting application
            // and the MyChartRef component exist.
            if (hostingApplicationProvider != null && refComponentApi != null && refComponentApi.isEULAAccepted(
                    context
                )
            ) {
                (context as Activity).startActivity(hostingApplicationProvider.getOrgSelectionIntent(context))
            }
        }

    }
}

/*
 * Holds the organization's own strings in memory for the whole process. loadDefinitions sets the
 * org id and clears the old strings, and setDefinitions fills them in. getString looks a
 * StringType up by its enum name and falls back to the app's resource, so until setDefinitions
 * runs every lookup gives the default.
 */
package epic.mychart.android.library.general

import android.content.Context
import androidx.annotation.StringRes
import epic.mychart.android.library.R
import epic.mychart.android.library.prelogin.WebServer

/**
 * Strings an organization may name in its own words, loaded for the organization logged in to.
 */
object CustomStrings {
    enum class StringType(@StringRes val defaultResId: Int) {
        CHANGE_DEFAULT_PATIENT(R.string.wp_custom_strings_change_default_patient),
        CHOOSE_DEFAULT_PATIENT(R.string.wp_custom_strings_choose_default_patient),
        PASSWORD_RESET_TITLE(R.string.wp_custom_strings_password_reset_title)
    }

    private var orgId: String = ""
    private var strings: Map<*, *> = emptyMap<String, String>()

    /**
     * Starts the definitions of the given organization: its own strings come from the server in
     * the login chain (PreloginManager.loadCustomStrings); until then the app's own are shown.
     */
    @JvmStatic
    fun loadDefinitions(orgId: String?) {
        // A null id is kept as the empty string, so getOrgId never returns null.
        this.orgId = orgId ?: ""
        // Clearing here keeps a previous organization's strings from showing under the new one.
        strings = emptyMap<String, String>()
    }

    /** The organization's own strings, by the names of [StringType]. */
    @JvmStatic
    fun setDefinitions(definitions: Map<*, *>?) {
        strings = definitions ?: emptyMap<String, String>()
    }

    @JvmStatic
    fun getOrgId(): String = orgId

    /**
     * The name the organization gives the app.
     */
    @JvmStatic
    fun getAppName(): String = WebServer.currentServer?.getMyChartBrandName() ?: ""

    /**
     * For example, {"PASSWORD_RESET_TITLE" to "Reset access"} gives "Reset access". A missing key,
     * or a value that is not a String, falls back to the resource.
     */
    @JvmStatic
    fun getString(context: Context, type: StringType): String = strings[type.name] as? String ?: context.getString(type.defaultResId)
}

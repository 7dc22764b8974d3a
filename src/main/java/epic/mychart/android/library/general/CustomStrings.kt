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

    /**
     * Loads the definitions of the given organization.
     */
    @JvmStatic
    fun loadDefinitions(orgId: String?) {
        this.orgId = orgId ?: ""
    }

    @JvmStatic
    fun getOrgId(): String = orgId

    /**
     * The name the organization gives the app.
     */
    @JvmStatic
    fun getAppName(): String = WebServer.currentServer?.getMyChartBrandName() ?: ""

    @JvmStatic
    fun getString(context: Context, type: StringType): String = context.getString(type.defaultResId)
}

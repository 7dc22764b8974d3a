/*
 * Holds one organization's login-screen state. loadRemoteResources passes this object to
 * OrganizationLoginLoader, which fills it through the set and add methods. The add methods only
 * append, so clearOutAllInfo must run before a refill, or features and methods would appear twice.
 * Selection, theme, background URL, the two data flags and the last attempt type sit outside that
 * reset and keep their values.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginLoader
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/**
 * What the login screen shows for one organization: its banner, login features and methods,
 * support features and theme, filled from cache and then from the server.
 */
class OrganizationLogin(val phonebookEntry: IPEPhonebookEntry, var isSelected: Boolean) {

    enum class LoginAttemptType {
        UsernamePassword,
        Token,
        Biometric,
        Passcode,
        OAuthToken,
    }

    /**
     * Read through the phonebook entry on every access, so it always matches that entry.
     */
    val orgId: String
        get() = phonebookEntry.orgId

    /**
     * Null until setLastAttemptType is first called; clearOutAllInfo does not reset it.
     */
    private var lastAttemptType: LoginAttemptType? = null
    /**
     * Plain flags with no logic behind them; clearing the banner and lists leaves them as they
     * were.
     */
    var hasConfigData = false
    var hasBrandingData = false
    var infoBannerShortText: String? = null
        private set
    var infoBannerLongText: String? = null
        private set
    var isInfoBannerLongTextHtml = false
        private set
    var infoBannerFeature: LoginFeature? = null
        private set
    internal var bannerType = BannerType.UNKNOWN
    val loginFeatures = mutableListOf<LoginFeature>()
    val loginMethods = mutableListOf<LoginMethod>()
    val supportFeatures = mutableListOf<LoginFeature>()
    var loginTheme: LoginTheme? = null
    var backgroundImageUrl: String? = null

    fun getLastAttemptType(): LoginAttemptType? = lastAttemptType

    fun setLastAttemptType(type: LoginAttemptType) {
        lastAttemptType = type
    }

    fun loadRemoteResources(context: Context, language: String, listener: IOrganizationUpdateListener) {
        OrganizationLoginLoader.loadOrgData(context, this, language, listener)
    }

    /**
     * Returns the banner to no text, no feature and UNKNOWN type, and empties all three lists.
     */
    fun clearOutAllInfo() {
        infoBannerShortText = null
        infoBannerLongText = null
        isInfoBannerLongTextHtml = false
        infoBannerFeature = null
        bannerType = BannerType.UNKNOWN
        loginFeatures.clear()
        loginMethods.clear()
        supportFeatures.clear()
    }

    fun setInfoBannerShortText(text: String) {
        infoBannerShortText = text
    }

    /**
     * The HTML flag is stored with the text, so the flag always describes the long text now held.
     */
    fun setInfoBannerLongText(text: String, isHtml: Boolean) {
        infoBannerLongText = text
        isInfoBannerLongTextHtml = isHtml
    }

    fun setInfoBannerFeature(feature: LoginFeature) {
        infoBannerFeature = feature
    }

    /**
     * No duplicate check: adding the same feature twice lists it twice.
     */
    fun addLoginFeature(feature: LoginFeature) {
        loginFeatures += feature
    }

    fun addLoginMethod(method: LoginMethod) {
        loginMethods += method
    }

    fun addSupportFeature(feature: LoginFeature) {
        supportFeatures += feature
    }
}

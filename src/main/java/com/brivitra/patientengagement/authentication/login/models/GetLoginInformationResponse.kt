/*
 * Gson fills these fields from the JSON keys named in @SerializedName; a key that is absent leaves
 * its field at the initial value, null or 0.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import com.google.gson.annotations.SerializedName

/**
 * An organization's login settings as its server sends them (JSON).
 */
class GetLoginInformationResponse {

    class Banner {
        @SerializedName("ShortText")
        var shortText: String? = null

        @SerializedName("LongText")
        var longText: String? = null

        @SerializedName("Feature")
        var feature: LoginFeature? = null

        @SerializedName("BannerType")
        private var bannerTypeValue = 0

        /**
         * Computed on each read from the raw number through BannerType.fromInt; it is internal, so
         * only this module sees it.
         */
        internal val bannerType: BannerType
            get() = BannerType.fromInt(bannerTypeValue)
    }

    @SerializedName("Banner")
    var banner: Banner? = null

    @SerializedName("Features")
    var features: List<LoginFeature>? = null

    @SerializedName("Methods")
    var methods: List<LoginMethod>? = null

    @SerializedName("SupportFeatures")
    var supportFeatures: List<LoginFeature>? = null

    @SerializedName("ThemeSettings")
    private var themeSettings: ThemeSettings? = null

    /**
     * Tells whether ThemeSettings was present, so callers can check it before using
     * getThemeSettings.
     */
    fun hasThemeData(): Boolean = themeSettings != null

    fun getThemeSettings(): ThemeSettings? = themeSettings
}

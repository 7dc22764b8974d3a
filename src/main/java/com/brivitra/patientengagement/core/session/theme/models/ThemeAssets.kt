/*
 * Holds theme asset settings that Gson reads from the JSON keys named in each SerializedName.
 * Every field is nullable, so a missing key leaves it null, and the Boolean stays null rather than
 * false.
 */
package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Where a theme's images are: its images directory is assetsDirectory + themeName.
 */
class ThemeAssets : Serializable {
    @SerializedName("ThemeName")
    val themeName: String? = null

    @SerializedName("AssetsDirectory")
    val assetsDirectory: String? = null

    @SerializedName("LogoUrl")
    val logoUrl: String? = null

    @SerializedName("IsBrandingEnabled")
    val isBrandingEnabled: Boolean? = null
}

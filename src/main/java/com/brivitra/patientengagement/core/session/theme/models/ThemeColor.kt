/*
 * Holds one theme color pair read by Gson; Value stays null when the JSON omits it.
 */
package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One named theme color, e.g. Key "WPColor-BrandPrimary", Value "#246fb5". */
class ThemeColor : Serializable {
    @SerializedName("Key")
    val key: String = ""

    @SerializedName("Value")
    val value: String? = null
}

/*
 * Holds the theme's Gson-parsed color entries and returns the value of the first entry whose key
 * matches exactly, or null.
 */
package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ThemeColors: Serializable {
    @SerializedName("Colors")
    private var colors: List<ThemeColor>? = null

    fun getColorValue(key: String): String? {
        return colors?.firstOrNull {
            it.key == key
        }?.value
    }
}

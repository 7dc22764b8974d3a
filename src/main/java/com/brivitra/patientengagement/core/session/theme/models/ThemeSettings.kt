/*
 * Root Gson model of a theme: a name, optional asset and color sections, and a list of named
 * styles that starts empty.
 */
package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ThemeSettings: Serializable {
    @SerializedName("Name")
    val name: String = ""

    @SerializedName("Assets")
    val assets: ThemeAssets? = null

    @SerializedName("Colors")
    val colors: ThemeColors? = null

    @SerializedName("Styles")
    var styles: List<ThemeStyle> = listOf()

    /**
     * Names are compared ignoring case and the first hit is returned, so a later style whose name
     * differs only in case is never found.
     */
    fun findStyle(styleName: String): ThemeStyle? {
        return styles.firstOrNull {
            it.name.equals(styleName, true)
        }
    }
}

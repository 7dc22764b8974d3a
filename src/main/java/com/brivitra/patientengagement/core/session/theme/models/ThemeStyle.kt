/*
 * One named style with key/value attributes. Attribute lookup ignores case and returns the first
 * matching value, or null.
 */
package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ThemeStyle: Serializable {
    @SerializedName("Name")
    var name: String = ""

    @SerializedName("Attributes")
    var attributes: List<ThemeStyleAttribute> = listOf()

    fun getAttributeValue(key: String): String? {
        return this.attributes.firstOrNull { attribute ->
            attribute.key.equals(key, ignoreCase = true)
        }?.value
    }
}

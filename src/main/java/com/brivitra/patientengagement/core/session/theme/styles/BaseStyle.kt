/*
 * Implements IBaseStyle over one ordered map of attribute values, filled first from a subclass's
 * defaults and then from the theme style's values.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import com.brivitra.patientengagement.core.session.theme.models.ThemeStyle

/**
 * A style with default attribute values; values the theme's style of the same name sets (keys
 * matched ignoring case) replace the defaults.
 */
abstract class BaseStyle(private val styleName: String, defaults: Map<String, String>, themeStyle: ThemeStyle?) : IBaseStyle {
    private val values = LinkedHashMap(defaults)

    /**
     * Only default keys are looked up, so extra theme attributes are dropped; a null themeStyle
     * keeps every default.
     */
    init {
        defaults.keys.forEach { key ->
            themeStyle?.getAttributeValue(key)?.let { values[key] = it }
        }
    }

    override fun getName(): String = styleName

    override fun getAttributeKeys(): List<String> = values.keys.toList()

    override fun getAttributeValue(key: String): String = values[key] ?: ""
}

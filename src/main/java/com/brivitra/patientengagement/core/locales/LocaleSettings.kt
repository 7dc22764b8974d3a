/*
 * Serializable server locale settings that describe themselves as a comma-separated list of locale
 * names.
 */
package com.brivitra.patientengagement.core.locales

import android.content.Context
import java.io.Serializable

/**
 * The server's locale settings: its default locale and the locales a user may choose.
 */
class LocaleSettings(val defaultLocale: PELocale?, val userSelectableLocales: List<PELocale>) : Serializable {

    /**
     * The default locale's name, or with [includeSelectable] all selectable locales' names.
     */
    fun getDisplayText(context: Context?, includeSelectable: Boolean): String {
        // Without includeSelectable a null default gives an empty string; with it, en-US and es
        // give "English (United States), español".
        val locales = if (includeSelectable) userSelectableLocales else listOfNotNull(defaultLocale)
        return locales.joinToString(", ") { it.getDisplayName() }
    }
}

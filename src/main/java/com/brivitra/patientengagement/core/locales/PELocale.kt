/*
 * Wraps a Locale so it converts to and from language tags, compares by its locale and can be
 * serialized.
 */
package com.brivitra.patientengagement.core.locales

import java.io.Serializable
import java.util.Locale

/**
 * A locale as the app and the server name it: a BCP 47 language tag.
 */
class PELocale(val locale: Locale) : Serializable {

    fun getLocaleString(): String = locale.toLanguageTag()

    /**
     * Named in its own language, so es shows as español.
     */
    fun getDisplayName(): String = locale.getDisplayName(locale)

    /**
     * equals and hashCode both follow the wrapped Locale, so equal locales match as map keys.
     */
    override fun equals(other: Any?): Boolean = other is PELocale && other.locale == locale

    override fun hashCode(): Int = locale.hashCode()

    override fun toString(): String = getLocaleString()

    companion object {
        @JvmStatic
        fun getDefault(): PELocale = PELocale(Locale.getDefault())

        @JvmStatic
        fun fromLanguageTag(languageTag: String): PELocale = PELocale(Locale.forLanguageTag(languageTag))

        // A null list gives an empty list.
        @JvmStatic
        fun fromLanguageTags(languageTags: List<String>?): List<PELocale> = languageTags.orEmpty().map { fromLanguageTag(it) }
    }
}

/*
 * Models the parsed XML login configuration: an optional banner and the feature and login-method
 * lists. Every text is kept per locale and chosen when shown. For example, asking for "en-GB" of a
 * text given only in "fr-FR" and "en-US" returns the "en-US" text, matched by base language.
 */
package com.brivitra.patientengagement.authentication.login.models

/**
 * An organization's login settings read from its XML configuration file. cacheString holds the
 * XML text it was read from, so the cache can parse it again.
 */
class LoginConfigurationFile(val cacheString: String?) {

    /** A text given in several languages. */
    class LocalizedString(private val byLocale: Map<String, String>) {
        /** The text for the language, else for its base language, else the first one given. */
        fun getString(language: String): String =
            byLocale[language] ?: byLocale.entries.firstOrNull { it.key.substringBefore('-') == language.substringBefore('-') }?.value
                ?: byLocale.values.firstOrNull() ?: ""
    }

    /** A feature or login method as written in the file. */
    class Feature(val uri: String, val name: LocalizedString?)

    class FeatureList(val features: List<Feature>)

    class InfoBanner(val shortText: LocalizedString?, val longText: LocalizedString?, val feature: Feature?, val isWarningBanner: Boolean)

    /**
     * Null when the file has no InfoBanner element; the reader always sets the two lists once the
     * root element is found.
     */
    var infoBanner: InfoBanner? = null
    var features: FeatureList? = null
    var loginMethods: FeatureList? = null
}

/*
 * Turns the XML text of a login configuration into a LoginConfigurationFile in one forward pass of
 * an XmlPullParser. getResponse keeps the current section as state. A Feature element goes to the
 * banner, the feature list or the method list according to the last InfoBanner, Features or
 * LoginMethods start tag seen. readLocalized and the inner Feature loop consume their elements'
 * children before the outer loop resumes, so those children are never seen twice. The raw text is
 * kept on the result so the cache can parse it again.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.util.Xml
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Reads an organization's XML login configuration file:
 * <LoginConfiguration> with <InfoBanner IsWarningBanner=".."> (<ShortText>, <LongText>, <Feature>),
 * <Features> and <LoginMethods>, each holding <Feature Uri=".."><Name>; texts are given as
 * <String Locale="en-US">..</String> per language.
 */
internal class ConfigurationFileProcessor : IWebResponseProcessor<LoginConfigurationFile> {

    /**
     * Ignores headers; only the body is read.
     */
    override fun processHeaders(headerFields: MutableMap<String, MutableList<String>>?) {
    }

    /**
     * A null body gives null, which loadConfigFile reports as a failure.
     */
    override fun processResponse(response: String?): LoginConfigurationFile? =
        response?.let { getResponse(ByteArrayInputStream(it.toByteArray()), null) }

    /**
     * Null when the text is not a login configuration file. The language is not needed to read it:
     * every language's text is kept.
     */
    fun getResponse(stream: InputStream, language: String?): LoginConfigurationFile? {
        // The stream is read fully as UTF-8 first, so the same text feeds the parser and is stored
        // as cacheString.
        val text = stream.readBytes().toString(Charsets.UTF_8)
        val parser = Xml.newPullParser()
        parser.setInput(text.reader())
        val file = LoginConfigurationFile(text)
        // Set by the last section start tag and cleared only when InfoBanner ends; a Feature read
        // while it is null is dropped.
        var section: String? = null
        var isWarning = false
        var shortText: LoginConfigurationFile.LocalizedString? = null
        var longText: LoginConfigurationFile.LocalizedString? = null
        var bannerFeature: LoginConfigurationFile.Feature? = null
        val features = mutableListOf<LoginConfigurationFile.Feature>()
        val methods = mutableListOf<LoginConfigurationFile.Feature>()
        var sawRoot = false
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Checked before the START_TAG filter because the banner is built at its end tag from
            // whatever texts and feature were gathered; a banner with no ShortText keeps null
            // there.
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "InfoBanner") {
                file.infoBanner = LoginConfigurationFile.InfoBanner(shortText, longText, bannerFeature, isWarning)
                section = null
            }
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "LoginConfiguration" -> sawRoot = true
                "InfoBanner" -> {
                    section = "InfoBanner"
                    // A missing attribute is null and null.toBoolean() is false; only "true", in
                    // any case, makes a warning banner.
                    isWarning = parser.getAttributeValue(null, "IsWarningBanner").toBoolean()
                }
                "Features", "LoginMethods" -> section = parser.name
                "ShortText" -> shortText = readLocalized(parser, "ShortText")
                "LongText" -> longText = readLocalized(parser, "LongText")
                "Feature" -> {
                    // A Feature without a Uri attribute is kept with an empty URI rather than
                    // skipped.
                    val uri = parser.getAttributeValue(null, "Uri") ?: ""
                    var name: LoginConfigurationFile.LocalizedString? = null
                    // Reads up to the first </Feature>, picking up its Name, so the outer loop
                    // resumes after the whole element.
                    while (!(parser.next() == XmlPullParser.END_TAG && parser.name == "Feature")) {
                        if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Name") name = readLocalized(parser, "Name")
                    }
                    val feature = LoginConfigurationFile.Feature(uri, name)
                    when (section) {
                        "InfoBanner" -> bannerFeature = feature
                        "Features" -> features += feature
                        "LoginMethods" -> methods += feature
                    }
                }
            }
        }
        // Text with no LoginConfiguration element anywhere is rejected, even if it held features.
        if (!sawRoot) return null
        // Both lists are always set on success, and are empty when the file had none.
        file.features = LoginConfigurationFile.FeatureList(features)
        file.loginMethods = LoginConfigurationFile.FeatureList(methods)
        return file
    }

    private fun readLocalized(parser: XmlPullParser, tag: String): LoginConfigurationFile.LocalizedString {
        // LinkedHashMap keeps the order written, which getString relies on when it falls back to
        // the first text given; a repeated Locale keeps the last text.
        val byLocale = LinkedHashMap<String, String>()
        while (!(parser.next() == XmlPullParser.END_TAG && parser.name == tag)) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "String") {
                val locale = parser.getAttributeValue(null, "Locale") ?: ""
                // nextText returns the element's text and moves past its </String>, so the loop
                // goes on with the next sibling.
                byLocale[locale] = parser.nextText()
            }
        }
        return LoginConfigurationFile.LocalizedString(byLocale)
    }
}

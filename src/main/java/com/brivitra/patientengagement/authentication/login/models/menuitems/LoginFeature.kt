/*
 * Models a login-screen link. Gson can fill it by JSON keys, or it can be built from a parsed
 * configuration feature in a chosen language. The URI's scheme picks the kind of app to open, and
 * the text after the scheme is the target.
 */
package com.brivitra.patientengagement.authentication.login.models.menuitems

import android.content.Context
import android.graphics.drawable.Drawable
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.google.gson.annotations.SerializedName

/**
 * A link on the login screen (call, text, mail, FAQ or a web page), from the JSON login settings
 * or from the XML configuration file.
 */
open class LoginFeature() {

    enum class AppUriType {
        Phone,
        SMS,
        Mail,
        FAQ,
        Web,
    }

    @SerializedName("Name")
    var name: String? = null

    @SerializedName("Uri")
    var uri: String = ""

    /**
     * Transient, so Gson neither reads nor writes it; code sets it, and getIcon returns whatever
     * is loaded.
     */
    @Transient
    var icon: LocalImageDataSource? = null

    /**
     * name is null when the feature had no Name element; the URI is copied as given.
     */
    constructor(feature: LoginConfigurationFile.Feature, language: String) : this() {
        name = feature.name?.getString(language)
        uri = feature.uri
    }

    /** The icon already loaded for this feature, if any. */
    fun getIcon(context: Context): Drawable? = icon?.get()

    /**
     * Matched on the text before the first colon, ignoring case: "SMSTO:555" gives SMS and
     * "geo:1,2" gives null. A URI with no colon is matched whole, so a plain "faq" gives FAQ.
     */
    val appUriType: AppUriType?
        get() = when (uri.substringBefore(':').lowercase()) {
            "tel" -> AppUriType.Phone
            "sms", "smsto" -> AppUriType.SMS
            "mailto" -> AppUriType.Mail
            "faq" -> AppUriType.FAQ
            "http", "https" -> AppUriType.Web
            else -> null
        }

    /** What the URI points at, e.g. the number of "tel:5550100" or the address of a mailto. */
    val nativeAppUriTarget: String?
        get() = if (uri.contains(':')) uri.substringAfter(':').substringBefore('?') else null
}

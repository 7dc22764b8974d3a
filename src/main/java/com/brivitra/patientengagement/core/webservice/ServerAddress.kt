/*
 * The context-free overload looks up the application context and returns the URL unchanged when
 * there is none; the other overload does the rewriting.
 */
package com.brivitra.patientengagement.core.webservice

import android.content.Context
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.util.applicationApi
import java.net.URI

/**
 * The app's server addresses are `.example` placeholders. This points each of them at the one
 * server setting, R.string.server_base_url: "https://phonebook-primary.example/mychart/orginfo.xml"
 * becomes "<server_base_url>mychart/orginfo.xml". Other addresses are returned unchanged.
 */
object ServerAddress {

    @JvmStatic
    fun resolve(url: String?): String? {
        val context = applicationApi?.applicationContext ?: return url
        return resolve(context, url)
    }

    @JvmStatic
    fun resolve(context: Context, url: String?): String? {
        if (url == null) return null
        // Unparseable URLs, relative ones without a host, and hosts outside .example all come back
        // unchanged.
        val uri = try { URI(url) } catch (e: Exception) { return url }
        if (uri.host?.endsWith(".example") != true) return url
        val base = context.getString(R.string.server_base_url).trimEnd('/')
        // The raw path and query keep their percent-encoding; the fragment, port and user info are
        // dropped.
        return base + (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}

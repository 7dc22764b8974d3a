package com.brivitra.patientengagement.core.webservice.processor

import android.os.Handler
import android.os.Looper

import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.annotation.TokenType

/**
 * This is an extension of IWebResponseProcessor that should be used for webservice calls to MyChart but not to third party servers. The difference
 * between this class and IWebResponseProcessor is that the processHeaders() method contains the logic to process the header fields in the response
 * that is specific to MyChart only.
 */
abstract class MyChartResponseProcessor<T> : IWebResponseProcessor<T> {

    companion object

    private var userContext: UserContext? = null

    constructor()

    constructor(userContext: UserContext?) : this() {
        this.userContext = userContext
    }

    /**
     * Extracts the token from the response and applies it to the active user.
     */
    final override fun processHeaders(headerFields: MutableMap<String, MutableList<String>>?) {
        val authenticator = extractAuthenticator(headerFields)
        if (!StringUtils.isNullOrEmpty(authenticator)) {
            userContext?.user?.let {
                // setToken runs on the main thread. The user is read again there, so a user
                // cleared in the meantime receives no token.
                Handler(Looper.getMainLooper()).post {
                    applyToken(authenticator!!)
                }
            }
        }
    }

    private fun applyToken(authenticator:String) {
        userContext?.user?.setToken(authenticator, TokenType.MyChart)
    }

    private fun extractAuthenticator(headerFields: MutableMap<String, MutableList<String>>?): String? {
        // The key is looked up as written, and only the first value is used. A missing key or an
        // empty list yields null.
        if (headerFields?.containsKey("X-Epic-Authenticator") == true) {
            val authenticator = headerFields["X-Epic-Authenticator"]
            if (authenticator?.isNotEmpty() == true)
                return authenticator[0]
        }
        return null
    }
}

/*
 * Sends one GET through WebService to a JDK HTTP server running in this process on a free loopback
 * port, and checks both directions of the exchange. On the way out it checks the debug headers the
 * request carries; on the way back, the JSON body and the authenticator token. The user and
 * organization are reflection proxies that answer false for Boolean methods and null otherwise.
 * The exception is that the user collects every token passed to setToken with one token type,
 * which shows the response processor handed the header's token to the session user.
 */
package com.brivitra.patientengagement.core.webservice

import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.serverdebug.ServerDebugProvider
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Proxy
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebServiceTest {
    /**
     * The type the JSON response is read into; text is filled from the body's field of the same
     * name.
     */
    class Greeting(val text: String?)

    /**
     * Port 0 lets the system choose a free port, read back later through server.address.port. A
     * backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stop() = server.stop(0)

    @Test
    fun requestCarriesDebugIdsAndResponseTokenReachesTheUser() {
        val seen = mutableMapOf<String, String?>()
        /**
         * Records the two debug request headers, then answers with a fixed JSON body and the
         * authenticator header.
         */
        server.createContext("/hello") { exchange ->
            seen["device"] = exchange.requestHeaders.getFirst("Epic-Debug-Device-ID")
            seen["debug"] = exchange.requestHeaders.getFirst("Epic-Debug-ID")
            // The JDK server sends it as "X-epic-authenticator".
            exchange.responseHeaders.add("X-Epic-Authenticator", "ticket-1")
            val body = """{"text":"hi"}""".toByteArray()
            // A positive length makes the server send exactly that many bytes, so it is taken from
            // the encoded byte array rather than the string.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        /**
         * The debug identity is set before execute so the request can build its debug headers from
         * it. Both expected header values below are derived from these arguments and the lambda's
         * result.
         */
        ServerDebugProvider.initializeWith("dev42", "App", "Android") { "Pixel" }
        val tokens = mutableListOf<String>()
        val user = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPEUser::class.java)) { _, method, args ->
            if (method.name == "setToken" && args[1] == TokenType.MyChart) tokens.add(args[0] as String)
            // Boolean methods must answer false, not null, because a proxy cannot unbox null into
            // a primitive return value.
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as IPEUser
        val organization = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPEOrganization::class.java)) { _, method, _ ->
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as IPEOrganization

        val result = WebService<Greeting>(true)
            .setUrl("http://127.0.0.1:${server.address.port}/hello")
            .setRequestProcessor(WebProcessorProvider.getProcessor(RequestFormat.Get))
            .setResponseProcessor(MyChartJsonResponseProcessor(Greeting::class.java, UserContext(organization, user, null)))
            .execute()
        /**
         * Runs anything the call posted to the main looper before the assertions read its effects.
         */
        ShadowLooper.idleMainLooper()

        assertEquals("hi", result.text)
        assertEquals("dev42", seen["device"])
        assertEquals("dev42---------------||App|Android|Pixel|dev42|", seen["debug"])
        assertEquals(listOf("ticket-1"), tokens)
    }
}

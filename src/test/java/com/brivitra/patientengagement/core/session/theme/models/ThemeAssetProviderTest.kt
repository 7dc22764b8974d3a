/*
 * Checks how ThemeAssetProvider turns a theme image key into a drawable. The first test serves an
 * SVG sprite library from a local HttpServer on a loopback port and asks for the menuHome symbol.
 * It pumps the main looper until the listener reports success or failure, then samples the bitmap.
 * The symbol's red rectangle covers the left half of its 10 by 10 viewBox, so the pixel at a
 * quarter of the width must be red and the pixel at three quarters transparent. Native graphics
 * mode makes the rasterized pixels real. The second test shows that settings with no theme name
 * fail the request with no server at all.
 */
package com.brivitra.patientengagement.core.session.theme.models

import android.app.Application
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IComponentAPI
import com.brivitra.patientengagement.core.images.ImageLoader
import com.sun.net.httpserver.HttpServer
import com.brivitra.patientengagement.core.utilities.GsonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.lang.reflect.Proxy
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class ThemeAssetProviderTest {

    @Test
    fun themeImageIsRasterizedFromTheServersLibrary() {
        val context = RuntimeEnvironment.getApplication()
        // The application component only has to hand out the context
        val application = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IApplicationComponentAPI::class.java)) { _, method, _ ->
            if (method.name == "getApplicationContext") context else null
        }
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Application, application as IComponentAPI)

        val svg = """<svg xmlns="http://www.w3.org/2000/svg">
            <symbol id="menuHome" viewBox="0 0 10 10"><rect x="0" y="0" width="5" height="10" fill="#ff0000"/></symbol>
        </svg>"""
        // Port 0 lets the system pick a free port, which is read back through server.address.port
        // when AssetsDirectory is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The context path is AssetsDirectory followed by ThemeName, a separator and library.svg,
        // so the request succeeds only when the provider inserts that separator itself.
        server.createContext("/org/en-US/images/library.svg") { exchange ->
            val body = svg.toByteArray()
            // Passing the exact body length sends the response with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The theme directory has no trailing separator
            val settings = GsonUtil.getGson().fromJson("""{"Assets": {"ThemeName": "en-US/images",
                "AssetsDirectory": "http://127.0.0.1:${server.address.port}/org/"}}""", ThemeSettings::class.java)
            val theme = ThemeAssetProvider(settings)
            var image: Drawable? = null
            var failed = false
            theme.getImageForKey("menuHome", object : ImageLoader.ILoadingListener {
                override fun onSuccess(drawable: Drawable) {
                    image = drawable
                }

                override fun onFailure() {
                    failed = true
                }
            })
            // Polls until either callback fires or 10 seconds pass, idling the main looper each
            // time so that main-thread work can run.
            val end = System.currentTimeMillis() + 10000
            while (image == null && !failed && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertFalse(failed)
            // The cast throws ClassCastException if the image is not a bitmap drawable.
            val bitmap = (image as BitmapDrawable).bitmap
            assertEquals(Color.RED, bitmap.getPixel(bitmap.width / 4, bitmap.height / 2))
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(bitmap.width * 3 / 4, bitmap.height / 2))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aThemeWithoutAThemeNameFailsTheImageRequest() {
        var failed = false
        ThemeAssetProvider(ThemeSettings()).getImageForKey("menuHome", object : ImageLoader.ILoadingListener {
            override fun onSuccess(drawable: Drawable) {}

            override fun onFailure() {
                failed = true
            }
        })
        // Checked right after the call, with no waiting, so the failure must be reported
        // synchronously.
        assertTrue(failed)
    }
}

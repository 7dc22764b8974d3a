/*
 * Runs the app on this machine and prints what it shows instead of asserting anything. The stub
 * server must be accepting connections before the launcher activity is built, and it is destroyed
 * in finally even if a step throws. Screen text is gathered from both classic views and Compose
 * semantics.
 */
package com.brivitra.patientengagement.start

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.net.Socket

/**
 * The app's start on this machine, not a test (surefire leaves it out; run it with
 * `mvn -B test -Dtest=AppStart`). Robolectric is the app's host here: this starts the stub server of
 * stubs/server on the port of the server setting (R.string.server_base_url), lets Robolectric create
 * the manifest's Application, launches the launcher Activity and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // For a URL without an explicit port, Uri reports -1, and that value is passed on to the
        // server and the socket check.
        val port = Uri.parse(app.getString(R.string.server_base_url)).port
        // inheritIO sends the server's output to this console.
        val server = ProcessBuilder("java", "stubs/server/StubServer.java", port.toString()).inheritIO().start()
        try {
            // Tries to connect up to 100 times, 100 ms apart, about 10 seconds in all. If the port
            // never answers, the launch goes ahead anyway.
            for (i in 0 until 100) {
                if (runCatching { Socket("localhost", port).close() }.isSuccess) break
                Thread.sleep(100)
            }
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // Takes the first launcher activity of this package; first() throws if the manifest
            // declares none.
            val name = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
            println("Application: ${app.javaClass.name}")
            println("Launcher: $name")
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(name) as Class<android.app.Activity>, launch).setup().get()
            // Twenty rounds of idling and sleeping, about 2 seconds, let network callbacks and
            // posted UI updates settle before the screen is read.
            for (i in 0 until 20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            println("Title: ${activity.title}")
            println("Screen shows:")
            // Duplicates are dropped, keeping the order of first appearance.
            texts(activity.window.decorView).distinct().forEach { println("  $it") }
        } finally {
            server.destroy()
        }
    }

    private fun texts(view: View): List<String> {
        val out = mutableListOf<String>()
        // Compose host views expose a semantics tree. The unmerged tree reports each text node on
        // its own.
        if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode, out)
        // Only shown, non-blank TextViews count.
        if (view is TextView && view.isShown && view.text.isNotBlank()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) out += texts(view.getChildAt(i))
        return out
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        // Field contents are bracketed to set them apart from labels.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.children.forEach { collect(it, out) }
    }
}

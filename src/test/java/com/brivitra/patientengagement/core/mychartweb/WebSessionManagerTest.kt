/*
 * Checks that a web-session event queued after a listener was added runs and reports to that
 * listener exactly once. standIn builds a java.lang.reflect.Proxy for an interface that answers by
 * method name. For a method it has no answer for, it gives false when the method returns a
 * primitive boolean and null otherwise, so a null is never unboxed into a boolean. The test resets
 * the manager singleton first, so listeners and queued events from earlier tests are gone.
 */
package com.brivitra.patientengagement.core.mychartweb

import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.session.UserContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebSessionManagerTest {
    private inline fun <reified T> standIn(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answer(method.name) ?: if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as T

    private val organization = standIn<IPEOrganization> {
        when (it) {
            "getIdentifier" -> "org"
            "isFeatureAvailable" -> true // the direct URL feature
            else -> null
        }
    }

    /**
     * Each call builds a new user proxy, so userContext("A") in the final check is a different
     * object from the one that was synchronized.
     */
    private fun userContext(id: String) = UserContext(organization, standIn<IPEUser> { if (it == "getIdentifier") id else null }, null)

    @Test
    fun runsAQueuedEventAndTellsItsListenerOnce() {
        WebSessionManager.resetInstance()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val calls = mutableListOf<Boolean>()
        val done = CountDownLatch(1)
        WebSessionManager.addListenerIfQueueEmpty(true, object : IWebSessionEventListener {
            override fun onWebSessionEventsComplete(success: Boolean) {
                calls.add(success)
                done.countDown()
            }
        })
        // Lets the listener be registered before the events are queued.
        Thread.sleep(500)

        WebSessionManager.synchronizeSessionContext(context, userContext("A"), null, null)

        assertTrue(done.await(5, TimeUnit.SECONDS))
        // Waits a little more after the latch, so that a second, unwanted callback would show up
        // in calls before they are checked.
        Thread.sleep(200)
        assertEquals(listOf(true), calls)
        assertTrue(WebSessionManager.currentUserContext!!.isSameUser(userContext("A")))
    }
}

/*
 * Drives LoginHelper's username and password login from start to finish and checks the login-event
 * broadcasts it sends. Each test starts a login and then pumps the Robolectric main looper in a
 * polling loop. Meanwhile the receiver collects every event Intent into events, until a result
 * other than START_LOGIN arrives or a 20 second deadline passes. setUp must run before any login:
 * it clears the selected server, registers the application and onboarding component APIs that the
 * login chain looks up, and subscribes the receiver. tearDown unregisters the receiver and clears
 * the organization, so the next test starts from nothing. One server process is shared by every
 * test in the class and is closed once after all of them.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.OnboardingComponentAPI
import com.brivitra.patientengagement.stubserver.StubServerProcess
import com.brivitra.patientengagement.stubserver.standIn
import com.brivitra.patientengagement.stubserver.standInHost
import epic.mychart.android.library.prelogin.WebServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Logs in through LoginHelper as the login screen does, against the stub server of stubs/server.
 * The hosting application is played by a proxy that answers what the login chain asks of it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginHelperTest {
    /**
     * One server process serves every test, so the only per-test state is in the ContextProvider
     * and WebServer singletons, which setUp and tearDown reset.
     */
    companion object {
        private lateinit var server: StubServerProcess

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServerProcess()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.close()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The host's isAppExpired answer reads this on each call, so a test can set it after setUp and
     * before it logs in.
     */
    private var appExpired = false
    /**
     * Holds every broadcast the receiver gets, in arrival order; logIn clears it so that events
     * from an earlier login are not taken as the result of the current one.
     */
    private val events = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent) {
            events += intent
        }
    }

    /**
     * The answer lambda gives LAKE for getIdentifier and null for every other method name.
     */
    private val organization: IPEOrganization = standIn(IPEOrganization::class.java) { name, _ ->
        if (name == "getIdentifier") "LAKE" else null
    }

    /**
     * Builds a phonebook entry whose URL is the server's address for orgId, so the login goes to
     * the local server as that organization.
     */
    private fun entry(orgId: String): IPEPhonebookEntry = standIn(IPEPhonebookEntry::class.java) { name, _ ->
        when (name) {
            "getOrgId" -> orgId
            "getUrl" -> server.orgUrl(orgId)
            else -> null
        }
    }

    @Before
    fun setUp() {
        // The organization another test logged in to stays selected in this process.
        WebServer.currentServer = null
        // getUserContext looks up the first user of the current organization context, so it yields
        // null until onInitialLoginCompleted has stored the authenticated user's data through
        // updateContexts; that answer reads args[1] as the AuthenticateResponse.
        val host = standInHost(context) { name, args ->
            when (name) {
                "isAppExpired" -> appExpired
                "getUserContext" -> ContextProvider.getInstance().organizationContext?.users?.firstOrNull()
                    ?.let { ContextProvider.getInstance().getUserContext(organization, it) }
                "onInitialLoginCompleted" -> ContextProvider.getInstance()
                    .updateContexts(organization, (args[1] as AuthenticateResponse).userData, emptyList())
                else -> null
            }
        }
        // LoginHelper reaches the host and onboarding through these registrations, so they must be
        // in place before performUsernamePasswordLogin is called.
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Application, host)
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Onboarding, OnboardingComponentAPI())
        // The action must match the one the login chain broadcasts on; otherwise events stays
        // empty and every logIn throws at its deadline.
        BroadcastManager.registerReceiver(context, receiver,
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_LOGIN_EVENT")
    }

    @After
    fun tearDown() {
        BroadcastManager.unregisterReceiver(context, receiver)
        // Clears the organization that a successful login stored, so getUserContext in the next
        // test starts with no users.
        ContextProvider.getInstance().setOrganization(null)
    }

    /**
     * Starts a login and returns the newest event as soon as it is anything other than
     * START_LOGIN. For example, events [START_LOGIN] keeps it polling, while [START_LOGIN,
     * LOGIN_ERROR] returns the LOGIN_ERROR event. If 20 seconds pass without a result, it throws
     * an AssertionError that lists the event codes it saw.
     */
    private fun logIn(orgId: String, username: String, password: String): Intent {
        events.clear()
        LoginHelper.performUsernamePasswordLogin(OrganizationLogin(entry(orgId), false), username, password, false)
        val deadline = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper delivers queued broadcasts and main-thread callbacks, and the
            // 20 ms sleep gives background network work time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            events.lastOrNull()?.takeIf { LoginHelper.getEventCode(it) != LoginHelper.LoginEventCode.START_LOGIN }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no login result; events: " + events.map { LoginHelper.getEventCode(it) })
    }

    @Test
    fun loginSucceedsAndSavesTheOrganization() {
        val event = logIn("LAKE", "bob", "Harbor#42")
        assertEquals(LoginHelper.LoginEventCode.LOGIN_SUCCESS, LoginHelper.getEventCode(event))
        assertEquals("LAKE", LoginHelper.getLastLoginOrg(context))
    }

    @Test
    fun wrongPasswordIsRefused() {
        // This password differs from the accepted one only in the case of its first letter, so the
        // server refuses it and the helper must clear its in-progress flag.
        val event = logIn("LAKE", "bob", "harbor#42")
        assertEquals(LoginHelper.LoginEventCode.LOGIN_ERROR, LoginHelper.getEventCode(event))
        assertEquals(LoginResultCode.LOGIN_FAILED, LoginHelper.getResultCode(event))
        assertTrue(!LoginHelper.alreadyLoggingIn)
    }

    @Test
    fun expiredAppIsRefusedBeforeAnyRequest() {
        // Set before the login, so the host already reports an expired app on the first check.
        appExpired = true
        val event = logIn("LAKE", "bob", "Harbor#42")
        assertEquals(LoginResultCode.EXPIRED_TEST_LIBRARY, LoginHelper.getResultCode(event))
        // No START_LOGIN was broadcast, which shows the refusal came before the chain began.
        assertTrue(events.none { LoginHelper.getEventCode(it) == LoginHelper.LoginEventCode.START_LOGIN })
    }

    @Test
    fun aSecondLoginWhileOneRunsIsRefusedAndTheFirstGoesOn() {
        // The first login is left running without any polling. The second login, made through
        // logIn, is refused at once with GENERIC_ERROR while alreadyLoggingIn is still true.
        LoginHelper.performUsernamePasswordLogin(OrganizationLogin(entry("LAKE"), false), "bob", "Harbor#42", false)
        assertEquals(LoginResultCode.GENERIC_ERROR, LoginHelper.getResultCode(logIn("LAKE", "bob", "Harbor#42")))
        assertTrue(LoginHelper.alreadyLoggingIn)
        // Pumps the looper until the first login broadcasts LOGIN_SUCCESS, then checks that its
        // end cleared the flag.
        val deadline = System.currentTimeMillis() + 20000
        while (events.none { LoginHelper.getEventCode(it) == LoginHelper.LoginEventCode.LOGIN_SUCCESS } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertFalse(LoginHelper.alreadyLoggingIn)
    }

    @Test
    fun acceptedTermsResumeTheChainAndDeclinedTermsEndIt() {
        // The declined case runs first. Each pass clears events and starts a fresh login for
        // NORTH, whose chain must reach the terms screen.
        for (accepted in listOf(false, true)) {
            events.clear()
            LoginHelper.performUsernamePasswordLogin(OrganizationLogin(entry("NORTH"), false), "alice", "Spring-2026", false)
            // The chain stops at the terms screen; the screen's answer is its completion broadcast.
            val deadline = System.currentTimeMillis() + 20000
            var started: Intent? = null
            // Polls the shadow application for the next started activity, which must be the terms
            // view.
            while (started == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                started = shadowOf(context as Application).nextStartedActivity
                Thread.sleep(20)
            }
            assertEquals("com.brivitra.patientengagement.onboarding.views.OrgTermsConditionsView", started?.component?.className)
            // Sends the completion broadcast that the terms screen would send, carrying accepted
            // in its extra, so the login chain either goes on or ends.
            BroadcastManager.sendBroadcast(context, Intent(
                "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TERMS_AND_CONDITIONS_COMPLETE",
            ).putExtra("IAuthenticationComponentAPI#EXTRA_TERMS_AND_CONDITIONS_ACCEPTED", accepted))
            val end = System.currentTimeMillis() + 20000
            while (System.currentTimeMillis() < end && events.none { LoginHelper.getEventCode(it) != LoginHelper.LoginEventCode.START_LOGIN }) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // Picks the last non-START_LOGIN event; last throws NoSuchElementException if the wait
            // timed out without one.
            val result = events.last { LoginHelper.getEventCode(it) != LoginHelper.LoginEventCode.START_LOGIN }
            if (accepted) {
                assertEquals(LoginHelper.LoginEventCode.LOGIN_SUCCESS, LoginHelper.getEventCode(result))
            } else {
                assertEquals(LoginResultCode.TERMS_NOT_ACCEPTED, LoginHelper.getResultCode(result))
            }
        }
    }
}

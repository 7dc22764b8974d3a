/*
 * Drives the home page end to end under Robolectric, logging in against one stub server process
 * that the whole class shares. The organization, its theme, its phonebook entry and the host are
 * standIn proxies. They read the mutable orgId and user fields, so one test can switch
 * organization and pick up the logged-in user without rebuilding them. Login success is detected
 * from broadcasts the receiver collects, while the host's callbacks store the authenticated user
 * and push it, then its patients, into ContextProvider. Only after that is HomePageActivity built.
 * waitFor polls the main looper until a view condition holds, because server answers arrive on
 * other threads.
 */
package com.brivitra.patientengagement.homepage

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.homepage.header.CollapsiblePersonImageView
import com.brivitra.patientengagement.homepage.header.HeaderView
import com.brivitra.patientengagement.homepage.header.SearchBarListener
import com.brivitra.patientengagement.homepage.itemfeed.FeedView
import com.brivitra.patientengagement.onboarding.OnboardingComponentAPI
import com.brivitra.patientengagement.stubserver.StubServerProcess
import com.brivitra.patientengagement.stubserver.standIn
import com.brivitra.patientengagement.stubserver.standInHost
import epic.mychart.android.library.prelogin.WebServer
import org.junit.AfterClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Logs in against the stub server of stubs/server (the hosting application played by a proxy, as
 * in LoginHelperTest) and opens the home page in its activity.
 */
@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    companion object {
        /**
         * Started once in startServer and closed once in stopServer, so every test talks to the
         * same process.
         */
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
     * logIn sets this field. The organization and entry proxies read it on every call, so the
     * chosen organization reaches them without rebuilding them.
     */
    private var orgId = "NORTH"
    /**
     * Null until the host's onInitialLoginCompleted callback stores the login's user. While it is
     * null, the host answers getUserContext with null.
     */
    private var user: IPEUser? = null
    /**
     * Each test instance starts with an empty list. The list collects every login event intent,
     * and logIn scans it for success.
     */
    private val events = mutableListOf<Intent>()
    private val receiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent) {
            events += intent
        }
    }

    /**
     * Only the branded color is answered; every other theme method falls back to standIn's
     * defaults.
     */
    private val theme: IPETheme = standIn(IPETheme::class.java) { name, _ -> if (name == "getBrandedColor") 0xFF1F5F8B.toInt() else null }

    // Only the first organization has the search feature.
    private val organization: IPEOrganization = standIn(IPEOrganization::class.java) { name, _ ->
        when (name) {
            "getIdentifier" -> orgId
            "getMyChartBrandName" -> "Clinic"
            "getTheme" -> theme
            "isFeatureAvailable" -> orgId == "NORTH"
            else -> null
        }
    }

    /**
     * A fresh phonebook entry per login, pointing at the stub server's address for whichever orgId
     * is current.
     */
    private fun entry(): IPEPhonebookEntry = standIn(IPEPhonebookEntry::class.java) { name, _ ->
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
        // Three host callbacks are overridden. onInitialLoginCompleted takes the user from the
        // response passed as its second argument and updates the contexts with no patients yet.
        // onPatientsLoaded then adds the patient list, and every other call goes to standInHost's
        // defaults.
        val host = standInHost(context) { name, args ->
            when (name) {
                "getUserContext" -> user?.let { ContextProvider.getInstance().getUserContext(organization, it) }
                "onInitialLoginCompleted" -> {
                    user = (args[1] as AuthenticateResponse).userData
                    ContextProvider.getInstance().updateContexts(organization, user, emptyList())
                }
                @Suppress("UNCHECKED_CAST")
                "onPatientsLoaded" -> ContextProvider.getInstance().updatePatients(organization, user, args[0] as List<MyChartPatient>)
                else -> null
            }
        }
        // The login chain and the home page find these APIs through ComponentAPIProvider, so they
        // are registered before any login or activity starts.
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Application, host)
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Onboarding, OnboardingComponentAPI())
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HomePage, HomePageComponentAPI())
        // Only login events are received, so logIn can look for LOGIN_SUCCESS among them.
        BroadcastManager.registerReceiver(context, receiver,
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_LOGIN_EVENT")
    }

    @After
    fun tearDown() {
        // Unregistering stops this test's receiver from collecting the next test's events.
        // Clearing the organization keeps a selection from carrying over, as the server reset in
        // setUp does.
        BroadcastManager.unregisterReceiver(context, receiver)
        ContextProvider.getInstance().setOrganization(null)
    }

    /**
     * Polls for up to 20 seconds, draining the main looper before each check so that callbacks
     * posted from network threads run. It sleeps 20 ms between checks to let those threads
     * progress. On timeout it throws an AssertionError naming what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Logs in; terms shown by the chain are accepted. */
    private fun logIn(org: String, username: String, password: String) {
        orgId = org
        LoginHelper.performUsernamePasswordLogin(OrganizationLogin(entry(), false), username, password, false)
        waitFor("login") {
            // nextStartedActivity removes the recorded start, so each started activity is seen
            // once. When it is the terms screen, the acceptance broadcast is sent instead of
            // running that activity, and the chain continues.
            val started = shadowOf(context as android.app.Application).nextStartedActivity
            if (started?.component?.className?.endsWith("OrgTermsConditionsView") == true) {
                BroadcastManager.sendBroadcast(context, Intent(
                    "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TERMS_AND_CONDITIONS_COMPLETE",
                ).putExtra("IAuthenticationComponentAPI#EXTRA_TERMS_AND_CONDITIONS_ACCEPTED", true))
            }
            // Done as soon as any collected event carries the success code; events with other
            // codes are ignored.
            events.any { LoginHelper.getEventCode(it) == LoginHelper.LoginEventCode.LOGIN_SUCCESS }
        }
    }

    /**
     * Depth-first, in child order. Buttons and edit fields are TextViews too, so their texts
     * count.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun HomePageActivity.quickLinks() = texts(requireViewById(R.id.wp_quicklinks))

    private fun HomePageActivity.welcome() = requireViewById<TextView>(R.id.wp_header_proxy_welcome_message).text.toString()

    /**
     * Counts items through the feed recycler's adapter, which must already be set.
     */
    private fun HomePageActivity.feedCount() = requireViewById<FeedView>(R.id.wp_feed).recyclerView.adapter!!.itemCount

    /**
     * setup() takes the activity through create, start, resume and becoming visible.
     */
    private fun openHomePage(): HomePageActivity = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()

    /** Logs alice in and chooses her own record on the proxy splash screen. */
    private fun openAlicesHomePage(): HomePageActivity {
        logIn("NORTH", "alice", "Spring-2026")
        val activity = openHomePage()
        // The splash is ready once the proxy's name appears anywhere under the root view, meaning
        // the person choices have loaded.
        waitFor("proxy splash") { activity.findViewById<View?>(R.id.wp_header)?.let { texts(it.rootView).contains("Sam") } == true }
        val splash = activity.requireViewById<ViewGroup>(R.id.wp_hmp_activity_container)
        findButton(splash, "Alice").performClick()
        // Returns only once the user's full menu, which includes App Preferences, and both feed
        // items are present.
        waitFor("menus and feed") { activity.quickLinks().contains("App Preferences") && activity.feedCount() == 2 }
        return activity
    }

    /**
     * Returns the first clickable ViewGroup, in depth-first order, whose texts are exactly the one
     * label. A group holding extra text, such as a name with a subtitle, does not match, and the
     * search continues into its children.
     */
    private fun findButton(root: View, text: String): View {
        fun find(v: View): View? = when {
            v is ViewGroup && v !is TextView && texts(v) == listOf(text) && v.isClickable -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(root) ?: throw AssertionError("no button $text in ${texts(root)}")
    }

    @Test
    fun homePageShowsTheUserAndTheUsersMenuAndFeed() {
        val activity = openAlicesHomePage()
        assertEquals("Welcome, Alice!", activity.welcome())
        // The quick links are compared in their displayed order.
        assertEquals(listOf("Track My Health", "Visit Checklist", "Continuing Care", "Health Links", "App Preferences", "Menu", "Switch person"), activity.quickLinks())
        assertEquals(2, activity.feedCount())
    }

    @Test
    fun switchingToAProxyShowsTheProxysNameAvatarMenuAndFeed() {
        val activity = openAlicesHomePage()
        // Opens the proxy selection overlay. The choice is clicked only once the overlay is
        // showing and its animation has finished.
        activity.requireViewById<View>(R.id.wp_proxy_switcher).performClick()
        val header = activity.requireViewById<HeaderView>(R.id.wp_header)
        waitFor("proxy selection") { header.isProxySelectionShowing && !header.overlayWindow.isAnimating }
        findButton(header.overlayWindow, "Sam").performClick()
        // The proxy's menu has four links, and the overlay closes once the choice is made.
        waitFor("Sam's menu") { activity.quickLinks().size == 4 && !header.isProxySelectionShowing }
        // The avatar updates apart from the menu, so it is awaited separately by the person's
        // identifier.
        waitFor("Sam's avatar") { (header.patientImage as CollapsiblePersonImageView).person?.identifier == "P200" }
        assertEquals("Viewing Sam's record", activity.welcome())
        assertEquals(listOf("Track My Health", "Health Links", "Menu", "Switch person"), activity.quickLinks())
        waitFor("Sam's feed") { activity.feedCount() == 1 }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun searchSendsTheQueryToTheSearchPage() {
        val activity = openAlicesHomePage()
        val header = activity.requireViewById<HeaderView>(R.id.wp_header)
        val field = header.searchBar.searchInput!!
        field.setText("flu")
        // Only the key-down is sent here; it alone starts the search.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The home page is the activity's first fragment, and the search page opens as one of its
        // child fragments.
        val home = activity.supportFragmentManager.fragments.first()
        waitFor("search page fragment") { home.childFragmentManager.fragments.any { it is MyChartWebViewFragment } }
        val fragment = home.childFragmentManager.fragments.filterIsInstance<MyChartWebViewFragment>().first()
        waitFor("search page") { fragment.currentUrl?.toString()?.contains("/web/search?view=search-as-you-type") == true }
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand.
        // The query is sent as JavaScript only after it.
        fragment.onPageFinished(fragment.currentUrl.toString())
        waitFor("query sent") { shadowOf(fragment.webView).lastEvaluatedJavascript == "window.EpicPx.MobileIntegration.runMobileSearch('flu');" }
        // The open search's menu button shows the arrow at its own size.
        assertEquals(ContextCompat.getDrawable(activity, R.drawable.arrowrightsmall)!!.intrinsicWidth, header.searchBar.menuButton!!.icon!!.intrinsicWidth)
        // One press of Enter (its key down and key up) searches once.
        var searches = 0
        // The listener is replaced with a counter, so later Enter presses are only counted and
        // reach no page. Returning null leaves every other listener method to standIn's defaults.
        header.searchBar.setSearchBarListener(standIn(SearchBarListener::class.java) { name, _ -> if (name == "runSearch") searches++; null })
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        // A key-down followed by a key-up must call runSearch exactly once.
        assertEquals(1, searches)
    }

    @Test
    fun aHomePageWhoseUserIsGoneCanStillBeRecreated() {
        logIn("LAKE", "bob", "Harbor#42")
        val controller = Robolectric.buildActivity(HomePageActivity::class.java).setup()
        // Logged out meanwhile: the page made again has no person, and is made again once more.
        user = null
        // Each recreate destroys and rebuilds the activity. The test passes if neither rebuild
        // throws while no user is set.
        controller.recreate().recreate()
    }

    @Test
    fun aUserWithoutProxiesHasNoSwitcher() {
        // LAKE lacks the search feature, and this user has no one else's record to switch to.
        logIn("LAKE", "bob", "Harbor#42")
        val activity = openHomePage()
        waitFor("home page") { activity.quickLinks().contains("Health Links") }
        assertEquals("Welcome, Bob!", activity.welcome())
        assertFalse(activity.quickLinks().contains("Switch person"))
        // No text anywhere under the root offers a choice of whose record to view.
        assertTrue(activity.findViewById<View?>(R.id.wp_header)!!.rootView.let { texts(it) }.none { it.contains("Whose record") })
    }
}

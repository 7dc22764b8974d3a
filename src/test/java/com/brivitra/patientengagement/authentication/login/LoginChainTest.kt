/*
 * Drives the app's real login screens under Robolectric against a local HTTP server started for
 * each test. The tests run from organization selection through terms, secondary login setup,
 * two-factor and password change to the home page, and back out. Each next screen is taken from
 * the intent the previous one started and built by hand, and controls are found through Compose
 * semantics or the view tree, often by position or visible text. waitFor idles the main looper and
 * polls so that background requests to the server can finish. Every test relies on the custom
 * server set in startServer and on the current user being cleared afterwards.
 */
package com.brivitra.patientengagement.authentication.login

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.authentication.login.fragments.LoginActivity
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorAuthenticationActivity
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.util.applicationApi
import com.brivitra.patientengagement.core.component.util.myChartRefComponentApi
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.onboarding.views.OrgTermsConditionsView
import com.brivitra.patientengagement.onboarding.views.SecondaryLoginSetupView
import com.brivitra.patientengagement.homepage.HomePageActivity
import com.brivitra.patientengagement.homepage.header.HeaderView
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.onboarding.PreLoginActivity
import com.brivitra.patientengagement.stubserver.StubServerProcess
import com.brivitra.patientengagement.stubserver.standIn
import epic.mychart.android.library.accountsettings.AccountSettingsActivity
import epic.mychart.android.library.accountsettings.PasswordChangeActivity
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.healthlinks.HealthLinksActivity
import epic.mychart.android.library.preferences.MyChartPreferencesActivity
import epic.mychart.android.library.passcode.PasscodeSettingActivity
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity
import epic.mychart.android.library.utilities.StandInAndroidKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL
import java.security.Security

/**
 * The login chain from organization selection to the home page, in the app's own Application,
 * against the stub server (stubs/server, on a loopback port).
 */
@RunWith(RobolectricTestRunner::class)
class LoginChainTest {
    /**
     * Robolectric records on this application's shadow the activities that are started, and open,
     * waitForHomePage and the assertions take them from there in order.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServerProcess

    @Before
    fun startServer() {
        server = StubServerProcess()
        // Points organization selection at the server's orginfo.xml on the port it bound. Other
        // URLs in the tests are made by removing "orginfo.xml" from this value, so it must end
        // with that name.
        MyChartManager.getMyChartManager().customServerUrlValue = "http://127.0.0.1:${server.port}/orginfo.xml"
        MyChartManager.getMyChartManager().setCustomServerEnabled(app, true)
    }

    @After
    fun stopServer() {
        server.close()
        // A test that ends on the home page leaves no logged-in user to the tests after it.
        WPUser.setCurrentUser(null)
    }

    /**
     * Polls for up to 20 seconds of wall time. Each round runs pending main-looper tasks, calls
     * get, treats null and any thrown exception alike as not ready, then sleeps 50 ms. Throwing
     * inside get is therefore a way to keep waiting, and open uses it to skip intents for other
     * screens.
     */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            runCatching(get).getOrNull()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Collects semantics nodes across the whole view tree. Each Compose host adds its unmerged
     * tree, walked depth first, and ordinary view groups are searched recursively, so screens that
     * mix views and Compose are covered. In the unmerged tree a button's label can sit on a child
     * node, which is why click also looks at children.
     */
    private fun nodes(view: View): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach { walk(it) } }
        if (view is ViewRootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) out += nodes(view.getChildAt(i))
        return out
    }

    /**
     * Lists a view and all its descendants in pre-order, root first.
     */
    private fun views(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Returns the fields in layout child order, which logIn relies on when it takes the first
     * field as the username and the second as the password.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Gives one entry for every text part of every node on the screen, so a node with two text
     * parts yields two entries.
     */
    private fun texts(a: Activity) = nodes(a.window.decorView).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the clickable node holding [text] (its own or a child's). */
    private fun click(a: Activity, text: String) {
        // Looks only one level down: a clickable node matches when its own text or a direct
        // child's text equals text, and deeper text is not seen.
        val node = waitFor("\"$text\" in ${a.javaClass.simpleName}: ${texts(a)}") {
            nodes(a.window.decorView).firstOrNull { n ->
                n.config.getOrNull(SemanticsActions.OnClick) != null &&
                    (listOf(n) + n.children).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            }
        }
        // Invokes the semantics click action directly, without touch dispatch. The looper is then
        // idled so that the click's effects, such as started intents, happen before the next step.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Takes started intents until one targets type. An intent for another class throws inside
     * waitFor and is dropped, so earlier unrelated starts are consumed and cannot block. setup
     * then carries the activity to resumed with that intent, so its extras arrive.
     */
    private fun <A : Activity> open(type: Class<A>): A {
        val intent = waitFor("start of ${type.simpleName}") {
            shadowOf(app).nextStartedActivity?.also { if (it.component?.className != type.name) throw AssertionError(it.component?.className) }
        }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Chooses the organization in organization selection; its login screen opens. */
    private fun openLogin(org: String): LoginActivity {
        // Organization selection is built directly because nothing in the test starts it.
        val orgs = Robolectric.buildActivity(OrgSelectionActivity::class.java).setup().get()
        // Reaches the list by position: it is the second child of the content view's first child.
        // A layout change there breaks this lookup.
        val list = (orgs.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as ListView
        // Waits for the server's phonebook to fill the adapter and takes the row whose item equals
        // the organization's display name.
        val index = waitFor("the phonebook") { (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it) == org } }
        // A null view is enough, because performItemClick passes only the position and id to the
        // listener.
        list.performItemClick(null, index, index.toLong())
        return open(LoginActivity::class.java)
    }

    /** Chooses the organization in organization selection and logs in on its login screen. */
    private fun logIn(org: String, username: String, password: String) {
        val login = openLogin(org)
        // A first login shows exactly two fields; once a passcode is saved the same screen shows
        // three.
        val fields = waitFor("the login fields") { editTexts(login.window.decorView).takeIf { it.size == 2 } }
        fields[0].setText(username)
        fields[1].setText(password)
        click(login, login.getString(com.brivitra.patientengagement.authentication.R.string.wp_login_button))
    }

    /** Waits for the home page and the screens [over] it (the screen started last is given first). */
    private fun waitForHomePage(vararg over: String) {
        // Records every started activity's class name until the latest one is the home page. The
        // whole list must then equal over followed by the home page, so an extra or missing screen
        // fails the test. For example, with over holding ComponentActivity the starts must be
        // exactly ComponentActivity, then HomePageActivity.
        val started = mutableListOf<String?>()
        waitFor("the home page after $started") {
            shadowOf(app).nextStartedActivity?.let { started += it.component?.className }
            started.lastOrNull()?.takeIf { it == "com.brivitra.patientengagement.homepage.HomePageActivity" }
        }
        assertEquals(listOf(*over, "com.brivitra.patientengagement.homepage.HomePageActivity"), started)
    }

    @Test
    fun aliceLogsInThroughTermsAndPasscodeSetupToTheHomePage() {
        logInAlice()
        // The last-login organization is kept by its id, not by the display name chosen in the
        // list.
        assertEquals("NORTH", LoginHelper.getLastLoginOrg(app))
    }

    /** Logs alice in through the terms and the passcode setup to the home page (and the screens [over] it); [loggedIn] runs once her password is taken. */
    private fun logInAlice(vararg over: String, loggedIn: () -> Any? = {}) {
        // A device without biometrics: the secondary login step offers the passcode.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // loggedIn runs right after the password is submitted and before the terms screen is
        // awaited, so a caller can act while the login's background work goes on.
        logIn("North Valley Clinic", "alice", "Spring-2026")
        loggedIn()

        val terms = open(OrgTermsConditionsView::class.java)
        // The terms must show the organization's own text before they are accepted.
        waitFor("the terms text") { texts(terms).firstOrNull { it.startsWith("By using North Valley Health online") } }
        click(terms, terms.getString(com.brivitra.patientengagement.onboarding.R.string.wp_onboarding_terms_accept))

        val setup = open(SecondaryLoginSetupView::class.java)
        click(setup, setup.getString(com.brivitra.patientengagement.onboarding.R.string.wp_onboarding_secondary_passcode_positive_button))
        // The passcode screen is started for a result by the setup screen, so its intent is read
        // from the setup activity's shadow and not from the application's.
        val passcode = waitFor("the passcode screen") { shadowOf(setup).nextStartedActivityForResult }
        val passcodeScreen = Robolectric.buildActivity(PasscodeSettingActivity::class.java, passcode.intent).setup().get()
        // The form is read by position: the first child is the passcode field and the second is
        // the button that submits it.
        val form = passcodeScreen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText("2468")
        form.getChildAt(1).performClick()
        // RESULT_OK is set only once the registration step named in the message has completed.
        waitFor("the device registered for the passcode") { shadowOf(passcodeScreen).resultCode.takeIf { it == Activity.RESULT_OK } }
        // The activities here are built separately, so the result is handed back to the setup
        // screen by hand. Without this step the chain would stay on the setup step.
        shadowOf(setup).receiveResult(passcode.intent, Activity.RESULT_OK, null)

        // This build is not a self-submitted app, so the chain passes the push notification step by.
        waitForHomePage(*over)
    }

    @Test
    fun forgotPasswordOpensTheOrganizationsRecoveryPage() {
        val login = openLogin("North Valley Clinic")
        click(login, login.getString(com.brivitra.patientengagement.authentication.R.string.wp_login_forgot_password))
        val page = open(AccountManagementWebViewActivity::class.java)
        val webView = page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The server's root with a trailing slash; the recovery URL adds the organization id and a
        // fixed path to it.
        val base = MyChartManager.getMyChartManager().customServerUrlValue.removeSuffix("orginfo.xml")
        // Checks the exact URL the web view was asked to load, since Robolectric renders nothing.
        assertEquals(base + "orgs/NORTH/account/recoverpassword", shadowOf(webView).lastLoadedUrl)
    }

    /** The background WebView of the web session, once it is given [url]. */
    private fun sessionWebView(url: String): WebView? {
        // The singleton and its backgroundWebView are reached through reflection. A renamed field
        // only makes waitFor time out, because the exception is treated as not ready.
        val manager = WebSessionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)
        val view = manager.javaClass.getDeclaredField("backgroundWebView").apply { isAccessible = true }.get(manager) as WebView?
        return view?.takeIf { shadowOf(it).lastLoadedUrl == url }
    }

    @Test
    fun aliceHasABackgroundWebSessionUntilSheLogsOut() {
        // Robolectric loads no page: an earlier test's session page never finishes and keeps its queue busy.
        WebSessionManager.resetInstance()
        // The organization's web root: the session loads home under it at login and logout under
        // it at log-out.
        val web = MyChartManager.getMyChartManager().customServerUrlValue.removeSuffix("orginfo.xml") + "orgs/NORTH/web/"
        logInAlice {
            // The page must finish within the web session's page timeout (3 s of the test clock).
            val home = waitFor("the web session's home page") { sessionWebView(web + "home") }
            // Robolectric never finishes a load, so the test reports the finish to the client
            // itself, and this lets the session count as established.
            home.webViewClient.onPageFinished(home, web + "home")
            // Waits until the session's user context is the same user as the logged-in one.
            waitFor("alice's web session") { WebSessionManager.currentUserContext?.takeIf { it.isSameUser(WPUser.userContext) } }
        }
        assertTrue(WebSessionManager.currentUserContext!!.isSameUser(WPUser.userContext))

        applicationApi!!.logOut(app)
        val logout = waitFor("the web session's logout page") { sessionWebView(web + "logout") }
        // Logging out only starts loading the logout page, so the session is still active until
        // that page reports finished.
        assertTrue(WebSessionManager.hasActiveSession)
        logout.webViewClient.onPageFinished(logout, web + "logout")
        // true.takeUnless gives null while the session is active, so polling goes on until it
        // ends.
        waitFor("the end of the web session") { true.takeUnless { WebSessionManager.hasActiveSession } }
    }

    @Test
    fun theTokenSavedAtAPasswordLoginLogsInAgain() {
        logIn("Lakeside Medical Group", "bob", "Harbor#42")
        waitForHomePage()
        // Takes the token that the password login left on the first user of the organization
        // context.
        val token = ContextProvider.getInstance().organizationContext!!.users!!.first().getToken(TokenType.MyChart)
        // The cached phonebook entry of the organization with id LAKE, used to build the
        // OrganizationLogin.
        val entry = myChartRefComponentApi!!.getCachedPhonebookEntries()!!.filterIsInstance<IPEPhonebookEntry>().first { it.orgId == "LAKE" }
        val events = mutableListOf<Intent>()
        // Every login-event broadcast is recorded, because the token login reports its outcome
        // only through these broadcasts.
        BroadcastManager.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent) { events += intent }
        }, "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_LOGIN_EVENT")

        LoginHelper.performTokenLogin(OrganizationLogin(entry, false), "bob", token, false)
        // START_LOGIN comes first, so the newest event of any other code is taken as the outcome.
        val result = waitFor("the token login's result") { events.lastOrNull { LoginHelper.getEventCode(it) != LoginHelper.LoginEventCode.START_LOGIN } }
        assertEquals(LoginHelper.LoginEventCode.LOGIN_SUCCESS, LoginHelper.getEventCode(result))
        // Confirms that the success came by the token path, not by a password.
        assertEquals(true, LoginHelper.isTokenAuthEvent(result))
    }

    /** Logs bob in and opens the menu of his home page; gives the home page and its Menu button. */
    private fun bobsHomePageMenu(): Pair<HomePageActivity, View> {
        logIn("Lakeside Medical Group", "bob", "Harbor#42")
        waitForHomePage()
        // A fresh HomePageActivity is built instead of the one that was started, and on return its
        // menu is open.
        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        val menu = clickableWith(home.window.decorView, "Menu")
        menu.performClick()
        return home to menu
    }

    @Test
    fun theHomePageMenuOpensAppPreferencesAndLogsOut() {
        val (home, menu) = bobsHomePageMenu()
        // A build without the App Preferences screen gives no intent: the item only closes the menu.
        val ref = myChartRefComponentApi!!
        // Registers an implementation whose handler answers null to every call, so the preferences
        // item gets no intent.
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, standIn(IMyChartRefComponentAPI::class.java) { _, _ -> null })
        click(home, home.getString(com.brivitra.patientengagement.core.R.string.wp_core_bar_menu_app_preferences))
        assertNull(shadowOf(app).nextStartedActivity)
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, ref)
        // Choosing an item closes the menu, so it is reopened before each later choice.
        menu.performClick()
        click(home, home.getString(com.brivitra.patientengagement.core.R.string.wp_core_bar_menu_app_preferences))
        assertEquals(MyChartPreferencesActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        menu.performClick()
        click(home, home.getString(com.brivitra.patientengagement.core.R.string.wp_core_bar_menu_log_out))

        // Logging out from the menu returns to pre-login and clears the current user.
        assertEquals(PreLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertNull(WPUser.currentUserOrNull)
    }

    @Test
    fun switchingOrganizationsFromTheMenuEndsTheSession() {
        val (home, _) = bobsHomePageMenu()
        click(home, home.getString(com.brivitra.patientengagement.core.R.string.wp_core_bar_menu_switch_organizations))
        // Switching organizations goes back to organization selection and also logs the user out.
        assertEquals(OrgSelectionActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertNull(WPUser.currentUserOrNull)
    }

    @Test
    fun aliceLogsInAgainWithHerPasscode() {
        logInAlice()
        // The passcode saved at the first login outlives the logout, so the login screen now shows
        // a third field.
        applicationApi!!.logOut(app)
        val login = openLogin("North Valley Clinic")
        // Index 2 is the passcode field, after the username and password fields.
        val passcode = waitFor("the passcode field") { editTexts(login.window.decorView).takeIf { it.size == 3 } }[2]
        passcode.setText("1357")
        click(login, login.getString(com.brivitra.patientengagement.authentication.R.string.wp_login_passcode_button))
        // Checked right after the click's looper idle with no polling, so the error text must
        // already be on the same screen.
        assertTrue(texts(login).contains(login.getString(com.brivitra.patientengagement.authentication.R.string.wp_login_passcode_incorrect)))
        passcode.setText("2468")
        click(login, login.getString(com.brivitra.patientengagement.authentication.R.string.wp_login_passcode_button))
        // The chain offers the secondary login setup at every login.
        val setup = open(SecondaryLoginSetupView::class.java)
        click(setup, setup.getString(com.brivitra.patientengagement.onboarding.R.string.wp_onboarding_skip_button))
        waitForHomePage()
    }

    /** On the two-factor screen, has a code sent to [address] and verifies it (after a wrong one if [wrongFirst]). */
    private fun verifyCodeSentTo(twoFactor: Activity, address: String, wrongFirst: Boolean = false) {
        // The server's outbox page lists the codes it has sent, and every run of six digits on it
        // is taken as a code.
        val outbox = MyChartManager.getMyChartManager().customServerUrlValue.removeSuffix("orginfo.xml") + "outbox"
        val codes = { Regex("\\d{6}").findAll(java.net.URL(outbox).readText()).map { it.value }.toList() }
        // Counting first picks out only a code sent by this click. For example, with 2 codes
        // already listed, drop(2) leaves just the new one.
        val sent = codes().size
        // The send button's label includes the masked address, so the lookup fails if the screen
        // would send the code elsewhere.
        click(twoFactor, twoFactor.getString(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_send_code, address))
        val code = waitFor("the code in the outbox") { codes().drop(sent).lastOrNull() }
        val verify = twoFactor.getString(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_verify)
        if (wrongFirst) {
            // "0" can never match a six-digit code, so this entry is always rejected.
            editTexts(twoFactor.window.decorView).single().setText("0")
            click(twoFactor, verify)
            val incorrect = twoFactor.getString(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_code_incorrect)
            // The error must appear before the right code is typed into the same single field.
            waitFor("\"$incorrect\"") { texts(twoFactor).firstOrNull { it == incorrect } }
        }
        // single() requires the screen to have exactly one text field.
        editTexts(twoFactor.window.decorView).single().setText(code)
        click(twoFactor, verify)
    }

    @Test
    fun carolLogsInWithATwoFactorCodeSentToHerEmail() {
        logIn("North Valley Clinic", "carol", "Maple-77")
        // In this chain two-factor comes before the terms screen.
        verifyCodeSentTo(open(TwoFactorAuthenticationActivity::class.java), "c****@clinic.invalid")

        val terms = open(OrgTermsConditionsView::class.java)
        click(terms, terms.getString(com.brivitra.patientengagement.onboarding.R.string.wp_onboarding_terms_accept))
        waitForHomePage()
    }

    @Test
    fun erinEnrollsInTwoFactorAndLogsIn() {
        logIn("Lakeside Medical Group", "erin", "Cedar-31")
        val twoFactor = open(TwoFactorAuthenticationActivity::class.java)
        // Accepting enrollment on the two-factor screen leads into the same send-and-verify step.
        click(twoFactor, twoFactor.getString(com.brivitra.patientengagement.onboarding.R.string.wp_onboarding_two_factor_positive_button))
        verifyCodeSentTo(twoFactor, "e****@lakeside.invalid")
        waitForHomePage()

        // Enrolled now, she is asked for a code at the address she enrolled with.
        applicationApi!!.logOut(app)
        logIn("Lakeside Medical Group", "erin", "Cedar-31")
        // The second login asks at once for a code at the enrolled address, and a wrong code is
        // tried first.
        verifyCodeSentTo(open(TwoFactorAuthenticationActivity::class.java), "e****@lakeside.invalid", wrongFirst = true)
        waitForHomePage()
    }

    @Test
    fun daveChangesHisExpiredPasswordAndReachesTheHomePage() {
        logIn("Lakeside Medical Group", "dave", "Winter-09")
        val change = open(PasswordChangeActivity::class.java)
        // Waits until the screen's only web view has been given a URL to load.
        val page = waitFor("the password page") { views(change.window.decorView).filterIsInstance<WebView>().single().takeIf { shadowOf(it).lastLoadedUrl != null } }
        val url = shadowOf(page).lastLoadedUrl
        // The password page must lie under the organization's base URL as the server reports it.
        assertEquals(server.orgUrl("LAKE") + "web/passwordchange", url)
        // Robolectric renders no page: the form is sent as the page would send it, in the page's session.
        val form = (URL(url).openConnection() as HttpURLConnection).apply {
            // The web view's extra headers go with the form so the server sees the page's own
            // session.
            shadowOf(page).lastAdditionalHttpHeaders.forEach { (k, v) -> setRequestProperty(k, v) }
            requestMethod = "POST"
            // Redirects are not followed so that the Location header, the page the form leads to,
            // can be read.
            instanceFollowRedirects = false
            doOutput = true
            outputStream.use { it.write("CurrentPassword=Winter-09&NewPassword=Thaw-2027".toByteArray()) }
        }
        // Reports the redirect target as the finished page, as the web view would after following
        // it.
        page.webViewClient.onPageFinished(page, form.getHeaderField("Location"))
        waitForHomePage()
    }

    @Test
    fun aliceSetsUpBiometricLoginAndLogsInWithIt() {
        // The test key-store provider is registered before the biometric setup needs it.
        Security.addProvider(StandInAndroidKeyStore())
        // This device reports that biometrics are available, so the setup screen offers them.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        logIn("North Valley Clinic", "alice", "Spring-2026")
        val terms = open(OrgTermsConditionsView::class.java)
        click(terms, terms.getString(com.brivitra.patientengagement.onboarding.R.string.wp_onboarding_terms_accept))
        val setup = open(SecondaryLoginSetupView::class.java)
        click(setup, setup.getString(com.brivitra.patientengagement.onboarding.R.string.wp_onboarding_secondary_biometrics_positive_button))
        // Choosing biometrics asks for confirmation in an alert dialog, and its positive button
        // completes the setup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForHomePage()

        applicationApi!!.logOut(app)
        val login = openLogin("North Valley Clinic")
        val biometrics = login.getString(com.brivitra.patientengagement.authentication.R.string.wp_login_biometric_button)
        click(login, biometrics)
        // A lockout error first: the login screen must show its failure text and still accept
        // another attempt.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        waitFor("the failure message") { texts(login).firstOrNull { it == login.getString(com.brivitra.patientengagement.authentication.R.string.wp_login_biometric_failed) } }
        click(login, biometrics)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // A biometric login also passes through the setup screen, which is skipped here.
        val again = open(SecondaryLoginSetupView::class.java)
        click(again, again.getString(com.brivitra.patientengagement.onboarding.R.string.wp_onboarding_skip_button))
        waitForHomePage()
    }

    @Test
    fun accountSettingsShowTheOrganizationsOwnLabel() {
        logInAlice()
        val settings = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()
        // The label must come from the organization's own wording, matched as an exact TextView
        // text.
        waitFor("the organization's label") { views(settings.window.decorView).firstOrNull { it is android.widget.TextView && it.text == "Change your North Valley password" } }
    }

    /** The clickable view that holds the text [text]. */
    private fun clickableWith(root: View, text: String): View {
        // Needs a TextView whose full text equals text.
        val label = waitFor("\"$text\"") { views(root).firstOrNull { it is android.widget.TextView && it.text.toString() == text } }
        // Walks up from the label, the label included, to the first clickable view. first throws
        // if no view on that path is clickable.
        return generateSequence(label) { it.parent as? View }.first { it.isClickable }
    }

    /** Clicks the clickable view that holds the text [text]. */
    private fun tap(root: View, text: String) {
        clickableWith(root, text).performClick()
        // Idles the looper so that the click's effects have happened on return.
        ShadowLooper.idleMainLooper()
    }

    /** Logs alice in and opens her own record's home page (the screens it started before are dropped). */
    private fun alicesHomePage(): HomePageActivity {
        logInAlice()
        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        // Tapping the user's own name on the fresh home page shows that record's quick links.
        tap(home.window.decorView, "Alice")
        waitFor("alice's quick links") { views(home.window.decorView).firstOrNull { it is android.widget.TextView && it.text == "Track My Health" } }
        // Drains every intent started so far, so that quickLink's read sees only the one its own
        // tap starts.
        generateSequence { shadowOf(app).nextStartedActivity }.toList()
        return home
    }

    /** The screen the home page's quick link [text] starts, or null. */
    private fun quickLink(home: HomePageActivity, text: String): Intent? {
        tap(home.window.decorView, text)
        // Null when the tap starts nothing, as happens for a refused link.
        return shadowOf(app).nextStartedActivity
    }

    /** Opens the web page screen of [intent]; gives the URL its web view loaded, once that page has come back (200) in the session. */
    private fun webPage(intent: Intent?): String {
        // The intent must open a ComponentActivity whose content fragment is the web view
        // fragment, or the cast fails.
        val screen = Robolectric.buildActivity(ComponentActivity::class.java, intent).setup().get()
        val web = shadowOf((screen.supportFragmentManager.findFragmentById(android.R.id.content) as MyChartWebViewFragment).webView)
        val url = waitFor("the page") { web.lastLoadedUrl }
        // Requests the URL again outside the web view with its extra headers, to show that the
        // server serves it in that session.
        val page = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        web.lastAdditionalHttpHeaders?.forEach { (name, value) -> page.setRequestProperty(name, value) }
        assertEquals(200, page.responseCode)
        return url
    }

    /**
     * Recomputed on every read from the server URL set in startServer.
     */
    private val base get() = MyChartManager.getMyChartManager().customServerUrlValue.removeSuffix("orginfo.xml")

    @Test
    fun alicesQuickLinksOpenTrackMyHealthTheChecklistContinuingCareAndHealthLinks() {
        val home = alicesHomePage()
        assertTrue(webPage(quickLink(home, "Track My Health")).startsWith(base + "app/track-my-health?"))
        // The checklist URL must carry the current encounter's id from the server's data.
        assertTrue(webPage(quickLink(home, "Visit Checklist")).let { it.startsWith(base + "orgs/NORTH/web/checklist?") && it.contains("nowencountercsn=42") })
        assertTrue(webPage(quickLink(home, "Continuing Care")).startsWith(base + "orgs/NORTH/web/continuingcare"))
        val healthLinks = quickLink(home, "Health Links")!!
        assertEquals(HealthLinksActivity::class.java.name, healthLinks.component?.className)
        // The Health Links screen is told which workflow opened it.
        assertEquals("other", healthLinks.getStringExtra(HealthLinksActivity.EXTRA_SOURCE_WORKFLOW))
    }

    @Test
    fun switchingToSamKeepsTheHomePageWithHisRecordWhereTrackMyHealthIsRefused() {
        val home = alicesHomePage()
        // Reads the header's welcome text, waiting until that view exists.
        fun welcome(a: Activity) = waitFor("a welcome") { a.findViewById<android.widget.TextView>(com.brivitra.patientengagement.homepage.R.id.wp_header_proxy_welcome_message)?.text?.toString() }
        home.requireViewById<View>(com.brivitra.patientengagement.homepage.R.id.wp_proxy_switcher).performClick()
        val header = home.requireViewById<HeaderView>(com.brivitra.patientengagement.homepage.R.id.wp_header)
        // Taps only once the person list is showing and has stopped animating, so the tap reaches
        // the list.
        waitFor("the persons") { true.takeIf { header.isProxySelectionShowing && !header.overlayWindow.isAnimating } }
        // The person list lives in the header's overlay window, not in the activity's view tree.
        tap(header.overlayWindow, "Sam")
        waitFor("Sam's record") { true.takeIf { welcome(home) == "Viewing Sam's record" } }
        // Switching records also starts a new home page, and that page must show the same welcome.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(HomePageActivity::class.java.name, started.component?.className)
        assertEquals("Viewing Sam's record", welcome(Robolectric.buildActivity(HomePageActivity::class.java, started).setup().get()))
        // For this record Track My Health starts nothing.
        assertNull(quickLink(home, "Track My Health"))
    }

    @Test
    fun aLinkOpenedBeforeLogInOpensAfterIt() {
        // A deep link made from the app's launch scheme.
        val link = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(myChartRefComponentApi!!.getLaunchScheme(app) + "://trackmyhealth"))
        // Before login the link resolves to the pre-login screen, which holds it until the user is
        // logged in.
        assertEquals(PreLoginActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        Robolectric.buildActivity(PreLoginActivity::class.java, link).setup()
        // After login the chain starts the linked ComponentActivity and then the home page, in
        // that order.
        logInAlice(ComponentActivity::class.java.name)
    }
}

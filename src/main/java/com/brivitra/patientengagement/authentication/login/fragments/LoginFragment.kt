/*
 * Shows one organization's login form in Compose and passes the user's chosen login to
 * LoginHelper, which reports progress and results back as broadcasts. The fragment finds the
 * phonebook entry for the org ID in its arguments and loads that organization's login settings
 * through OrganizationLoginLoader. It keeps the status text and banner in Compose state, so the
 * screen redraws when they change. The receiver is registered only between onResume and onPause.
 * An event parked in the companion's pendingLoginEvent is handled on the next resume.
 * LoginActivity hosts the fragment and is opened with the intent from makeIntent.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.LoginResultCode
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginLoader
import com.brivitra.patientengagement.authentication.login.utilities.authHostingApi
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.component.util.myChartRefComponentApi
import com.brivitra.patientengagement.core.compose.MyChartSecureTextField
import com.brivitra.patientengagement.core.compose.MyChartTextField
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.homepage.HomePageActivity
import java.util.Locale

/**
 * The login screen of one organization: username, password and a log-in button that hand the
 * credentials to LoginHelper, and a passcode or biometric login once one is set up. It follows the login events
 * LoginHelper sends and shows the error of a failed login; a successful one opens the home page.
 */
class LoginFragment : Fragment() {

    /**
     * Progress or error text shown in the error color below the buttons, where null hides it; it
     * is held in Compose state so that setting it from the receiver redraws the screen.
     */
    private val status = mutableStateOf<String?>(null)
    /**
     * Stays null when the org ID is not among the cached phonebook entries; every later use is
     * null-safe, so the form still shows, but with a blank title.
     */
    private var login: OrganizationLogin? = null
    /**
     * Holds the short banner text, first the value known at creation, then whatever the loader
     * callback delivers.
     */
    private val bannerText = mutableStateOf<String?>(null)

    /**
     * Created once per fragment, so the same object is registered in onResume and unregistered in
     * onPause.
     */
    private val loginEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onLoginEvent(intent)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws when the fragment has no arguments, so the fragment must be
        // built through newInstance.
        val orgId = requireArguments().getString(EXTRA_ORG_ID)
        // Matches orgId exactly and case-sensitively against the cached phonebook only; nothing is
        // fetched here.
        val entry = myChartRefComponentApi?.getCachedPhonebookEntries()
            ?.filterIsInstance<IPEPhonebookEntry>()?.firstOrNull { it.orgId == orgId }
        if (entry != null) {
            // The callback updates the banner when the loader has the settings; the next line
            // shows whatever banner the returned instance already holds.
            login = OrganizationLoginLoader.getOrganizationLoginInstance(requireContext(), entry, Locale.getDefault().toLanguageTag()) {
                bannerText.value = it.infoBannerShortText
            }
            bannerText.value = login?.infoBannerShortText
        } else {
            // An unknown organization shows as a status message instead of failing.
            status.value = getString(R.string.wp_login_unknown_organization)
        }
        return ComposeView(requireContext()).apply {
            setContent {
                MaterialTheme {
                    LoginScreen()
                }
            }
        }
    }

    @Composable
    private fun LoginScreen() {
        // remember keeps the typed values across redraws, but not when the view is created again.
        var username by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(text = login?.phonebookEntry?.websiteName ?: "", style = MaterialTheme.typography.h5)
            bannerText.value?.let { Text(text = it) }
            MyChartTextField(
                hintRes = R.string.wp_login_username,
                onTextChangedCallback = { username = it },
                startingValue = username,
                singleLine = true,
            )
            MyChartSecureTextField(
                labelId = R.string.wp_login_password,
                onTextChangedCallback = { password = it },
                startingValue = password,
                onDone = { logIn(username, password) },
            )
            Button(modifier = Modifier.fillMaxWidth(), onClick = { logIn(username, password) }) {
                Text(text = stringResource(R.string.wp_login_button))
            }
            // Recomputed on every redraw from the typed username, so the passcode and biometric
            // checks follow what is typed.
            val passcodeUser = authHostingApi?.getDeviceTokenLoginUsername(username)
            if (canLogInWithPasscode(passcodeUser)) {
                // Remembered inside the conditional, so the typed passcode is dropped whenever the
                // passcode field leaves the screen.
                var passcode by remember { mutableStateOf("") }
                MyChartSecureTextField(
                    labelId = R.string.wp_login_passcode,
                    onTextChangedCallback = { passcode = it },
                    startingValue = passcode,
                    onDone = { logInWithPasscode(passcodeUser, passcode) },
                )
                Button(modifier = Modifier.fillMaxWidth(), onClick = { logInWithPasscode(passcodeUser, passcode) }) {
                    Text(text = stringResource(R.string.wp_login_passcode_button))
                }
            }
            if (canLogInWithBiometrics(passcodeUser)) {
                Button(modifier = Modifier.fillMaxWidth(), onClick = { logInWithBiometrics(passcodeUser) }) {
                    Text(text = stringResource(R.string.wp_login_biometric_button))
                }
            }
            status.value?.let { Text(text = it, color = MaterialTheme.colors.error) }
            // The account links need both the hosting application and a resolved phonebook entry;
            // each link shows only when its canLaunch check is true.
            val app = authHostingApi
            val entry = login?.phonebookEntry
            if (app != null && entry != null) {
                val theme = login?.loginTheme?.theme
                if (app.canLaunchForgotUsernameWorkflow(requireContext(), entry)) {
                    TextButton(onClick = { app.launchForgotUsernameWorkflow(requireContext(), entry, theme) }) {
                        Text(text = stringResource(R.string.wp_login_forgot_username))
                    }
                }
                if (app.canLaunchForgotPasswordWorkflow(requireContext(), entry)) {
                    TextButton(onClick = { app.launchForgotPasswordWorkflow(requireContext(), entry, theme) }) {
                        Text(text = stringResource(R.string.wp_login_forgot_password))
                    }
                }
                if (app.canLaunchSignUpWorkflow(entry)) {
                    TextButton(onClick = { app.launchSignUpWorkflow(requireContext(), entry, theme) }) {
                        Text(text = stringResource(R.string.wp_login_sign_up))
                    }
                }
            }
        }
    }

    private fun logIn(username: String, password: String) {
        LoginHelper.performUsernamePasswordLogin(login, username, password, false)
    }

    /**
     * The hosting application offers a passcode login and holds a device token for the user, who
     * last logged in to this organization.
     */
    private fun canLogInWithPasscode(username: String?): Boolean {
        // Passcode login is offered only for the organization that LoginHelper last logged in to,
        // and only when the host holds a device token for this user; opening another
        // organization's screen hides the field even if a token exists.
        val app = authHostingApi ?: return false
        return app.isPasscodeLoginFeatureAvailable && login?.phonebookEntry?.orgId == LoginHelper.getLastLoginOrg(context) &&
            app.getDeviceLoginToken(username) != null
    }

    /** A passcode that matches the stored one logs in with the device token. */
    private fun logInWithPasscode(username: String?, passcode: String) {
        val app = authHostingApi ?: return
        // 0 is the only result that proceeds; the device token is then read again and sent to
        // LoginHelper, and the outcome arrives later as a login event.
        if (app.tryPasscodeLogin(requireContext(), username, passcode) == 0) {
            LoginHelper.performDeviceTokenLogin(login, passcode, app.getDeviceLoginToken(username), false)
        } else {
            status.value = getString(R.string.wp_login_passcode_incorrect)
        }
    }

    /**
     * Biometric login is on for the user, who last logged in to this organization, and the device
     * can authenticate.
     */
    private fun canLogInWithBiometrics(username: String?): Boolean {
        // Same organization rule as the passcode check, plus a stored biometric token for the user
        // and biometric support ready on the device.
        val app = authHostingApi ?: return false
        return app.isBiometricLoginFeatureAvailable && login?.phonebookEntry?.orgId == LoginHelper.getLastLoginOrg(context) &&
            app.biometricTokenExists(username) && BiometricUtils.isBiometricAvailable(context)
    }

    /** The biometric prompt unlocks the biometric key; a recognized user logs in with the biometric token. */
    private fun logInWithBiometrics(username: String?) {
        val app = authHostingApi ?: return
        val context = requireContext()
        // A cipher that cannot be produced ends the attempt here with the failure message, and no
        // prompt opens.
        val cipher = runCatching { app.biometricLoginCipher }.getOrElse {
            status.value = getString(R.string.wp_login_biometric_failed)
            return
        }
        // The negative button only closes the prompt. The cipher goes in a CryptoObject, and the
        // same cipher is later passed to the host to read the biometric token.
        BiometricPrompt.Builder(context)
            .setTitle(getString(R.string.wp_login_biometric_button))
            .setNegativeButton(getString(R.string.wp_login_biometric_use_password), context.mainExecutor) { _, _ -> }
            .build()
            .authenticate(BiometricPrompt.CryptoObject(cipher), CancellationSignal(), context.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    // Runs on the main executor; the host uses the cipher to return the biometric
                    // token, and LoginHelper's result arrives later as a login event.
                    LoginHelper.performDeviceTokenLogin(login, username, app.getDeviceBiometricLoginToken(username, cipher), true)
                }

                // Any error reported by the prompt sets the failure message on the form.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    status.value = getString(R.string.wp_login_biometric_failed)
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Registered on each resume, for the login-event action only.
        BroadcastManager.registerReceiver(requireContext(), loginEventReceiver, ACTION_LOGIN_EVENT)
        // An event sent while this screen was not listening is handled now.
        pendingLoginEvent?.let { onLoginEvent(it) }
    }

    override fun onPause() {
        // Unregistered before super.onPause, so a paused screen gets no broadcasts; an event sent
        // in that gap reaches the screen only if it was parked with setPendingLoginEvent.
        BroadcastManager.unregisterReceiver(requireContext(), loginEventReceiver)
        super.onPause()
    }

    private fun onLoginEvent(intent: Intent?) {
        // Cleared first so that the same parked event is not handled again on the next resume.
        pendingLoginEvent = null
        when (LoginHelper.getEventCode(intent)) {
            LoginHelper.LoginEventCode.START_LOGIN -> status.value = getString(R.string.wp_login_in_progress)
            LoginHelper.LoginEventCode.LOGIN_ERROR -> status.value = getString(
                when (LoginHelper.getResultCode(intent)) {
                    LoginResultCode.LOGIN_FAILED -> R.string.wp_login_failed
                    LoginResultCode.EXPIRED_TEST_LIBRARY -> R.string.wp_login_app_expired
                    LoginResultCode.NETWORK_NOT_AVAILABLE, LoginResultCode.WEBSERVICE_ERROR -> R.string.wp_login_server_error
                    LoginResultCode.TERMS_NOT_ACCEPTED -> R.string.wp_login_terms_declined
                    LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_RESET -> {
                        // The reset workflow is launched and the max-attempts message is still
                        // set; nothing is launched when the organization's login settings were
                        // never found.
                        login?.let { authHostingApi?.launchResetPasswordWorkflow(requireContext(), it.phonebookEntry, it.loginTheme?.theme) }
                        R.string.wp_login_max_attempts
                    }
                    else -> R.string.wp_login_generic_error
                },
            )
            LoginHelper.LoginEventCode.LOGIN_SUCCESS -> activity?.let {
                // Order matters: the home page starts first so the deep link opens above it, and
                // finish comes last so the activity is still usable for both launches.
                it.startActivity(HomePageActivity.makeIntent(it))
                // A link opened before the log in opens over the home page.
                LoginHelper.getDeepLink(intent)?.let { link ->
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)?.run {
                        clearPendingDeepLink()
                        launchDeepLink(it, link.url, link.params, link.deepLinkOptions.toSet())
                    }
                }
                it.finish()
            }
            // An event with no known code is ignored.
            LoginHelper.LoginEventCode.UNKNOWN -> Unit
        }
    }

    companion object {
        /**
         * Key for the org ID in both the fragment arguments and the activity intent; LoginActivity
         * repeats the same literal value.
         */
        private const val EXTRA_ORG_ID = "LoginFragment.OrgId"
        /**
         * The action the receiver listens for; a broadcast reaches this screen only when it
         * carries exactly this string.
         */
        private const val ACTION_LOGIN_EVENT =
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_LOGIN_EVENT"

        /**
         * Static, so it is shared by all login screens and outlives any one fragment; the first
         * screen that handles an event clears it.
         */
        private var pendingLoginEvent: Intent? = null

        /**
         * The last login event, kept for a login screen that was not listening when it was sent.
         */
        @JvmStatic
        fun setPendingLoginEvent(loginEvent: Intent?) {
            pendingLoginEvent = loginEvent
        }

        @JvmStatic
        fun newInstance(orgId: String?) = LoginFragment().apply {
            arguments = Bundle().apply { putString(EXTRA_ORG_ID, orgId) }
        }

        /**
         * Opens the login screen of the organization chosen in organization selection.
         */
        @JvmStatic
        fun makeIntent(context: Context, orgId: String?): Intent =
            Intent(context, LoginActivity::class.java).putExtra(EXTRA_ORG_ID, orgId)
    }
}

/**
 * Hosts the LoginFragment of the organization named in the intent.
 */
class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, and replacing it again would start a fresh one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, LoginFragment.newInstance(intent.getStringExtra("LoginFragment.OrgId")))
                .commit()
        }
    }
}

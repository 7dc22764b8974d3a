/*
 * onCreate reads the information and enroll flag that makeIntent puts in the intent, then shows
 * either the enrollment view or the code form. sendCode and verifyCode call the login web service
 * and write their results into the status state, which redraws the message under the form. The
 * login flow hears the outcome only through sendComplete's broadcast: true after a verified code,
 * or false from onDestroy when the activity finishes without one.
 */
package com.brivitra.patientengagement.authentication.twofactor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.utilities.GeneratedLoginWebServiceAPI
import com.brivitra.patientengagement.authentication.login.utilities.TwoFactorAuthenticationReceiver
import com.brivitra.patientengagement.authentication.login.utilities.onFailure
import com.brivitra.patientengagement.authentication.login.utilities.onSuccess
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.compose.MyChartTextField
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.util.applicationApi
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

/**
 * The two-factor step of a login: the user picks one of the allowed destinations, the server sends
 * a code there, and the code the user enters is verified by the server. Success lets the login go
 * on; leaving the screen without it ends the login. A user who must enroll first sees the
 * onboarding's required enrollment page, whose button leads to the code.
 */
class TwoFactorAuthenticationActivity : AppCompatActivity() {

    /**
     * Compose state, so setting it from a web service callback redraws the message; null shows no
     * message.
     */
    private val status = mutableStateOf<String?>(null)
    /**
     * Set before finish(), so the onDestroy that follows a success does not also broadcast a
     * failure.
     */
    private var verified = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the extra is missing; then neither destination passes and no send buttons are
        // drawn.
        val info = intent.getSerializableExtraCompat(EXTRA_TWO_FACTOR_INFORMATION, TwoFactorInformation::class.java)
        // "email" and "sms" with the masked address the code goes to.
        val destinations = listOfNotNull(
            info?.maskedEmail?.takeIf { info.isEmailDeliveryConfigured() }?.let { "email" to it },
            info?.maskedPhone?.takeIf { info.isSMSDeliveryConfigured() }?.let { "sms" to it },
        )
        // Held as state so the enrollment view's second callback, by setting it false, swaps in
        // the code form; as a local of onCreate it starts again from the intent whenever the
        // activity is recreated.
        var enrolling by mutableStateOf(intent.getBooleanExtra(EXTRA_ENROLL, false))
        setContent {
            MaterialTheme {
                var code by remember { mutableStateOf("") }
                if (enrolling) {
                    // While enrolling is true and no onboarding API is registered under its key,
                    // the safe call draws nothing; the view's first callback does nothing.
                    ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
                        ?.TwoFactorEnrollmentRequiredView({}, { enrolling = false })
                } else Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(text = stringResource(R.string.wp_two_factor_title), style = MaterialTheme.typography.h5)
                    destinations.forEach { (destination, address) ->
                        Button(modifier = Modifier.fillMaxWidth(), onClick = { sendCode(destination, address) }) {
                            Text(text = stringResource(R.string.wp_two_factor_send_code, address))
                        }
                    }
                    // startingValue feeds the stored code back, so the field keeps the typed text
                    // across recompositions.
                    MyChartTextField(hintRes = R.string.wp_two_factor_code, onTextChangedCallback = { code = it }, startingValue = code, singleLine = true)
                    // verifyCode trims surrounding spaces before sending; an empty entry is still
                    // sent.
                    Button(modifier = Modifier.fillMaxWidth(), onClick = { verifyCode(code) }) {
                        Text(text = stringResource(R.string.wp_two_factor_verify))
                    }
                    status.value?.let { Text(text = it) }
                }
            }
        }
    }

    private fun sendCode(destination: String, address: String) {
        // The masked address is used only in the success message; the server gets the destination
        // name and the current user context.
        GeneratedLoginWebServiceAPI.getApi().sendTwoFactorCode(applicationApi?.getUserContext(), destination)
            .onSuccess { status.value = getString(R.string.wp_two_factor_code_sent, address) }
            .onFailure { status.value = getString(R.string.wp_login_server_error) }
            .run()
    }

    private fun verifyCode(code: String) {
        GeneratedLoginWebServiceAPI.getApi().verifyTwoFactorCode(applicationApi?.getUserContext(), code.trim())
            .onSuccess {
                // A success of false means the server rejected the code and the screen stays for
                // another try; a failed request shows the server error instead.
                if (it.success) {
                    verified = true
                    sendComplete(true)
                    finish()
                } else {
                    status.value = getString(R.string.wp_two_factor_code_incorrect)
                }
            }
            .onFailure { status.value = getString(R.string.wp_login_server_error) }
            .run()
    }

    /**
     * isFinishing is false when the activity is destroyed only to be recreated, as on a
     * configuration change, so that case keeps the login going.
     */
    override fun onDestroy() {
        // Leaving the screen without a verified code ends the login.
        if (isFinishing && !verified) sendComplete(false)
        super.onDestroy()
    }

    private fun sendComplete(successful: Boolean) {
        // The outcome travels only in this broadcast, as a boolean under
        // TwoFactorAuthenticationReceiver's EXTRA_TWO_FACTOR_SUCCESSFUL key.
        BroadcastManager.sendBroadcast(
            this,
            Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TWO_FACTOR_COMPLETE")
                .putExtra(TwoFactorAuthenticationReceiver.EXTRA_TWO_FACTOR_SUCCESSFUL, successful),
        )
    }

    companion object {
        private const val EXTRA_TWO_FACTOR_INFORMATION = "IAuthenticationComponentAPI#EXTRA_TWO_FACTOR_INFORMATION"
        private const val EXTRA_ENROLL = "IAuthenticationComponentAPI#EXTRA_TWO_FACTOR_ENROLL"

        /**
         * With the default enroll of false the screen opens straight on the code form; true shows
         * the required enrollment view first.
         */
        fun makeIntent(context: Context, info: TwoFactorInformation, enroll: Boolean = false): Intent =
            Intent(context, TwoFactorAuthenticationActivity::class.java).putExtra(EXTRA_TWO_FACTOR_INFORMATION, info)
                .putExtra(EXTRA_ENROLL, enroll)
    }
}

/*
 * Shows the secondary-login onboarding step, with a skip option in both variants. It offers
 * biometric sign-in when the authentication component reports it available, and a passcode
 * otherwise. Biometrics go through a confirmation dialog and then the MyChartRef component's
 * enableBiometrics listener. The passcode path launches that component's passcode settings screen
 * through a launcher registered at construction. Success, skip and a missing MyChartRef component
 * all end in finishSetup, which broadcasts the completion action with a workflow-completed flag,
 * sets the result and finishes the activity.
 */
package com.brivitra.patientengagement.onboarding.views

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.MidLoginOnboardingStep
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingDetails
import com.brivitra.patientengagement.core.midlogin.MidLoginActivity
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.util.OnboardingPendoUtil

class SecondaryLoginSetupView : MidLoginActivity() {
    private var progressDots: List<IOnboardingComponentAPI.MidLoginOnboardingStep>? = null
    /**
     * Looked up once when the activity is constructed. When it is null, enabling biometrics and
     * opening passcode settings cannot run, and both paths finish the step as unsuccessful.
     */
    private val myChartRefComponentAPI: IMyChartRefComponentAPI? =
        ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)

    private val organization: IPEOrganization? = ContextProvider.getInstance().getOrganizationContext()?.getOrganization()

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts. Results are handed to settingsResult.
     */
    private val settingsResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            settingsResult(result)
        }

    @Composable
    private fun SecondaryLoginSetupComposeView() {
        val context = LocalContext.current

        val authenticationComponentAPI = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java
        )

        // Inserted into the content text of both variants. It falls back to an empty string when
        // no organization context is available.
        val brandName = organization?.getMyChartBrandName() ?: ""

        // Only an explicit true selects the biometric variant. A false result and a missing
        // authentication component both fall through to the passcode variant.
        if (authenticationComponentAPI?.isBiometricAvailable(context) == true) {
            workflowStepView(
                OnboardingDetails(
                    MidLoginOnboardingStep.SECONDARY_LOGIN_SETUP,
                    context.getString(R.string.wp_onboarding_secondary_biometrics),
                    R.drawable.fingerprint_on_b,
                    context.getString(R.string.wp_onboarding_secondary_biometrics_title),
                    context.getString(R.string.wp_onboarding_secondary_biometrics_content, brandName),
                    positiveButtonText = context.getString(R.string.wp_onboarding_secondary_biometrics_positive_button),
                    negativeButtonText = context.getString(R.string.wp_onboarding_skip_button),
                    displayButton = true,
                    midLoginStepDots = progressDots,
                    positiveButtonAction = {
                        showBiometricSetupDialog(context)
                    },
                    negativeButtonAction = {
                        skipSetup()
                    }
                )
            )
        } else {
            workflowStepView(
                OnboardingDetails(
                    MidLoginOnboardingStep.SECONDARY_LOGIN_SETUP,
                    context.getString(R.string.wp_onboarding_secondary_passcode),
                    R.drawable.phone_with_lock,
                    context.getString(R.string.wp_onboarding_secondary_passcode_title),
                    context.getString(R.string.wp_onboarding_secondary_passcode_content, brandName),
                    positiveButtonText = context.getString(R.string.wp_onboarding_secondary_passcode_positive_button),
                    negativeButtonText = context.getString(R.string.wp_onboarding_skip_button),
                    displayButton = true,
                    midLoginStepDots = progressDots,
                    positiveButtonAction = {
                        showPasscodeSetup(context)
                    },
                    negativeButtonAction = {
                        skipSetup()
                    }
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the composable sees the dots on its first composition. It is
        // null when the launching intent lacks the extra.
        progressDots =
            intent.getSerializableExtraCompat(
                "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
                ArrayList::class.java
            ) as List<IOnboardingComponentAPI.MidLoginOnboardingStep>?

        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                SecondaryLoginSetupComposeView()
            }
        }
    }

    /**
     * Tracks continue, then asks the user to confirm adding biometrics. The positive button leads
     * to enableBiometrics and the negative button leads to skipSetup.
     */
    private fun showBiometricSetupDialog(context: Context) {
        OnboardingPendoUtil.trackContinue(context)

        val title = context.getString(R.string.wp_biometric_onboarding_add_title)
        val message = getString(R.string.wp_biometric_onboarding_add_message)
        val alertDialog = AlertUtil.createAlertDialog(
            this,
            ContextProvider.getCurrentTheme(),
            title,
            message,
            true
        )

        alertDialog.setPositiveButton(
            getString(R.string.wp_biometric_onboarding_new_title)
        ) { dialog, which ->
            onBiometricDialogPositive(dialog, which)
        }
        alertDialog.setNegativeButton(
            getString(R.string.wp_biometric_onboarding_cancel_title)
        ) { dialog, which ->
            onBiometricDialogNegative(dialog, which)
        }
        // Completion is tracked whenever the dialog is dismissed, separately from which button was
        // pressed.
        alertDialog.setOnDismissListener { dialog ->
            onBiometricDialogDismissed(context, dialog)
        }
        alertDialog.show(supportFragmentManager, null)
    }

    private fun onBiometricDialogNegative(dialog: DialogInterface?, which: Int) {
        skipSetup()
    }

    private fun onBiometricDialogPositive(dialog: DialogInterface?, which: Int) {
        enableBiometrics()
    }

    private fun onBiometricDialogDismissed(context: Context, dialog: DialogInterface?) {
        OnboardingPendoUtil.trackComplete(context)
    }

    /**
     * workflowCompleted is true when setup succeeded or was skipped, so only an aborted setup
     * sends false. For example, skipSetup passes false and true, which gives true. A missing
     * MyChartRef component passes false and false, which gives false.
     */
    private fun finishSetup(wasSuccessful: Boolean, wasSkipped: Boolean = false) {
        val workflowCompleted = wasSuccessful || wasSkipped
        val completionIntent = Intent(
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_SECONDARY_LOGIN_SETUP_COMPLETE"
        )
        completionIntent.putExtra(
            "IAuthenticationComponentAPI#EXTRA_SECONDARY_LOGIN_SETUP_WORKFLOW_COMPLETE",
            workflowCompleted
        )

        BroadcastManager.sendBroadcast(this, completionIntent)

        // The broadcast has already been sent when result code 10000 is returned with the
        // launching intent and the screen closes.
        setResult(10000, intent)
        finish()
    }

    /**
     * Ends the step as unsuccessful when the MyChartRef component is absent. Otherwise it hands
     * off to that component and reacts in the listener below.
     */
    private fun enableBiometrics() {
        val refComponentApi = myChartRefComponentAPI
            ?: run {
                finishSetup(wasSuccessful = false)
                return
            }

        refComponentApi.enableBiometrics(object :
            IOnboardingComponentAPI.IOnEnableBiometricsListener {
            // Failure shows an error dialog but does not call finishSetup. The user therefore
            // stays on this step, where both the biometric and skip buttons remain available.
            override fun onFailed() {
                val context: Context = this@SecondaryLoginSetupView
                val theme = ContextProvider.getInstance().getOrganizationContext()?.getOrganization()?.theme
                val alertDialog = AlertUtil.createAlertDialog(
                    context,
                    theme,
                    null,
                    context.getString(R.string.wp_onboarding_secondary_biometrics_error),
                    true
                )
                if (context is AppCompatActivity) {
                    alertDialog.show(context.supportFragmentManager, "BIO_ERROR_MSG")
                }
            }

            // On this path, only success reports the workflow as completed.
            override fun onSucceeded() {
                finishSetup(wasSuccessful = true)
            }
        })
    }

    /**
     * Launches the passcode settings screen supplied by the MyChartRef component. Its outcome
     * arrives in settingsResult.
     */
    private fun showPasscodeSetup(context: Context) {
        val refComponentApi = myChartRefComponentAPI
            ?: run {
                finishSetup(wasSuccessful = false)
                return
            }

        settingsResultLauncher.launch(
            refComponentApi.getPasscodeSettingIntent(context)
        )
    }

    private fun settingsResult(result: ActivityResult) {
        // Only RESULT_OK finishes the step. Any other result, such as RESULT_CANCELED after
        // backing out of settings, leaves this screen showing so the user can try again or skip.
        if (result.resultCode == Activity.RESULT_OK) {
            finishSetup(wasSuccessful = true)
        }
    }

    /**
     * Skipping counts as a completed workflow even though it is not reported as successful.
     */
    private fun skipSetup() {
        finishSetup(wasSuccessful = false, wasSkipped = true)
    }
}

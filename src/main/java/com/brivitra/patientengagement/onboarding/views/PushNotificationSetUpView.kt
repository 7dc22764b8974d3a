/*
 * Shows a single onboarding step that asks the user to allow push notifications, built as an
 * OnboardingDetails and drawn by workflowStepView. onCreate reads the progress-dot list from the
 * launching intent before it sets the Compose content. Tapping continue requests the notification
 * permission group through the launcher registered at construction. That launcher's callback,
 * onPermissionResult, tracks completion, marks the prompt as shown, broadcasts the completion
 * action and finishes the activity.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.MidLoginOnboardingStep
import com.brivitra.patientengagement.core.midlogin.MidLoginActivity
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.util.OnboardingPendoUtil

class PushNotificationSetUpView : MidLoginActivity() {
    private var progressDots: List<IOnboardingComponentAPI.MidLoginOnboardingStep>? = null
    private val myChartRefComponentAPI: IMyChartRefComponentAPI? =
        ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
    private val organization: IPEOrganization? = ContextProvider.getInstance().getOrganizationContext()?.getOrganization()
    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity is started. The callback receives a map from permission name to a
     * granted flag.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            onPermissionResult(result)
        }

    @Composable
    private fun PushNotificationSetUpComposeView() {
        val context = LocalContext.current
        val details = IOnboardingComponentAPI.OnboardingDetails(
            MidLoginOnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP,
            context.getString(R.string.wp_onboarding_notifications),
            R.drawable.phone_with_bell,
            context.getString(R.string.wp_onboarding_notifications_title),
            context.getString(R.string.wp_onboarding_notifications_content),
            displayButton = true,
            positiveButtonText = context.getString(R.string.wp_core_generic_continue),
            positiveButtonAction = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The runtime notification permission exists only from Android 13 (API 33), so
                    // the request is made only on those versions. On earlier versions this button
                    // action does nothing.
                    onContinueClicked(context)
                }
            },
            midLoginStepDots = progressDots
        )

        workflowStepView(details)
    }

    private fun onContinueClicked(context: Context) {
        // Continue is tracked before the permission request is made.
        OnboardingPendoUtil.trackContinue(context)

        PermissionUtil.requestPermissions(
            this, PermissionGroup.NOTIFICATION, notificationPermissionLauncher
        )
    }

    /**
     * Runs once the permission request returns. The grant map is not inspected, so a denied
     * request completes the step in the same way as a granted one.
     */
    private fun onPermissionResult(result: Map<String, Boolean>) {
        OnboardingPendoUtil.trackComplete(this)
        myChartRefComponentAPI?.markNotificationPromptShown()

        val completionIntent = Intent(
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PUSH_NOTIFICATION_SETUP_COMPLETE"
        )

        BroadcastManager.sendBroadcast(this, completionIntent)

        // Returns result code 10000 with the intent this activity was started with, after the
        // broadcast has been sent, then closes the screen.
        setResult(10000, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already has the dots. It stays null when
        // the launching intent lacks the extra.
        progressDots =
            intent.getSerializableExtraCompat(
                "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
                ArrayList::class.java
            ) as List<IOnboardingComponentAPI.MidLoginOnboardingStep>?

        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                PushNotificationSetUpComposeView()
            }
        }
    }
}

/*
 * Runs the organization terms step as its own activity. onCreate reads the progress dots from the
 * intent, asks the component API for the terms and draws the step with workflowStepView. The terms
 * arrive through a listener into termsText, a Compose state, so setting it redraws the page, and a
 * spinner shows until it is set. Accept, decline and back all end in finishStep, which broadcasts
 * the answer and closes the activity.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.MidLoginOnboardingStep
import com.brivitra.patientengagement.core.component.util.myChartRefComponentApi
import com.brivitra.patientengagement.core.midlogin.MidLoginActivity
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R

/**
 * Mid-login step ORG_TERMS_CONDITIONS: shows the organization's terms from its server. Accepting
 * tells the server and lets the login go on; declining ends the login.
 */
class OrgTermsConditionsView : MidLoginActivity() {
    private var progressDots: List<MidLoginOnboardingStep>? = null
    /**
     * Null means the terms are still loading; any value, including an error message, ends the
     * spinner.
     */
    private val termsText = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is read as an ArrayList and cast, unchecked, to a list of steps; it is null
        // when absent.
        @Suppress("UNCHECKED_CAST")
        progressDots = intent.getSerializableExtraCompat("IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS", ArrayList::class.java)
            as List<MidLoginOnboardingStep>?

        myChartRefComponentApi?.getOrgTermsConditions(true, object : IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener {
            override fun onSucceeded(organizationTermsConditions: String?) {
                // A null from the server becomes "", so the spinner still stops and the body is
                // empty.
                termsText.value = organizationTermsConditions ?: ""
            }

            override fun onFailed() {
                // A failure, or a fetch call that yields null (as when no component API is
                // present), puts the load error where the terms would be.
                termsText.value = getString(R.string.wp_onboarding_terms_load_error)
            }
        }) ?: run { termsText.value = getString(R.string.wp_onboarding_terms_load_error) }

        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                // Reading termsText.value here makes the page recompose whenever a listener sets
                // it.
                workflowStepView(
                    IOnboardingComponentAPI.OnboardingDetails(
                        MidLoginOnboardingStep.ORG_TERMS_CONDITIONS,
                        getString(R.string.wp_onboarding_terms),
                        R.drawable.wp_onboarding_terms,
                        getString(R.string.wp_onboarding_terms_title),
                        termsText.value ?: "",
                        positiveButtonText = getString(R.string.wp_onboarding_terms_accept),
                        negativeButtonText = getString(R.string.wp_onboarding_terms_decline),
                        positiveButtonAction = { accept() },
                        negativeButtonAction = { finishStep(false) },
                        backHandlerAction = { finishStep(false) },
                        showProgressIndicator = termsText.value == null,
                        isScrollable = true,
                        midLoginStepDots = progressDots,
                    ),
                )
            }
        }
    }

    private fun accept() {
        // The step ends with true only after the server confirms the acceptance.
        myChartRefComponentApi?.acceptOrgTermsConditions(object : IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener {
            override fun onSucceeded() {
                finishStep(true)
            }

            override fun onFailed() {
                // The accept error replaces the body text and the activity stays open, with the
                // accept button still wired to this method.
                termsText.value = getString(R.string.wp_onboarding_terms_accept_error)
            }
        })
    }

    private fun finishStep(accepted: Boolean) {
        val completionIntent = Intent(
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TERMS_AND_CONDITIONS_COMPLETE",
        ).putExtra("IAuthenticationComponentAPI#EXTRA_TERMS_AND_CONDITIONS_ACCEPTED", accepted)
        // The answer is broadcast before finish() closes the activity; decline and back both send
        // false.
        BroadcastManager.sendBroadcast(this, completionIntent)
        finish()
    }
}

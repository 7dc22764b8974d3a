/*
 * Implements the onboarding component interface: it renders onboarding step screens in Compose,
 * builds launch intents for the onboarding activities and forwards loading-indicator calls to
 * OnboardingLoadingIndicator. A single mid-login step list is shared by all of these.
 * updateMidLoginOnboardingSteps replaces it. The step views attach it to the details they render,
 * and three of the intent builders put it into their intent as an extra. Each reader uses whatever
 * list the field holds when it runs, so the steps should be updated before views are shown or
 * intents are built.
 */
package com.brivitra.patientengagement.onboarding

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.MidLoginOnboardingStep
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingDetails
import com.brivitra.patientengagement.onboarding.util.OnboardingLoadingIndicator
import com.brivitra.patientengagement.onboarding.views.OrgTermsConditionsView
import com.brivitra.patientengagement.onboarding.views.PushNotificationSetUpView
import com.brivitra.patientengagement.onboarding.views.SecondaryLoginSetupView
import com.brivitra.patientengagement.onboarding.views.workflowStepView

class OnboardingComponentAPI : IOnboardingComponentAPI {
    /**
     * Starts empty, so views and intents built before any update carry no step dots. It is
     * replaced by reference, never copied or merged.
     */
    private var midLoginOnboardingSteps = ArrayList<MidLoginOnboardingStep>()

    @Composable
    override fun OnboardingStepView(details: OnboardingDetails) {
        // Only mid-login steps get the shared list, and only when the caller left the dots unset;
        // caller-supplied dots are kept. The assignment mutates the passed details object itself.
        if (details.onboardingStep is IOnboardingComponentAPI.MidLoginOnboardingStep
            && details.midLoginStepDots == null
        )
            details.midLoginStepDots = midLoginOnboardingSteps

        workflowStepView(details)
    }

    @Composable
    override fun TwoFactorEnrollmentOptionalView(
        linkAction: () -> Unit,
        positiveAction: () -> Unit,
        negativeAction: () -> Unit,
    ) {
        val context = LocalContext.current

        // The optional variant supplies a skip label and negativeAction, so the user can decline
        // enrollment.
        workflowStepView(
            OnboardingDetails(
                IOnboardingComponentAPI.MidLoginOnboardingStep.TWO_FACTOR_ENROLLMENT,
                context.getString(R.string.wp_onboarding_two_factor),
                R.drawable.computer_and_phone_with_lock,
                context.getString(R.string.wp_onboarding_two_factor_title),
                context.getString(R.string.wp_onboarding_two_factor_content),
                linkAction,
                context.getString(R.string.wp_onboarding_two_factor_positive_button),
                context.getString(R.string.wp_onboarding_skip_button),
                positiveAction,
                negativeAction,
                requiresMFA = true,
                midLoginStepDots = midLoginOnboardingSteps
            )
        )
    }

    @Composable
    override fun TwoFactorEnrollmentRequiredView(
        linkAction: () -> Unit,
        positiveAction: () -> Unit,
    ) {
        val context = LocalContext.current

        // Unlike the optional variant, no negative label or action is passed; those parameters
        // keep their defaults, and positiveButtonAction is given by name.
        workflowStepView(
            OnboardingDetails(
                IOnboardingComponentAPI.MidLoginOnboardingStep.TWO_FACTOR_ENROLLMENT,
                context.getString(R.string.wp_onboarding_two_factor),
                R.drawable.computer_and_phone_with_lock,
                context.getString(R.string.wp_onboarding_two_factor_title),
                context.getString(R.string.wp_onboarding_two_factor_content),
                linkAction,
                context.getString(R.string.wp_onboarding_two_factor_positive_button),
                positiveButtonAction = positiveAction,
                requiresMFA = true,
                midLoginStepDots = midLoginOnboardingSteps
            )
        )
    }

    override fun getOrgTermsConditionsActivityIntent(context: Context?): Intent {
        // The same literal key is used by all three intent builders that carry steps. The list
        // goes in as a Serializable extra, holding whatever list the field references at this
        // call.
        return Intent(context, OrgTermsConditionsView::class.java).putExtra(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            midLoginOnboardingSteps
        )
    }

    override fun getPreLoginActivityIntent(context: Context?): Intent {
        // Unlike the other builders, this intent carries no progress-dot extra.
        return Intent(context, PreLoginActivity::class.java)
    }

    override fun getPushNotificationSetupActivityIntent(context: Context?): Intent {
        return Intent(context, PushNotificationSetUpView::class.java).putExtra(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            midLoginOnboardingSteps
        )
    }

    override fun getSecondaryLoginSetupActivityIntent(context: Context?): Intent {
        return Intent(context, SecondaryLoginSetupView::class.java).putExtra(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            midLoginOnboardingSteps
        )
    }

    override fun hideOnboardingLoadingIndicator(context: Context) {
        OnboardingLoadingIndicator.hideLoadingIndicator(context)
    }

    override fun showOnboardingLoadingIndicator(context: Context) {
        OnboardingLoadingIndicator.showLoadingIndicator(context)
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that same list are
     * seen by every view and intent built afterwards.
     */
    override fun updateMidLoginOnboardingSteps(steps: ArrayList<MidLoginOnboardingStep>) {
        midLoginOnboardingSteps = steps
    }
}

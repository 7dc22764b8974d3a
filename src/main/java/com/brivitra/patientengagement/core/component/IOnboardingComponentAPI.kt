package com.brivitra.patientengagement.core.component

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone

/**
 * Interface that defines a collection of functions to aid in performing the onboarding flow.
 */
interface IOnboardingComponentAPI : IComponentAPI {
    /**
     * An empty companion lets extension functions be declared on
     * IOnboardingComponentAPI.Companion. It holds no members itself.
     */
    companion object

    /***
     * Display a loading indicator.
     *
     * @param context An instance of `Context`.
     */
    fun showOnboardingLoadingIndicator(context: Context)

    /***
     * Hide a currently displayed loading indicator.
     *
     * @param context An instance of `Context`.
     */
    fun hideOnboardingLoadingIndicator(context: Context)

    /***
     * Updates the mid-login onboarding steps.
     *
     * @param midLoginOnboardingSteps An instance of [ArrayList<OnboardingStep>] that defines the mid-login steps.
     */
    fun updateMidLoginOnboardingSteps(midLoginOnboardingSteps: ArrayList<MidLoginOnboardingStep>)

    /**
     * Displays an onboarding page for the given details.
     */
    @Composable
    fun OnboardingStepView(onboardingDetails: OnboardingDetails)

    /**
     * Displays the optional two-factor enrollment onboarding page.
     */
    @Composable
    fun TwoFactorEnrollmentOptionalView(
        primaryAction: () -> Unit,
        secondaryAction: () -> Unit,
        tertiaryAction: () -> Unit
    )

    /**
     * Displays the required two-factor enrollment onboarding page.
     */
    @Composable
    fun TwoFactorEnrollmentRequiredView(primaryAction: () -> Unit, secondaryAction: () -> Unit)

    /***
     * List of possible onboarding steps that occur mid-login.
     */
    enum class MidLoginOnboardingStep : OnboardingStep {
        // These values fill OnboardingDetails.midLoginStepDots, the only var property in that data
        // class. The dots can therefore be replaced after the details are built, and doing so
        // changes the result of equals and hashCode. Entries get ordinal values in declaration
        // order, so reordering them changes ordinal() and compareTo for any code that relies on
        // them. Renaming an entry changes what name() returns and what valueOf() accepts.
        TWO_FACTOR_ENROLLMENT,
        REQUIRED_PASSWORD_RESET,
        ORG_TERMS_CONDITIONS,
        SECONDARY_LOGIN_SETUP,
        HOME_PAGE_WELCOME,
        SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP
    }

    /***
     * List of possible onboarding steps that occur after logging in.
     */
    enum class PostLoginOnboardingStep : OnboardingStep {
        /**
         * This is the only post-login step. OnboardingDetails has no dots list for this enum,
         * unlike the pre-login and mid-login enums.
         */
        HEALTH_CONNECT
    }

    /***
     * List of possible onboarding steps that occur before the user logs in.
     */
    enum class PreLoginOnboardingStep : OnboardingStep {
        /**
         * These values fill OnboardingDetails.preLoginStepDots. As with the other enums,
         * declaration order sets ordinal values, and entry names are what name() and valueOf()
         * use. Moving or renaming an entry affects any code that stores or compares steps by
         * ordinal or name.
         */
        WELCOME,
        NOTIFICATIONS,
        LOCATION,
        ORG_SELECTION
    }

    /***
     * State that defines a collection of properties needing to be displayed in an onboarding page.
     *
     * @param onboardingStep The current onboarding step being performed.
     * @param headerTitle The text to display in the header of the onboarding page.
     * @param headerImage The image to display in the header of the onboarding page.
     * @param bodyCaption The text to display as a caption in the onboarding page, only if not null.
     * @param bodyContent The text to display in the onboarding page's body content.
     * @param bodyLinkAction The action to perform when a link in the body content is tapped. This value may be null.
     * @param positiveButtonText The text to display in the "positive" button. This value should be non-null.
     * @param negativeButtonText The text to display in the "negative" button. This value may be null.
     * @param positiveButtonAction The action to perform when tapping the "positive" button.
     * @param negativeButtonAction The action to perform when tapping the "negative" button. This value may be null.
     * @param backHandlerAction The action to perform when the device's "Back" button is tapped.
     * This value may be null.
     * @param negativeButtonPriority The priority of the "negative" button, if the button has text to display.
     * @param negativeButtonTone The tone of the "negative" button, if the button has text to display.
     * @param showProgressIndicator Whether or not to show a progress indicator.
     * @param isPreLoginOnboarding Whether or not this step is a pre-login onboarding step.
     * @param isHomePageOnboarding Whether or not this step is a Home tab onboarding step.
     * @param preLoginStepDots A fixed list of pre-login onboarding steps.
     * @param midLoginStepDots A list of mid-login onboarding steps.
     * @param hasNextStep Whether or not this step has a next step.
     * @param hasPreviousStep Whether or not this step has a previous step.
     * @param extraHeaderImages A fixed collection of optional images to also display across the top section.
     */
    data class OnboardingDetails

    /**
     * Constructs an [OnboardingDetails] state.
     */(
        val onboardingStep: OnboardingStep,
        val headerTitle: String,
        val headerImage: Int,
        val bodyCaption: String?,
        val bodyContent: String,
        val bodyLinkAction: (() -> Unit)? = null,
        val positiveButtonText: String,
        val negativeButtonText: String? = null,
        val positiveButtonAction: () -> Unit,
        val negativeButtonAction: (() -> Unit)? = null,
        val backHandlerAction: (() -> Unit)? = null,
        val negativeButtonPriority: ButtonPriority = ButtonPriority.TERTIARY,
        val negativeButtonTone: ButtonTone = ButtonTone.NEUTRAL,
        val showProgressIndicator: Boolean = false,
        val isPreLoginOnboarding: Boolean = false,
        val isHomePageOnboarding: Boolean = false,
        val preLoginStepDots: List<PreLoginOnboardingStep>? = null,
        var midLoginStepDots: List<MidLoginOnboardingStep>? = null,
        val hasNextStep: Boolean = true,
        val hasPreviousStep: Boolean = true,
        val extraHeaderImages: List<Int>? = null,
        val requiresMFA: Boolean = false,
        val displayButton: Boolean = true,
        val isDynamicToolbarTitle: Boolean = false,
        val isScrollable: Boolean = false,
        val positiveButtonContentDescription: String? = null,
        val positiveButtonPriority: ButtonPriority = ButtonPriority.PRIMARY,
        val qrCodeImageCallback: (() -> Unit)? = null
    )

    /**
     * A marker interface with no members, implemented by all three step enums.
     * OnboardingDetails.onboardingStep can therefore hold a step from any phase.
     * updateMidLoginOnboardingSteps takes an ArrayList of this type, so its signature accepts
     * pre-login and post-login entries as well as mid-login ones.
     */
    interface OnboardingStep

    /**
     * Generates intent to start the `PreLoginActivity` to continue pre-login onboarding.
     *
     * @param context The current context for which to generate the appropriate new intent.
     * @return An instance of `Intent`.
     */
    fun getPreLoginActivityIntent(context: Context?): Intent?

    /**
     * Generates intent to start the `PushNotificationSetupActivity` to continue to perform the mid-login steps for setting up push notifications.
     *
     * @param context The current context for which to generate the appropriate new intent.
     * @return An instance of `Intent`.
     */
    fun getPushNotificationSetupActivityIntent(context: Context?): Intent?

    /**
     * Generates intent to continue to perform the mid-login steps for accepting the org's terms and conditions.
     *
     * @param context The current context for which to generate the appropriate new intent.
     * @return An instance of `Intent`.
     */
    fun getOrgTermsConditionsActivityIntent(context: Context?): Intent

    /**
     * Generates intent to continue to perform the mid-login steps for setting up secondary login.
     *
     * @param context The current context for which to generate the appropriate new intent.
     * @return An instance of `Intent`.
     */
    fun getSecondaryLoginSetupActivityIntent(context: Context?): Intent?

    /**
     * Interface to listen for success and failure for an org's terms and conditions acceptation.
     */
    interface IOnAcceptOrgTermsConditionsListener {
        /**
         * Fires when an org's terms and conditions is successfully accepted.
         */
        fun onSucceeded()

        /**
         * Fires when an org's terms and conditions is unsuccessfully accepted.
         */
        fun onFailed()
    }

    /**
     * Interface to listen for success and failure for an org's terms and conditions retrieval.
     */
    interface IOnGetOrgTermsConditionsListener {
        /**
         * Fires when an org's terms and conditions is successfully retrieved.
         *
         * @param organizationTermsConditions The org's terms and conditions.
         */
        fun onSucceeded(organizationTermsConditions: String?)

        /**
         * Fires when an org's terms and conditions fails to be retrieved.
         */
        fun onFailed()
    }

    /**
     * Interface to listen to success and failure when enabling biometrics.
     */
    interface IOnEnableBiometricsListener {
        /**
         * Fires when biometrics is successfully enabled.
         */
        fun onSucceeded()

        /**
         * Fires when biometrics is unsuccessfully enabled.
         */
        fun onFailed()
    }
}

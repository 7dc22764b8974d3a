/*
 * Walks the onboarding flow before login under Robolectric: welcome, EULA, location and
 * organization selection. Compose screens are found through an empty compose rule, which reads
 * whatever activity ActivityScenario launched. Robolectric does not run activities the flow
 * starts. The tests pop them from nextStartedActivity, then either build them, as with the EULA
 * and scanner screens, and feed the result back, or answer the permission request by calling
 * onRequestPermissionsResult directly. A second launch in the first test shows that the accepted
 * EULA and the answered location step persist.
 */
package com.brivitra.patientengagement.onboarding

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.authentication.login.fragments.LoginActivity
import com.brivitra.patientengagement.onboarding.views.OnboardingEulaContentsView
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PreLoginActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Returns the first EditText in depth-first order, or null.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    /**
     * Nodes are found by their localized strings, not by tags.
     */
    private fun text(id: Int) = compose.onNodeWithText(context.getString(id))

    /** Get started, then the EULA screen it opens, answered with [button] (accept or back). */
    private fun getStartedAndAnswerTheEula(scenario: ActivityScenario<Activity>, button: Int) {
        text(R.string.wp_onboarding_welcome_get_started).performClick()
        // The click only records the start. The next started intent must be the EULA screen.
        val eula = shadowOf(context).nextStartedActivity
        assertEquals(OnboardingEulaContentsView::class.java.name, eula.component?.className)
        // The EULA activity is built from that same intent and the chosen button is clicked. Its
        // result code is then delivered to the launching activity as if the EULA had finished,
        // with no data. use closes the controller afterward.
        Robolectric.buildActivity(OnboardingEulaContentsView::class.java, eula).setup().use { controller ->
            text(button).performClick()
            scenario.onActivity { shadowOf(it).receiveResult(eula, shadowOf(controller.get()).resultCode, null) }
        }
    }

    /** Continue on the location page, then the system dialog answered with [result]. */
    private fun answerLocation(scenario: ActivityScenario<Activity>, result: Int) {
        text(R.string.wp_core_generic_continue).performClick()
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            // Granting in the shadow application first makes later permission checks agree with
            // the answer; on denial, nothing is granted.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(context).grantPermissions(*request.requestedPermissions)
            // Every requested permission receives the same result.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        }
    }

    @Test
    fun theEulaAndLocationPagesLeadToOrganizationSelectionAndAreNotShownAgain() {
        ActivityScenario.launch<Activity>(OnboardingComponentAPI().getPreLoginActivityIntent(context)).use {
            getStartedAndAnswerTheEula(it, R.string.wp_onboarding_eula_accept)
            text(R.string.wp_onboarding_location_title).assertIsDisplayed()
            answerLocation(it, PackageManager.PERMISSION_GRANTED)
            text(R.string.wp_onboarding_org_select_body_caption).assertIsDisplayed()
        }
        // A fresh launch goes straight to organization selection, so the welcome page never
        // appears.
        ActivityScenario.launch<Activity>(OnboardingComponentAPI().getPreLoginActivityIntent(context)).use {
            text(R.string.wp_onboarding_org_select_body_caption).assertIsDisplayed()
            text(R.string.wp_onboarding_welcome_get_started).assertDoesNotExist()
        }
    }

    @Test
    fun goingBackFromTheEulaStaysAndDecliningLocationStillReachesOrganizationSelection() {
        ActivityScenario.launch<Activity>(OnboardingComponentAPI().getPreLoginActivityIntent(context)).use {
            // Going back from the EULA leaves the welcome page showing, so the flow can be started
            // again.
            getStartedAndAnswerTheEula(it, R.string.wp_onboarding_eula_back)
            text(R.string.wp_onboarding_welcome_get_started).assertIsDisplayed()
            getStartedAndAnswerTheEula(it, R.string.wp_onboarding_eula_accept)
            answerLocation(it, PackageManager.PERMISSION_DENIED)
            text(R.string.wp_onboarding_org_select_body_caption).assertIsDisplayed()
        }
    }

    @Test
    fun aPendingOrganizationLinkStillShowsTheLocationPageThenOpensThatLogin() {
        // Marks a pending link to the LAKE organization's login, to be followed once onboarding is
        // done.
        val intent = OnboardingComponentAPI().getPreLoginActivityIntent(context)
            .putExtra("PendingOrgSelectDeeplink", true).putExtra("IAuthenticationComponentAPI#EXTRA_ORG_SELECT_ORG_ID", "LAKE")
        ActivityScenario.launch<Activity>(intent).use {
            getStartedAndAnswerTheEula(it, R.string.wp_onboarding_eula_accept)
            text(R.string.wp_onboarding_location_title).assertIsDisplayed()
            answerLocation(it, PackageManager.PERMISSION_GRANTED)
            // Several activities may have been started. The sequence pops them until the login
            // activity and ends at the first null, so first() throws NoSuchElementException if
            // none matches.
            val login = generateSequence { shadowOf(context).nextStartedActivity }.first { it.component?.className == LoginActivity::class.java.name }
            assertEquals("LAKE", login.getStringExtra("LoginFragment.OrgId"))
        }
    }

    @Test
    fun aScannedQrCodeOpensTheLoginOfItsOrganization() {
        // Location is already allowed, so the organization page follows the welcome page.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        ActivityScenario.launch<Activity>(OnboardingComponentAPI().getPreLoginActivityIntent(context)).use {
            getStartedAndAnswerTheEula(it, R.string.wp_onboarding_eula_accept)
            // performScrollTo brings the QR button into view first, so that the click lands on it.
            compose.onNodeWithText(context.getString(R.string.wp_org_selection_scan_qr_code)).performScrollTo().performClick()
            ShadowLooper.idleMainLooper()
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()

            // The organization selection activity shows its code entry as an AlertDialog. The test
            // types the organization id into its field and confirms.
            val scan = generateSequence { shadowOf(context).nextStartedActivity }.first { it.component?.className == OrgSelectionActivity::class.java.name }
            Robolectric.buildActivity(OrgSelectionActivity::class.java, scan).setup()
            val scanner = ShadowDialog.getLatestDialog() as AlertDialog
            editText(scanner.window!!.decorView)!!.setText("LAKE")
            scanner.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()

            val login = shadowOf(context).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, login.component?.className)
            assertEquals("LAKE", login.getStringExtra("LoginFragment.OrgId"))
        }
    }
}

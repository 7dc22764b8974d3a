package com.brivitra.patientengagement.onboarding

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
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

    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    @Test
    fun getStartedLeadsFromTheWelcomePageToTheNextStep() {
        ActivityScenario.launch<Activity>(OnboardingComponentAPI().getPreLoginActivityIntent(context)).use {
            compose.onNodeWithText(context.getString(R.string.wp_onboarding_welcome_get_started)).performClick()
            compose.onNodeWithText(context.getString(R.string.wp_onboarding_location_title)).assertIsDisplayed()
        }
    }

    @Test
    fun aScannedQrCodeOpensTheLoginOfItsOrganization() {
        // Location is already allowed, so the organization page follows the welcome page.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        ActivityScenario.launch<Activity>(OnboardingComponentAPI().getPreLoginActivityIntent(context)).use {
            compose.onNodeWithText(context.getString(R.string.wp_onboarding_welcome_get_started)).performClick()
            compose.onNodeWithText(context.getString(R.string.wp_org_selection_scan_qr_code)).performScrollTo().performClick()
            ShadowLooper.idleMainLooper()
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()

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

package com.brivitra.patientengagement.onboarding

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreLoginActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun getStartedLeadsFromTheWelcomePageToTheNextStep() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<Activity>(OnboardingComponentAPI().getPreLoginActivityIntent(context)).use {
            compose.onNodeWithText(context.getString(R.string.wp_onboarding_welcome_get_started)).performClick()
            compose.onNodeWithText(context.getString(R.string.wp_onboarding_location_title)).assertIsDisplayed()
        }
    }
}

/*
 * Drives the preferences screen through Compose under Robolectric. One test taps the label of the
 * second toggle and checks that its state survives an activity recreation. The other opens About
 * and looks in the dialog's message for the version and the current year.
 */
package epic.mychart.android.library.preferences

import android.widget.TextView
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MyChartPreferencesActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MyChartPreferencesActivity>()

    @Test
    fun switchIsStoredAndReadBackAfterRecreation() {
        // The switch is picked by position among the toggleable nodes, so adding or reordering a
        // toggle above it changes which switch this test checks.
        val customServerSwitch = composeRule.onAllNodes(isToggleable())[1]
        customServerSwitch.assertIsOff()
        composeRule.onNodeWithText("Use a custom server").performClick()
        customServerSwitch.assertIsOn()

        composeRule.activityRule.scenario.recreate()

        // The node is looked up again because the recreated activity has a new composition.
        composeRule.onAllNodes(isToggleable())[1].assertIsOn()
    }

    @Test
    fun aboutShowsTheVersionAndTheYear() {
        composeRule.onNodeWithText("About").performClick()
        composeRule.waitForIdle()

        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The year comes from the clock when the test runs, and the message is also the failure
        // text.
        assertTrue(message, message.contains("1.0") && message.contains(Calendar.getInstance().get(Calendar.YEAR).toString()))
    }
}

/*
 * Exercises deep-link handling from URL to feature type, parameters, access check and launch
 * intent. The current user is parsed from JSON that enables only HealthLinks. Links to features
 * that resolve produce an intent for the feature's activity. A link whose feature this user lacks
 * gets MISSING_SECURITY from checkAccess and no intent from buildIntent.
 */
package epic.mychart.android.library.general

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.google.gson.Gson
import epic.mychart.android.library.healthlinks.HealthLinksActivity
import epic.mychart.android.library.springboard.BaseFeatureType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkHelperTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        // The current user is static, so it is cleared after every test.
        WPUser.setCurrentUser(null)
    }

    @Test
    fun linksResolveToTheirFeatureAndALinkToAMissingFeatureIsRefused() {
        // Only the account ID and the list of enabled features are set on this user.
        WPUser.setCurrentUser(
            Gson().fromJson("""{"AccountID": "B300", "FeatureInformation": {"EnabledFeatures": ["HealthLinks"]}}""", WPUser::class.java)
        )

        val checklist = DeepLink("epichttp://checklist?csn=42&uci=U-1")
        assertEquals(BaseFeatureType.CHECKLIST, DeepLinkHelper.resolveFeatureType(checklist))
        // Parameters come back in query-string order, csn before uci, with values left as strings.
        assertEquals(listOf("csn" to "42", "uci" to "U-1"), DeepLinkHelper.buildParameters(checklist).map { it.name to it.value })
        // The string overload resolves the same host to HEALTH_CONNECTIONS when
        // workflow=connection-list is given.
        assertEquals(BaseFeatureType.HEALTH_CONNECTIONS, DeepLinkHelper.resolveFeatureType("epichttp://trackmyhealth?workflow=connection-list"))

        // The link is built from a scheme, a feature identifier and a parameter map. The
        // sourceWorkflow value has to come out later as the screen's source-workflow extra.
        val healthLinks = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_LINKS, mapOf("sourceWorkflow" to "other"))
        assertEquals(BaseFeatureType.HEALTH_LINKS, healthLinks.getFeatureType())
        val intent = DeepLinkHelper.buildIntent(healthLinks, context)!!
        assertEquals(HealthLinksActivity::class.java.name, intent.component?.className)
        assertEquals("other", intent.getStringExtra(HealthLinksActivity.EXTRA_SOURCE_WORKFLOW))

        // Track My Health needs a feature this user lacks: refused, and nothing is opened.
        val trackMyHealth = DeepLink("epichttp://trackmyhealth")
        assertEquals(AccessResult.MISSING_SECURITY, DeepLinkManager.checkAccess(trackMyHealth, WPUser.activePerson))
        // For the refused link no intent is built at all, so there is nothing for a caller to
        // start.
        assertNull(DeepLinkHelper.buildIntent(trackMyHealth, context))
    }
}

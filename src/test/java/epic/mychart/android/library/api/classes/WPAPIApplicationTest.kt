/*
 * Checks what the component API registry holds once Robolectric has created the application from
 * the manifest. A single MyChartRefComponentAPI object must be returned for the Application key,
 * for the MyChartRef key and as the authentication hosting-application instance. Each listed
 * feature key only needs some registration.
 */
package epic.mychart.android.library.api.classes

import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import epic.mychart.android.library.utilities.MyChartRefComponentAPI
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WPAPIApplicationTest {
    @Test
    fun theApplicationRegistersTheComponentAPIs() {
        // This fails first if the manifest application is not a WPAPIApplication, before any
        // registry lookup runs.
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is WPAPIApplication)
        val provider = ComponentAPIProvider.getInstance()
        val application = provider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        assertTrue(application is MyChartRefComponentAPI)
        // assertSame, not equality: the very same instance must be registered under both keys.
        assertSame(application, provider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java))
        assertSame(application, IAuthenticationComponentHostingApplication.getInstance())
        for (key in listOf(ComponentAPIKey.Authentication, ComponentAPIKey.Onboarding, ComponentAPIKey.HomePage,
                ComponentAPIKey.DeepLinkManager, ComponentAPIKey.Checklist, ComponentAPIKey.ContinuingCare)) {
            // The key name is used as the failure message, so a missing registration reports which
            // key it was.
            assertNotNull(key.name, provider.getComponentAPI(key, IComponentAPI::class.java))
        }
    }
}

/*
 * Shows either the bundled EULA asset or the organization's privacy policy in Compose, chosen by
 * the USE_PRIVACY_URL extra, and reports the user's choice through the activity result. onCreate
 * applies the theme, reads the extra, builds both URLs and passes EulaContent three callbacks.
 * Accepting either document finishes with RESULT_OK, and only EULA acceptance also sets the flag.
 * Going back finishes with RESULT_CANCELED.
 */
package com.brivitra.patientengagement.onboarding.views

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.UiUtils

/**
 * This class is responsible for presenting the contents of the EULA or the privacy policy
 */
class OnboardingEulaContentsView : ComponentActivity() {
    /**
     * Defaults to false, so an intent without extras shows the EULA.
     */
    private var usePrivacyUrl : Boolean = false
    private val applicationComponentAPI: IApplicationComponentAPI? = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        UiUtils.applyTheme(this, PEThemeProvider.getTheme());

        if (intent.extras != null) {
            // getBoolean yields false when the key is absent, so only an explicit true selects the
            // privacy policy.
            usePrivacyUrl = intent.extras!!.getBoolean("USE_PRIVACY_URL")
        }

        // Null when no application component is registered; the privacy case then passes a null
        // URL.
        val privacyPolicyUrl = applicationComponentAPI?.getPrivacyPolicyUrl()
        val eulaUrl = "file:///android_asset/${getEulaAssetName(this)}.html"

        setContent {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
                // The privacy case passes the organization's privacy policy URL where the EULA case
                // passes the asset URL.
                EulaContent(usePrivacyUrl,
                    if (usePrivacyUrl) privacyPolicyUrl else eulaUrl,
                    ::acceptEULAFromContentView,
                    ::acceptPrivacyPolicyFromContentView,
                    ::returnFromEULAOrPrivacyPolicy
                )
            }
        }
    }

    private fun acceptEULAFromContentView() {
        // Recorded where IMyChartRefComponentAPI.hasAcceptedEula reads it.
        ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)?.markFlagSet()
        // The result is set before finish so the launching activity receives it.
        setResult(RESULT_OK)
        finish()
    }

    private fun acceptPrivacyPolicyFromContentView() {
        setResult(RESULT_OK)
        finish()
    }

    private fun returnFromEULAOrPrivacyPolicy() {
        // Cancelling records no acceptance, so the caller can tell declining apart from accepting.
        setResult(RESULT_CANCELED)
        finish()
    }
}

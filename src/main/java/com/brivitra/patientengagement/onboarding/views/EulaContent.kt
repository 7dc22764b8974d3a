/*
 * Lays out the EULA or privacy-policy screen in Compose: a WebView fills the space above a row
 * holding a back button and one accept button. The accept button's handler depends on
 * usePrivacyUrl. getEulaAssetName reads the asset name from a string resource.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.onboarding.R

/**
 * The name (without ".html") of the EULA in the app's assets.
 */
fun getEulaAssetName(context: Context): String = context.getString(R.string.wp_onboarding_eula_asset_name)

/**
 * The EULA (a page in the app's assets) or the privacy policy (the organization's page), with
 * buttons to accept it or go back.
 */
@Composable
fun EulaContent(
    usePrivacyUrl: Boolean,
    url: String?,
    onAcceptEula: () -> Unit,
    onAcceptPrivacyPolicy: () -> Unit,
    onReturn: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The factory builds the WebView once. update runs after that and on later recompositions,
        // loading url whenever it is not null; a null url loads nothing.
        AndroidView(
            factory = { WebView(it) },
            update = { webView -> url?.let { webView.loadUrl(it) } },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
        Row(modifier = Modifier.padding(16.dp)) {
            // Back only calls onReturn.
            TextButton(onClick = onReturn) { Text(stringResource(R.string.wp_onboarding_eula_back)) }
            // With usePrivacyUrl true the button calls onAcceptPrivacyPolicy, otherwise
            // onAcceptEula; the label is the same either way.
            Button(onClick = if (usePrivacyUrl) onAcceptPrivacyPolicy else onAcceptEula, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.wp_onboarding_eula_accept))
            }
        }
    }
}

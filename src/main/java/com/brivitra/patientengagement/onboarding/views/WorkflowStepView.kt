/*
 * Draws one onboarding page from an OnboardingDetails. workflowStepView stacks the header, images,
 * body, dots, spinner and buttons in a column, and each optional part appears only when its field
 * is set. ProgressDots picks the pre-login or mid-login step list. OnboardingView wraps a page for
 * a pager, and WelcomeView is a fixed first page with one button.
 */
package com.brivitra.patientengagement.onboarding.views

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingDetails
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.onboarding.R

/**
 * One onboarding page: title, picture, caption, body, progress dots and its buttons.
 */
@Composable
fun workflowStepView(details: OnboardingDetails) {
    // Back is intercepted only when the page supplies a back action.
    details.backHandlerAction?.let { BackHandler(onBack = it) }
    // The scroll modifier comes before the padding, so the padding scrolls with the content.
    val scroll = if (details.isScrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier
    Column(
        modifier = Modifier.fillMaxSize().then(scroll).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(text = details.headerTitle, style = MaterialTheme.typography.subtitle1, modifier = Modifier.semantics { heading() })
        // Both picture sizes carry no content description, so accessibility services skip them.
        Image(painter = painterResource(details.headerImage), contentDescription = null, modifier = Modifier.size(120.dp))
        details.extraHeaderImages?.forEach {
            Image(painter = painterResource(it), contentDescription = null, modifier = Modifier.size(48.dp))
        }
        details.bodyCaption?.let { Text(text = it, style = MaterialTheme.typography.h5, textAlign = TextAlign.Center) }
        // The body becomes clickable only when a link action is given.
        val link = details.bodyLinkAction?.let { Modifier.clickable(onClick = it) } ?: Modifier
        Text(text = details.bodyContent, textAlign = TextAlign.Center, modifier = link)
        ProgressDots(details)
        // The spinner sits below the dots and hides none of the buttons.
        if (details.showProgressIndicator) CircularProgressIndicator()
        Spacer(modifier = Modifier.height(8.dp))
        if (details.displayButton) {
            val description = details.positiveButtonContentDescription
            // The description is set only when one is given; otherwise the button is read by its
            // text.
            val buttonModifier = Modifier.fillMaxWidth().semantics { if (description != null) contentDescription = description }
            // PRIMARY gives a filled button and any other priority an outlined one; both run the
            // same action.
            if (details.positiveButtonPriority == ButtonPriority.PRIMARY) {
                Button(onClick = details.positiveButtonAction, modifier = buttonModifier) { Text(details.positiveButtonText) }
            } else {
                OutlinedButton(onClick = details.positiveButtonAction, modifier = buttonModifier) { Text(details.positiveButtonText) }
            }
        }
        details.qrCodeImageCallback?.let {
            TextButton(onClick = it) { Text(text = stringResource(R.string.wp_org_selection_scan_qr_code)) }
        }
        // The negative button appears only when it has text, and a null action makes its click do
        // nothing.
        details.negativeButtonText?.let { text ->
            TextButton(onClick = details.negativeButtonAction ?: {}, modifier = Modifier.fillMaxWidth()) { Text(text) }
        }
    }
}

/** One dot per step of the current phase; the dot of this page's step is filled. */
@Composable
private fun ProgressDots(details: OnboardingDetails) {
    // Pre-login dots take precedence over mid-login ones; with neither list, nothing is drawn.
    val dots: List<IOnboardingComponentAPI.OnboardingStep> = details.preLoginStepDots ?: details.midLoginStepDots ?: return
    // A single step draws no dots.
    if (dots.size < 2) return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        dots.forEach { step ->
            val color = if (step == details.onboardingStep) MaterialTheme.colors.primary else Color.LightGray
            Box(modifier = Modifier.size(8.dp).background(color, CircleShape))
        }
    }
}

/**
 * A pre-login pager page. The page the pager shows is announced to accessibility services.
 */
@Composable
fun OnboardingView(details: OnboardingDetails, isCurrent: Boolean) {
    // Only the box of the current page gets heading semantics; other pages carry none.
    Box(modifier = Modifier.fillMaxSize().semantics { if (isCurrent) heading() }) {
        workflowStepView(details)
    }
}

/** The first pre-login page. */
@Composable
fun WelcomeView(onGetStarted: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(text = stringResource(R.string.wp_onboarding_welcome_title), style = MaterialTheme.typography.h4, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = stringResource(R.string.wp_onboarding_welcome_content), textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(32.dp))
        Button(onClick = onGetStarted, modifier = Modifier.fillMaxWidth()) {
            Text(text = stringResource(R.string.wp_onboarding_welcome_get_started))
        }
    }
}

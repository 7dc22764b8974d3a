/*
 * Draws a scrollable editor for site-wide theme overrides: a button that runs
 * configureUglySweater, then one section per style with a header and a text field for each
 * attribute key. The views keep no settings of their own. Field values come from themeSettings,
 * and every edit goes back through onUpdateSetting, so the caller owns the settings.
 * SiteWideOverrideView lays out the sections and SiteWideStyleView draws each one.
 */
package com.brivitra.patientengagement.core.session.theme.override

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.compose.MyChartTextField
import com.brivitra.patientengagement.core.compose.plainText
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.IBaseStyle
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * Shown only in the IDE preview. The callbacks do nothing, so edits and the button have no effect
 * there.
 */
@Preview(showBackground = true)
@Composable
private fun PreviewSiteWideOverrideView() {
    // Settings are built from the default styles, so every preview field shows a value.
    SiteWideOverrideView(
        themeStyles = SiteWideThemeOverrideActivity.defaultStyles,
        themeSettings = SiteWideThemeOverrideActivity.buildSettings(SiteWideThemeOverrideActivity.defaultStyles),
        onUpdateSetting = { _, _, _ -> },
        configureUglySweater = {}
    )
}

/**
 * Takes the styles to list and the settings that fill them. onUpdateSetting gets the style name,
 * attribute and new text, and configureUglySweater runs when the top button is clicked.
 */
@Composable
fun SiteWideOverrideView(themeStyles: List<IBaseStyle>, themeSettings: ThemeSettings, onUpdateSetting: (styleName: String, attribute: String, newValue: String) -> Unit, configureUglySweater: () -> Unit) {
    // rememberScrollState keeps the scroll position across recompositions, so edits do not jump
    // the list back to the top.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
    ) {
        // The factory builds the button view once, and its type, text, tone and click handler are
        // set only there.
        AndroidView(
            factory = { context ->
                CoreButton(context).apply {
                    type = CoreButton.ButtonType.STANDARD
                    text = "Use Ugly Sweater"
                    priority = ButtonPriority.PRIMARY
                    tone = ButtonTone.POSITIVE
                    setOnClickListener {
                        configureUglySweater()
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
        )
        // Dividers go only between styles, so three styles get two lines.
        themeStyles.forEachIndexed { index, style ->
            if (index != 0) {//Don't add a line at the start
                // A 1dp-high Spacer with a background draws the divider line.
                Spacer(
                    Modifier
                        .height(1.dp)
                        .background(color = Color.LightGray)
                        .fillMaxWidth()
                )
            }
            // Every section gets the same settings and callback, and finds its own values by style
            // name.
            SiteWideStyleView(style, themeSettings, onUpdateSetting)
        }
    }
}

/**
 * Draws one style: its name as an H3 header, then a single-line field for each attribute key, with
 * the key as the hint.
 */
@Composable
fun SiteWideStyleView(themeStyle: IBaseStyle?, themeSettings: ThemeSettings, onUpdateSetting: (styleName: String, attribute: String, newValue: String) -> Unit) {
    Column(
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
    ) {
        // Returning here still leaves the padded Column in place, so a null style shows as empty
        // space with no header or fields.
        if (themeStyle == null) {
            return
        }
        // The same name is the lookup key into themeSettings and the first argument of every
        // reported edit, so it must match the setting's name.
        plainText(
            themeStyle.name,
            modifier = Modifier
                .padding(top = 8.dp, bottom = 8.dp),
            fontRamp = FontRamp.H3
        )
        // Each field reads its value from the first setting whose name matches this style, and
        // shows an empty string when there is no such setting or attribute. Every edit reports the
        // style name, attribute and new text upward.
        themeStyle.attributeKeys.forEach { attribute ->
            MyChartTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                hint = attribute,
                singleLine = true,
                startingValue = themeSettings.styles.firstOrNull() { it.name == themeStyle.name }?.getAttributeValue(attribute) ?: "", onTextChangedCallback = { onUpdateSetting(themeStyle.name, attribute, it) }
            )
        }
    }
}

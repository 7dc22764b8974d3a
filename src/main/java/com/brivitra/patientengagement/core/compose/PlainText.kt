/*
 * Composables that draw a Material Text styled from StyleProvider's default text style for a font
 * ramp, from a string or from a string resource.
 */
package com.brivitra.patientengagement.core.compose

import androidx.annotation.StringRes
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.StyleProvider

/**
 * Text drawn in the color, size and weight of the text style of the given font ramp.
 */
@Composable
fun plainText(text: String, modifier: Modifier = Modifier, fontRamp: FontRamp = FontRamp.Body) {
    val style = StyleProvider.getDefaultTextStyle(fontRamp)
    // Bold styles map to SemiBold; the style's color int becomes a Compose Color and its font size
    // is used directly as sp, so 14 gives 14.sp.
    Text(
        text = text,
        modifier = modifier,
        color = Color(style.getTextColor(true)),
        fontSize = style.getFontSize().sp,
        fontWeight = if (style.isBold()) FontWeight.SemiBold else FontWeight.Normal
    )
}

/**
 * [plainText] of a string resource.
 */
@Composable
fun textFromResource(@StringRes textRes: Int, modifier: Modifier = Modifier, fontRamp: FontRamp = FontRamp.Body) {
    // stringResource resolves in the composition, so the text follows configuration changes such
    // as locale.
    plainText(stringResource(textRes), modifier, fontRamp)
}

/*
 * A password entry field built from MyChartTextField with an eye icon laid over its end edge that
 * switches masking on and off. Two remembered values, the hidden flag and the transformation
 * method, must change together: the click handler flips the flag and then rebuilds the
 * transformation from it. The icon image follows the same flag.
 */
package com.brivitra.patientengagement.core.compose

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.R

/**
 * The hint resource is labelId when it is non-null, otherwise hintId. The plain label string is
 * passed separately as the hint.
 */
@Composable
fun MyChartSecureTextField(
    @StringRes labelId: Int? = null,
    label: String? = null,
    onTextChangedCallback: (String) -> Unit,
    startingValue: String,
    @StringRes hintId: Int? = null,
    validator: Validator = Validator.None,
    onDone: (() -> Unit)? = null
) {
    // The field starts masked. remember keeps the flag across recompositions but not across a
    // configuration change.
    var isPasswordHidden by remember { mutableStateOf(true) }
    // A null transformation shows the text in plain form. A non-null one masks it.
    var passwordTransformation by remember { mutableStateOf<PasswordTransformationMethod?>(PasswordTransformationMethod()) }

    // Box lets the icon sit on top of the field, aligned to its center end.
    Box {
        // The password input type is sent whatever the visibility state is, so only the
        // transformation decides what is drawn.
        MyChartTextField(
            modifier = Modifier.fillMaxWidth(),
            hintRes = labelId ?: hintId,
            hint = label,
            onTextChangedCallback = onTextChangedCallback,
            startingValue = startingValue,
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            transformationMethod = passwordTransformation,
            validator = validator,
            onEditorAction = onDone
        )
        // Eye icon toggles whether the entered text is masked
        Image(
            painter = painterResource(id = if (isPasswordHidden) R.drawable.wp_eye_crossed_out else R.drawable.wp_eye),
            contentDescription = null,
            colorFilter = ColorFilter.tint(Color(LocalContext.current.getColor(R.color.wp_Grey))),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(44.dp)
                .aspectRatio(1f, true)
                .padding(8.dp)
                .clickable {
                    // Flip the flag first, because the next line reads the new value: hidden
                    // becomes true, so a fresh mask is set.
                    isPasswordHidden = !isPasswordHidden
                    passwordTransformation = if (isPasswordHidden) PasswordTransformationMethod() else null
                }
        )
    }
}

@Preview
@Composable
private fun PreviewMyChartSecureTextField() {
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The four cases are empty, with a value, an empty label, and no label or resource at all.
        MyChartSecureTextField(label = "Hint", onTextChangedCallback = {}, startingValue = "")
        MyChartSecureTextField(label = "Hint", onTextChangedCallback = {}, startingValue = "Value")
        MyChartSecureTextField(label = "", onTextChangedCallback = {}, startingValue = "")
        MyChartSecureTextField(onTextChangedCallback = {}, startingValue = "Value")
    }
}

package com.brivitra.patientengagement.core.compose.bar.menu.item

import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI

/**
 * A menu item which launches the App Preferences component.
 * @param onDismiss A callback to dismiss the bar menu.
 */
@Composable
fun appPreferencesMenuItem(onDismiss: () -> Unit) {
    // Captured during composition, since onClick cannot read composition locals.
    val context = LocalContext.current

    // The menu is dismissed before the activity starts.
    DropdownMenuItem(
        onClick = {
            onDismiss()

            getMyChartRefComponentAPI()?.getAppPreferencesIntent(context)?.let(context::startActivity)
        },
        content = AppPreferencesMenuItemLabel
    )
}

package com.brivitra.patientengagement.core.compose.bar.menu.item

import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI

/**
 * A menu item to go back to the landing page screen.
 * @param onDismiss A callback to dismiss the bar menu.
 */
@Composable
fun switchOrganizationsMenuItem(onDismiss: () -> Unit) {
    val context = LocalContext.current

    // The landing page is requested before the menu is dismissed; without an application API only
    // the dismissal happens.
    DropdownMenuItem(
        onClick = {
            getApplicationComponentAPI()?.showLandingPage(context)
            onDismiss()
        },
        content = SwitchOrganizationsMenuItemLabel
    )
}

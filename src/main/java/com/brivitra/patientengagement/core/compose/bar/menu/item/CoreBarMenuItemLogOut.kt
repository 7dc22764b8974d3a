package com.brivitra.patientengagement.core.compose.bar.menu.item

import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI

/**
 * A menu item to log out.
 * @param onDismiss A callback to dismiss the bar menu.
 */
@Composable
fun logOutMenuItem(onDismiss: () -> Unit) {
    // Nothing is shown when the application API reports this as disabled
    if (getApplicationComponentAPI()?.shouldEnableLogoutButton() == false)
        return

    // Captured during composition, since onClick cannot read composition locals.
    val context = LocalContext.current

    DropdownMenuItem(
        onClick = {
            getApplicationComponentAPI()?.apply {
                // Skipped when the application API is absent; the menu is still dismissed.
                logOut(context)
            }
            onDismiss()
        },
        content = LogOutMenuItemLabel
    )
}

@Composable
private fun renderLogOutPreview() {
    // Preview with a no-op dismiss callback.
    logOutMenuItem({})
}

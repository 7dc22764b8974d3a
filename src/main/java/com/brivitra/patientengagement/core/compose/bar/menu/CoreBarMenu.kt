/*
 * Fills a ComposeView with the three bar menu items in a column, handing each the same dismiss
 * callback; JvmName lets Java call it as CoreBarMenu.setBarMenuItems.
 */
@file:JvmName("CoreBarMenu")

package com.brivitra.patientengagement.core.compose.bar.menu

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.platform.ComposeView
import com.brivitra.patientengagement.core.compose.bar.menu.item.appPreferencesMenuItem
import com.brivitra.patientengagement.core.compose.bar.menu.item.logOutMenuItem
import com.brivitra.patientengagement.core.compose.bar.menu.item.switchOrganizationsMenuItem

/**
 * Shows the bar menu items (app preferences, switch organizations, log out) in [view].
 * @param onDismiss Dismisses the menu that holds them.
 */
fun setBarMenuItems(view: ComposeView, onDismiss: Runnable) = view.setContent {
    Column {
        // onDismiss::run adapts the Runnable to the Kotlin function each item takes; the call
        // order here is the order shown.
        appPreferencesMenuItem(onDismiss::run)
        switchOrganizationsMenuItem(onDismiss::run)
        logOutMenuItem(onDismiss::run)
    }
}

package com.brivitra.patientengagement.core.compose.bar.menu.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.plainText

/**
 * The item label for the compose Switch Organizations bar menu item.
 */
internal val SwitchOrganizationsMenuItemLabel: @Composable RowScope.() -> Unit = {
    plainText(
        stringResource(R.string.wp_core_bar_menu_switch_organizations),
    )
}

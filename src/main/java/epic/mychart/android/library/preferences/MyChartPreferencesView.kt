/*
 * Draws a scrollable settings list in Compose. MyChartPreferencesView walks the groups, skips
 * those with no available items and puts dividers between the rest. Each group view then picks a
 * row by item type: an action button, a text field in a dialog, a single-choice list in a dialog,
 * or a switch. Every row shows its title and optional summary through the shared details view. The
 * editable rows keep remembered state seeded from the item's stored value and take back whatever
 * each setter returns after a change; in inspection mode they never read the stored value.
 */
package epic.mychart.android.library.preferences

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brivitra.patientengagement.core.compose.MyChartTextField
import com.brivitra.patientengagement.core.compose.plainText
import com.brivitra.patientengagement.core.compose.textFromResource
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.UiUtils
import epic.mychart.android.library.R

/**
 * An action row with no state: a tap anywhere across its width calls performAction with the
 * captured context.
 */
@Composable
fun MyChartPreferencesButtonView(buttonItem: ActionPreference) {
    // Captured here because performAction needs a Context and the click lambda runs outside
    // composition.
    val context = LocalContext.current
    // Ensure the layout fills the width
    val buttonContainerModifier = Modifier
        .clickable { buttonItem.performAction(context) }
        .fillMaxWidth()

    // The clickable comes before fillMaxWidth, so its touch area spans the whole row, not just the
    // text.
    Row(
        modifier = buttonContainerModifier
    ) {
        MyChartPreferencesItemDetailsView(buttonItem)
    }
}

/**
 * A text setting shown as a row. A tap opens a dialog holding a draft that only OK stores. Both
 * the dialog flag and the draft live in remember, so they last across recompositions of this row.
 */
@Composable
fun MyChartPreferencesEditTextView(editTextItem: TextPreference) {
    // Kept for the OK click, which runs outside composition and needs a Context for
    // setCustomValue.
    val context = LocalContext.current
    // True under Compose previews and layout inspection, where no stored setting is read.
    val isPreview = LocalInspectionMode.current
    // The dialog is closed on first composition and opens when the row is clicked.
    val showEditText = remember { mutableStateOf(false) }
    // Inspection mode never reads customValue and starts from an empty string; otherwise the draft
    // begins as the stored value.
    val editedText = remember { mutableStateOf(if (isPreview) "" else editTextItem.getCustomValue()) }

    // Opening does not reset the draft; it relies on every close path having left it equal to the
    // stored or newly set value.
    val editTextContainerModifier = Modifier
        .clickable { showEditText.value = true }
        .fillMaxWidth()

    Row(
        modifier = editTextContainerModifier
    ) {
        // The row shows the item's title and summary, not the current text value.
        MyChartPreferencesItemDetailsView(editTextItem)
    }

    // The dialog exists only while this flag is true; setting it false removes the dialog on the
    // next recomposition.
    if (showEditText.value) {
        // Cancel and outside-dismiss share this reset, so reopening the dialog shows the stored
        // value rather than an abandoned edit.
        val clearDialogAndSaveState = {
            editedText.value = editTextItem.getCustomValue()
            showEditText.value = false
        }
        // Back presses and outside taps reach onDismissRequest.
        Dialog(onDismissRequest = { clearDialogAndSaveState() }) {
            Surface(
                shape = RoundedCornerShape(size = 2.dp),
                color = Color.White
            ) {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    // The field is seeded from the draft and each change is copied back into it,
                    // so OK stores exactly the text on screen.
                    MyChartTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp, bottom = 8.dp),
                        hintRes = editTextItem.titleRes,
                        onTextChangedCallback = { editedText.value = it },
                        startingValue = editedText.value,
                        singleLine = true
                    )
                    // Cancel and OK sit side by side, centered.
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        textFromResource(
                            R.string.wp_generic_cancel,
                            modifier = Modifier
                                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                                .clickable { clearDialogAndSaveState() },
                            fontRamp = FontRamp.Link
                        )
                        textFromResource(
                            R.string.wp_generic_ok,
                            modifier = Modifier
                                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                                .clickable {
                                    // The field takes the value that setCustomValue returns, not
                                    // the typed text, so after OK the draft always matches what
                                    // the setter reports as stored.
                                    editedText.value =
                                        editTextItem.setCustomValue(context, editedText.value)
                                    // The dialog closes only after setCustomValue has returned.
                                    showEditText.value = false
                                },
                            fontRamp = FontRamp.Link
                        )
                    }
                }
            }
        }
    }
}

/**
 * The title is always shown. The summary line appears only when getSummaryRes() is non-null.
 */
@Composable
fun MyChartPreferencesItemDetailsView(item: BasePreference) {
    // The 16dp above and below sets the spacing of every row type, since all of them draw through
    // this view.
    val detailsContainerModifier = Modifier
        .padding(top = 16.dp, bottom = 16.dp)

    // The title sits above the optional summary; nothing else is drawn.
    Column(
        modifier = detailsContainerModifier
    ) {
        // Title
        textFromResource(
            item.titleRes,
            fontRamp = FontRamp.Body
        )

        // Subtitle (if available)
        item.summaryRes?.let { summaryRes ->
            textFromResource(
                summaryRes,
                fontRamp = FontRamp.Subtle
            )
        }
    }
}

/**
 * Draws the group title unconditionally and renders only items whose isAvailable() is true.
 * Callers are expected to skip groups with no available items.
 */
@Composable
fun MyChartPreferencesGroupView(theme: IPETheme, group: PreferenceChoices) {
    // The 16dp side padding lines up the group title with its rows; dividers drawn by the caller
    // sit outside it and span the full width.
    Column(
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp)
    ) {
        // Section title
        textFromResource(
            group.getTitleRes(),
            Modifier.padding(top = 8.dp, bottom = 8.dp),
            FontRamp.H3
        )

        // List of items
        group.getItems().forEach { item ->
            if (item.isAvailable()) {
                // An available item of a type not listed here draws nothing, since this when has
                // no else branch.
                when (item) {
                    is TextPreference -> MyChartPreferencesEditTextView(item)
                    is ActionPreference -> MyChartPreferencesButtonView(item)
                    is SwitchPreference -> MyChartPreferencesToggleSwitchView(theme, item)
                    is PhonebookPreference -> MyChartPreferencesListView(theme, item)
                }
            }
        }
    }
}

/**
 * A single-choice setting: a tap opens a dialog of radio rows, and picking one stores it at once.
 */
@Composable
fun MyChartPreferencesListView(
    theme: IPETheme,
    listItem: PhonebookPreference
) {
    // Needed by setPhonebookValue in the click handlers, which run outside composition.
    val context = LocalContext.current
    val isPreview = LocalInspectionMode.current
    val showListDialog = remember { mutableStateOf(false) }
    // Inspection mode starts with an empty selection, so no option is marked.
    val selectedValue = remember { mutableStateOf(if (isPreview) "" else listItem.getPhonebookValue()) }

    // Opening leaves the selection as the last close set it, so the saved option is the one
    // marked.
    val listContainerModifier = Modifier
        .clickable { showListDialog.value = true }
        .fillMaxWidth()

    // Row for selectable item in the list
    Row(
        modifier = listContainerModifier
    ) {
        // The row shows the item's title and summary, not the chosen option.
        MyChartPreferencesItemDetailsView(listItem)
    }

    if (showListDialog.value) {
        // Dismissing outside the dialog discards the pending selection, the same as Cancel.
        Dialog(onDismissRequest = {
            selectedValue.value = listItem.getPhonebookValue()
            showListDialog.value = false
        }) {
            Surface(
                shape = RoundedCornerShape(size = 2.dp),
                color = Color.White
            ) {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    // The dialog title is fixed text, not the item's own title.
                    textFromResource(
                        R.string.wp_preferences_phonebook_title,
                        fontRamp = FontRamp.H4
                    )
                    // Options commit at once: a click on the row or on the radio button saves the
                    // value and closes the dialog. There is no OK step.
                    listItem.getPhonebookOptions().forEach { (entry, value) ->
                        Row(
                            modifier = Modifier
                                .clickable {
                                    // Selection state takes the value returned by
                                    // setPhonebookValue, so the marked radio reflects what the
                                    // setter reports.
                                    selectedValue.value =
                                        listItem.setPhonebookValue(context, value)
                                    // Example: with options Home=h and Mobile=m and h stored, Home
                                    // is marked. A tap on Mobile stores m, marks whatever the
                                    // setter returns and closes.
                                    showListDialog.value = false
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The match is on the option value, not the displayed entry text.
                            RadioButton(
                                selected = value == selectedValue.value,
                                onClick = {
                                    selectedValue.value =
                                        listItem.setPhonebookValue(context, value)
                                    showListDialog.value = false
                                },
                                colors = RadioButtonDefaults.colors(selectedColor = Color(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)), unselectedColor = Color.LightGray)
                            )
                            // Full width, so the rest of the row is part of its clickable area.
                            plainText(
                                text = entry,
                                modifier = Modifier
                                    .fillMaxWidth(),
                                fontRamp = FontRamp.Body
                            )
                        }
                    }
                    // Row for closing or canceling selection
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Cancel is the only button, since a choice already saves on tap.
                        textFromResource(
                            R.string.wp_generic_cancel,
                            modifier = Modifier
                                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                                .clickable {
                                    // Resets to the stored value so the next open marks the saved
                                    // option.
                                    selectedValue.value = listItem.getPhonebookValue()
                                    showListDialog.value = false
                                },
                            fontRamp = FontRamp.Link
                        )
                    }
                }
            }
        }
    }
}

/**
 * A boolean setting drawn as a row with a trailing switch; both the row and the switch change it.
 */
@Composable
fun MyChartPreferencesToggleSwitchView(
    theme: IPETheme,
    toggleSwitchItem: SwitchPreference
) {
    // Captured for setEnabled, which the click and change handlers call outside composition.
    val context = LocalContext.current
    val isPreview = LocalInspectionMode.current
    // Inspection mode starts the switch off without reading isEnabled.
    val isSwitchOn = remember { mutableStateOf(if (isPreview) false else toggleSwitchItem.isEnabled()) }

    // The shown state is whatever setEnabled returns, so if the setter reports the old value, the
    // switch stays where it was.
    val switchOnChange = { it: Boolean ->
        isSwitchOn.value = toggleSwitchItem.setEnabled(context, it)
    }

    // Row for each setting with toggle switch
    Row(
        modifier = Modifier
            .clickable {
                // Tapping anywhere on the row goes through the same setter path as the switch
                // itself.
                switchOnChange(!isSwitchOn.value)
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the text take the remaining width and keeps the switch at the end of the
        // row.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            MyChartPreferencesItemDetailsView(toggleSwitchItem)
        }
        // onCheckedChange is the same lambda as the row click, so either path calls setEnabled
        // once per change.
        Switch(
            checked = isSwitchOn.value,
            onCheckedChange = switchOnChange,
            colors = UiUtils.getSwitchColors(context, theme)
        )
    }
}

/**
 * Example: groups A with 2 available items, B with none and C with 1 draw as A, divider, C; B adds
 * neither a title nor a divider.
 */
@Composable
fun MyChartPreferencesView(theme: IPETheme, preferences: List<PreferenceChoices>) {
    // Root column to hold all content
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
    ) {
        // Only groups that actually render set this flag, so a divider appears only between
        // visible groups, never above the first one or next to a skipped group.
        var isFirstGroup = true
        // A group with no available items is skipped whole, including its title, because
        // MyChartPreferencesGroupView draws the title without checking availability.
        preferences.forEach { choices ->
            // only show sections with visible items
            if (choices.getItems().count { it.isAvailable() } > 0) {
                // divider between visible sections
                if (!isFirstGroup) {
                    Spacer(
                        Modifier
                            .height(1.dp)
                            .background(Color.LightGray)
                            .fillMaxWidth()
                    )
                }
                // The group view draws every available item in the group; the count check above is
                // what keeps empty groups out.
                MyChartPreferencesGroupView(theme, choices)
                isFirstGroup = false
            }
        }
    }
}

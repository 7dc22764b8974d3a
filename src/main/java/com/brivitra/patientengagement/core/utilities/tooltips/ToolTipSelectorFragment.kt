/*
 * Shows a multi-choice dialog built from ToolTipManager.toolNames, with the boxes preset from the
 * stored states.
 */
package com.brivitra.patientengagement.core.utilities.tooltips

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Lets the user switch the developer tools of [ToolTipManager] on and off.
 */
class ToolTipSelectorFragment : DialogFragment() {
    /**
     * Each tick is saved at once through setToolState, so OK only closes the dialog, and
     * cancelling keeps the changes.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle("Tools")
            .setMultiChoiceItems(ToolTipManager.toolNames, ToolTipManager.getToolStates()) { _, which, isChecked ->
                ToolTipManager.setToolState(which, isChecked)
            }
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        @JvmStatic
        fun newInstance(): ToolTipSelectorFragment = ToolTipSelectorFragment()
    }
}

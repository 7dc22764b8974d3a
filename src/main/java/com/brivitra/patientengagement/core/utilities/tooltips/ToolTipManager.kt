/*
 * Each tool's on/off state lives in private SharedPreferences, keyed by the tool's display name.
 * toolNames is therefore the key list, and its order sets the indexes the selector dialog uses.
 * Renaming a tool loses its stored state.
 */
package com.brivitra.patientengagement.core.utilities.tooltips

import android.content.Context
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI

/**
 * The developer tools that can be switched on from the preferences, stored on the device.
 * The first is the web session tool.
 */
object ToolTipManager {
    private const val PREFERENCES = "ToolTipManager"
    val toolNames = arrayOf("Web session tool")

    private fun preferences() = getApplicationComponentAPI()?.applicationContext?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @JvmStatic
    fun getToolStates(): BooleanArray {
        val preferences = preferences()
        // With no application context, every tool reads as off and setToolState does nothing.
        return BooleanArray(toolNames.size) { preferences?.getBoolean(toolNames[it], false) ?: false }
    }

    @JvmStatic
    fun setToolState(index: Int, enabled: Boolean) {
        preferences()?.edit()?.putBoolean(toolNames[index], enabled)?.apply()
    }
}

/*
 * Qualifying is idempotent: a name already prefixed with the package id is returned as is, so
 * qualifying twice gives one prefix.
 */
package com.brivitra.patientengagement.core.utilities.broadcast

import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI

/**
 * Qualifies a broadcast action with the app's package id ("<package>.<action>"); an action that
 * already carries it comes back unchanged.
 */
fun appendPackageIdToActionName(action: String?): String? {
    // With no application context, the action comes back unqualified.
    val packageId = getApplicationComponentAPI()?.applicationContext?.packageName ?: return action
    if (action == null || action.startsWith("$packageId.")) {
        return action
    }
    return "$packageId.$action"
}

/*
 * Writes each menu audit event as a single info line under the HomePageMenuAudit tag.
 */
package com.brivitra.patientengagement.homepage.audit

import android.util.Log

/**
 * Writes the home page menu audit events to the log.
 */
object HomePageMenuAuditEventUtils {
    private const val TAG = "HomePageMenuAudit"

    fun logEvent(event: HomePageMenuAuditEvent) {
        // A null search prints as the word null inside the quotes, because Kotlin templates render
        // null that way.
        Log.i(TAG, "${event.actionType} search='${event.search}'")
    }
}

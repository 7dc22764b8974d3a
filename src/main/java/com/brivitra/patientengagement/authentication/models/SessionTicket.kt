/*
 * Keeps the current session ticket, which updateTicket replaces as the server sends new ones.
 */
package com.brivitra.patientengagement.authentication.models

import com.brivitra.patientengagement.authentication.login.models.MyChartUser

/**
 * The session ticket the server hands out at log in. The server refreshes it with each answer,
 * either as the bare ticket or as a whole token "username:ticket:method"; both forms update it.
 */
class SessionTicket(unencryptedValue: String, val encryptionMethod: MyChartUser.TicketEncryptionMethod) {

    var unencryptedValue: String? = unencryptedValue
        private set

    /** The ticket as sent back to the server. */
    val value: String?
        get() = unencryptedValue

    fun updateTicket(ticket: String?) {
        // A null or empty ticket keeps the old one.
        if (ticket.isNullOrEmpty()) return
        val parts = ticket.split(':')
        // For "u:t:m" the three parts leave "t"; any other count, as with a colon-free ticket or
        // "a:b", is stored whole.
        unencryptedValue = if (parts.size == 3) parts[1] else ticket
    }
}

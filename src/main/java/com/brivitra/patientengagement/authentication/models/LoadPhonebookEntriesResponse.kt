package com.brivitra.patientengagement.authentication.models

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/**
 * The organization list with whether loading the community or the server list failed.
 */
class LoadPhonebookEntriesResponse(
    val phonebookEntries: List<IPEPhonebookEntry>,
    val errorLoadingCommunity: Boolean,
    val errorLoadingServer: Boolean,
)

/*
 * Gives the login utilities one short property for the hosting application, fetched again on each
 * read.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication

internal val authHostingApi: IAuthenticationComponentHostingApplication?
    get() = IAuthenticationComponentHostingApplication.getInstance()

/*
 * A single-method interface, so a Kotlin lambda can be passed wherever this listener is expected.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin

fun interface IOrganizationUpdateListener {
    fun onOrgUpdated(org: OrganizationLogin)
}

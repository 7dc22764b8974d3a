/*
 * No features are defined for this year, so its toEnumSet always returns an empty set.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class EpicServicesAvailable2015(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2015>(EpicServicesAvailable2015.entries)
}

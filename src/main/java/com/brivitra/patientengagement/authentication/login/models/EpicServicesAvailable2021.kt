/*
 * No features are defined for this year, so its toEnumSet always returns an empty set.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class EpicServicesAvailable2021(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2021>(EpicServicesAvailable2021.entries)
}

/*
 * Defines one service flag as a bit mask; HealthAdvisoriesSorted is bit 0, value 1.
 */
package com.brivitra.patientengagement.authentication.login.models

internal enum class EpicServicesAvailable2013(override val value: Long) : IFeatureBit {
    HealthAdvisoriesSorted(1L.shl(0));

    internal companion object : FeatureBit<EpicServicesAvailable2013>(EpicServicesAvailable2013.entries)
}

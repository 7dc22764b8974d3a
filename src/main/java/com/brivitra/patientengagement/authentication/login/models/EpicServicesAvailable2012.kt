/*
 * Defines one service flag as a bit mask; BillingServices is bit 0, value 1.
 */
package com.brivitra.patientengagement.authentication.login.models

internal enum class EpicServicesAvailable2012(override val value: Long) : IFeatureBit {
    BillingServices(1L.shl(0));

    internal companion object : FeatureBit<EpicServicesAvailable2012>(EpicServicesAvailable2012.entries)
}

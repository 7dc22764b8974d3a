package com.brivitra.patientengagement.authentication.login.models

/**
 * Each entry is one bit in a Long mask, so a new entry needs an unused shift.
 */
enum class EpicServicesAvailable2012(override val value: Long) : IFeatureBit {
    BillingServices(1L.shl(0));

    companion object : FeatureBit<EpicServicesAvailable2012>(EpicServicesAvailable2012.entries)
}

package com.brivitra.patientengagement.authentication.login.models

/**
 * Each entry is one bit in a Long mask, so a new entry needs an unused shift.
 */
enum class EpicServicesAvailable2011(override val value: Long): IFeatureBit {
    TestResultDetailsWithAddenda(1L.shl(0));

    companion object: FeatureBit<EpicServicesAvailable2011>(EpicServicesAvailable2011.entries)
}

/*
 * Names this year's features, one mask bit each: PASSWORD_SERVICES on bit 0, PATIENT_ESTIMATES on
 * bit 1.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class EpicServicesAvailable2017(override val value: Long) : IFeatureBit {
    PASSWORD_SERVICES(1L.shl(0)),
    PATIENT_ESTIMATES(1L.shl(1));

    companion object : FeatureBit<EpicServicesAvailable2017>(EpicServicesAvailable2017.entries)
}

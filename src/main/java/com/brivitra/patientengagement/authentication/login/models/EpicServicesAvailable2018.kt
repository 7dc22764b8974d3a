/*
 * Names this year's one feature, ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD, on bit 0; a mask of 1
 * maps to it.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class EpicServicesAvailable2018(override val value: Long) : IFeatureBit {
    ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD(1L.shl(0));

    companion object : FeatureBit<EpicServicesAvailable2018>(EpicServicesAvailable2018.entries)
}

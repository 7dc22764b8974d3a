/*
 * Names this year's one feature, TWO_FACTOR_INFO_FOR_LOGIN, on bit 0 of the mask.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class EpicServicesAvailable2022(override val value: Long) : IFeatureBit {
    TWO_FACTOR_INFO_FOR_LOGIN(1L.shl(0));

    companion object : FeatureBit<EpicServicesAvailable2022>(EpicServicesAvailable2022.entries)
}

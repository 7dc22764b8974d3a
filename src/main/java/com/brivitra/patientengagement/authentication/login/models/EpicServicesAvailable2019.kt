/*
 * Names this year's features on bits 0 to 3; a mask of 5 gives HomePage and GENERIC_MO_JUMP.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class EpicServicesAvailable2019(override val value: Long) : IFeatureBit {
    HomePage(1L.shl(0)),
    MO_MEDICATIONS(1L.shl(1)),
    GENERIC_MO_JUMP(1L.shl(2)),
    H2GAffiliateBranding(1L.shl(3));

    companion object : FeatureBit<EpicServicesAvailable2019>(EpicServicesAvailable2019.entries)
}

/*
 * Names this year's features on bits 0 to 5; a mask of 33 gives REMOTE_PROXY_ACCESS and
 * SECONDARY_LOGIN_OFF_SWITCH, in declaration order.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class EpicServicesAvailable2024(override val value: Long) : IFeatureBit {
    REMOTE_PROXY_ACCESS(1L.shl(0)),
    HEALTH_CONNECT(1L.shl(1)),
    MO_HEALTH_SUMMARY(1L.shl(2)),
    MYCHART_CENTRAL(1L.shl(3)),
    PATIENT_ACCESS_UPDATES(1L.shl(4)),
    SECONDARY_LOGIN_OFF_SWITCH(1L.shl(5));

    companion object : FeatureBit<EpicServicesAvailable2024>(EpicServicesAvailable2024.entries)
}

/*
 * Defines six service flags as distinct single bits of a Long; together they sum to 63, bits 0
 * through 5.
 */
package com.brivitra.patientengagement.authentication.login.models

internal enum class EpicServicesAvailable2014(override val value: Long) : IFeatureBit {
    CustomFeatures(1L.shl(0)),
    PatientEnteredFlowsheets(1L.shl(1)),
    GetMedications(1L.shl(2)),
    AutoWaitList(1L.shl(3)),
    Insurance(1L.shl(4)),
    GoogleFitMultiRow(1L.shl(5));

    internal companion object : FeatureBit<EpicServicesAvailable2014>(EpicServicesAvailable2014.entries)
}

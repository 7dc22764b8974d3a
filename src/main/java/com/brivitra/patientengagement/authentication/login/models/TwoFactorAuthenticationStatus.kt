/*
 * Lists the two-factor states a login's settings can report; Unknown is the default.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class TwoFactorAuthenticationStatus {
    Unknown,
    Disabled,
    NotRequired,
    Required,
    EnrollmentRequired,
}

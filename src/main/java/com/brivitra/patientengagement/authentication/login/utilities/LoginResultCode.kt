/*
 * Numbers every login outcome with a fixed Int, so it can travel as an int and be turned back into
 * the enum. fromInt does that reverse lookup, and getCodeForStatus maps a server status onto a
 * code.
 */
package com.brivitra.patientengagement.authentication.login.utilities

/**
 * The result a login event carries; LoginHelper.getResultCode reads it back.
 */
enum class LoginResultCode(val value: Int) {
    /**
     * What fromInt gives for a number no entry has, such as 42; -1 itself also comes back as
     * UNKNOWN.
     */
    UNKNOWN(-1),
    SUCCESS(0),
    GENERIC_ERROR(1),
    LOGIN_FAILED(2),
    NETWORK_NOT_AVAILABLE(3),
    SERVER_OVERLOAD(4),
    WEBSERVICE_ERROR(5),
    READ_ONLY_SERVER(6),
    EXPIRED_TEST_LIBRARY(7),
    PASSWORD_EXPIRED(8),
    MUST_USE_PASSWORD(9),
    MAX_PASSWORD_EXCEEDED_CAN_RESET(10),
    MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET(11),
    MAX_PASSWORD_RESET_TRIES_REACHED(12),
    SECONDARY_LOGIN_PASSWORD_CHANGED(13),
    SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION(14),
    SECONDARY_LOGIN_INVALID_AUTH_TOKEN(15),
    SECONDARY_LOGIN_DEVICE_INACTIVE(16),
    SECONDARY_LOGIN_DEVICE_NOT_FOUND(17),
    SECONDARY_LOGIN_UNKNOWN_ERROR(18),
    TERMS_NOT_ACCEPTED(19),
    ;

    companion object {
        /**
         * Scans the entries in declaration order and returns the first whose value matches.
         */
        fun fromInt(value: Int) = entries.find { it.value == value } ?: UNKNOWN

        /**
         * Covers every LoginStatus with no else branch, so a new status will not compile until it
         * is mapped here. Only Failed maps to LOGIN_FAILED.
         */
        fun getCodeForStatus(status: LoginStatus): LoginResultCode = when (status) {
            LoginStatus.Success -> SUCCESS
            LoginStatus.Failed -> LOGIN_FAILED
            LoginStatus.PasswordExpired -> PASSWORD_EXPIRED
            LoginStatus.SecondaryLoginPasswordChanged -> SECONDARY_LOGIN_PASSWORD_CHANGED
            LoginStatus.SecondaryLoginInvalidAuthToken -> SECONDARY_LOGIN_INVALID_AUTH_TOKEN
            LoginStatus.SecondaryLoginDeviceInActive -> SECONDARY_LOGIN_DEVICE_INACTIVE
            LoginStatus.SecondaryLoginUnknownError -> SECONDARY_LOGIN_UNKNOWN_ERROR
            LoginStatus.SecondaryLoginDeviceNotFound -> SECONDARY_LOGIN_DEVICE_NOT_FOUND
            LoginStatus.SecondaryLoginDisabledByOrganization -> SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION
        }
    }
}

/*
 * Gives each server status string its own enum value for Gson to read.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.google.gson.annotations.SerializedName

/**
 * The "Status" of an authenticate response.
 */
enum class LoginStatus {
    /**
     * Each SerializedName repeats the constant's name, so the JSON string must match it exactly,
     * case included. A string that matches none of them maps to no constant.
     */
    @SerializedName("Success")
    Success,
    @SerializedName("Failed")
    Failed,
    @SerializedName("PasswordExpired")
    PasswordExpired,
    @SerializedName("SecondaryLoginPasswordChanged")
    SecondaryLoginPasswordChanged,
    @SerializedName("SecondaryLoginInvalidAuthToken")
    SecondaryLoginInvalidAuthToken,
    @SerializedName("SecondaryLoginDeviceInActive")
    SecondaryLoginDeviceInActive,
    @SerializedName("SecondaryLoginUnknownError")
    SecondaryLoginUnknownError,
    @SerializedName("SecondaryLoginDeviceNotFound")
    SecondaryLoginDeviceNotFound,
    @SerializedName("SecondaryLoginDisabledByOrganization")
    SecondaryLoginDisabledByOrganization,
}

/*
 * Maps the server's terms codes 0 to 3 to constants, through Gson serialized names or getEnum,
 * where an unknown code such as 7 falls back to NewTerms.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

enum class TermsStatus(val value: Int) {
    @SerializedName("0")
    DoNotShow(0),
    @SerializedName("1")
    NewTerms(1),
    @SerializedName("2")
    UpdatedTerms(2),
    @SerializedName("3")
    ProxyDisclaimerOnly(3);

    companion object {
        fun getEnum(value: Int): TermsStatus {
            return entries.find { it.value == value } ?: NewTerms
        }
    }
}

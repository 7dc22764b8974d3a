/*
 * Holds the access settings Gson fills from a login payload, and answers feature queries by
 * scanning the enabled or disabled name lists.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

class AccessInformation {

    @SerializedName("AllowRxRefill")
    var isAllowRxRefill = false
        private set

    @SerializedName("EnabledFeatures")
    var enabledFeatures: List<String> = emptyList()

    @SerializedName("DisabledFeatures")
    val disabledFeatures: List<String> = emptyList()

    fun featureDisabled(featureString: String): Boolean {
        // Case-insensitive substring test: "bill" matches "BillingServices"; empty lists give
        // false.
        return disabledFeatures.any { it.contains(featureString, ignoreCase = true) }
    }

    fun featureEnabled(featureString: String): Boolean {
        return enabledFeatures.any { it.contains(featureString, ignoreCase = true) }
    }
}

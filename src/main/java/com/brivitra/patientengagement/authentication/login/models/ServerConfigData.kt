/*
 * Holds server settings that Gson fills from the JSON keys named in the serialized names, keeping
 * the initial values for any key that is absent. Both timeouts stay in minutes as received and are
 * converted on every read, so a TicketTimeout of 20 reads back as 1,200,000 milliseconds.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

class ServerConfigData {

    @SerializedName("AllowedHosts")
    var allowedHosts: List<String> = ArrayList()

    @SerializedName("EducationContentSourceFlags")
    var educationContentSourceFlags: List<String> = ArrayList()

    @SerializedName("IsUsingBluetoothBeacons")
    var isUsingBluetoothBeacons = false

    @SerializedName("DefaultLocale")
    var defaultLocale: String? = null

    @SerializedName("AllowedLocales")
    var allowedLocales: List<String>? = null

    @SerializedName("IsFinlandEnv")
    var isFinlandEnv = false

    @SerializedName("ReadOnlyServer")
    var readOnlyServer = false

    @SerializedName("ServerPrimaryLocale")
    var serverPrimaryLocale: String? = null

    // Stored in minutes; the getter returns milliseconds.
    @SerializedName("TicketTimeout")
    var ticketTimeout: Long = 0
        get() = field * 1000 * 60

    // Stored in minutes; the getter returns milliseconds.
    @SerializedName("DeviceTimeout")
    var deviceTimeout: Long = 0
        get() = field * 1000 * 60

    @SerializedName("ShowNonProductionWarning")
    var showNonProductionWarning = false

    @SerializedName("RequiresCopyrightLink")
    var requiresCopyrightLink = false

    /**
     * Stays NewTerms when the key is absent; JSON codes map through TermsStatus's serialized
     * names.
     */
    @SerializedName("ShowTerms")
    var showTerms = TermsStatus.NewTerms
}

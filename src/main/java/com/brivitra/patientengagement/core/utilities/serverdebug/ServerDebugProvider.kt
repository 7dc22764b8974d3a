/*
 * Builds debug request headers from a device identifier, app name, platform and device model held
 * in one shared provider. Calling initialize or initializeWith replaces the shared instance, so
 * headers requested before either call come from an empty placeholder and are null. Identifier,
 * app and platform are filtered once at construction, while the device name is fetched and
 * filtered again each time the debug ID header is built.
 */
package com.brivitra.patientengagement.core.utilities.serverdebug

import android.content.Context
import android.os.Build

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI

class ServerDebugProvider private constructor(uniqueID: String, appName: String, platformName: String, deviceName: () -> String) {
    companion object {
        /**
         * Placeholder with an empty identifier, so both header getters return null until
         * initialization.
         */
        private var shared: ServerDebugProvider = ServerDebugProvider("", "", "") { "" }
        @JvmStatic
        fun getSharedInstance() = shared

        /**
         * The device's model name.
         */
        private fun apiDeviceName(): String {
            return Build.MODEL ?: ""
        }

        /**
         * Sanitizes the header value using a whitelist approach.
         */
        private fun sanitize(header: String): String {
            // The pipe character is not in this list, so filtered values cannot add fields to the
            // pipe-separated debug ID; e.g. "a|b" becomes "ab".
            val whitelist = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_ :;.,\\/\"'?!(){}[]@<>=-+*#\$&`~^%"
            return header.filter { it in whitelist }
        }

        /**
         * Initializes a shared debug provider with the default parameters
         */
        @JvmStatic
        fun initialize(context: Context) {
            val app = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            val appName = app?.getAppName(context) ?: ""
            val deviceId = app?.getDeviceIdentifier() ?: ""
            // A missing component API or missing values leave empty strings, and an empty
            // identifier makes both headers null.
            initializeWith(deviceId, appName, "Android") { apiDeviceName() }
        }

        /**
         * Initializes a shared debug provider with the given parameters
         */
        fun initializeWith(identifier: String, app: String, platform: String, device: () -> String) {
            shared = ServerDebugProvider(identifier, app, platform, device)
        }
    }

    /**
     * Trimmed after filtering, so an identifier made only of spaces or disallowed characters ends
     * up empty and disables both headers.
     */
    private val deviceId = sanitize(uniqueID).trim()
    private val appName = sanitize(appName)
    private val platformName = sanitize(platformName)
    private var deviceName = deviceName

    private val sanitizedDeviceName get() = sanitize(deviceName())

    fun getDeviceIdHeader(): ServerDebugHeader? {
        return if (deviceId.isEmpty()) {
            null
        } else {
            ServerDebugHeader("Epic-Debug-Device-ID", deviceId)
        }
    }

    fun getDebugIdHeader(): ServerDebugHeader? {
        return when {
            deviceId.isEmpty() -> null
            // Short identifiers are padded with '-' to 20 characters and repeated unpadded as a
            // trailing field; e.g. "abc" becomes "abc" plus 17 dashes, then
            // "||App|Android|Model|abc|".
            deviceId.length < 20 -> {
                val padded = deviceId.padEnd(20, '-')
                ServerDebugHeader("Epic-Debug-ID", "$padded||$appName|$platformName|$sanitizedDeviceName|$deviceId|")
            }
            else -> ServerDebugHeader("Epic-Debug-ID", "$deviceId||$appName|$platformName|$sanitizedDeviceName|")
        }
    }
}

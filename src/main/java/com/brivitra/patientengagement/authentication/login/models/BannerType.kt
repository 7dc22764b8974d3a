/*
 * Maps integer codes to banner kinds; fromInt scans the entries linearly and returns UNKNOWN for
 * any unmatched code, such as 7 or -1.
 */
package com.brivitra.patientengagement.authentication.login.models

internal enum class BannerType(val value: Int) {
    UNKNOWN(0),
    ALERT(1),
    INFO(2),
    TRAFFIC(3),
    WARNING(4),
    WEATHER(5),
    CUSTOM(6);

    companion object {

        fun fromInt(value: Int): BannerType {
            for (bannerType in values()) {
                if (bannerType.value == value) {
                    return bannerType
                }
            }
            return UNKNOWN
        }
    }
}

/*
 * Formats dates with a new SimpleDateFormat on each call, in the device's default locale, so month
 * names follow the user's language.
 */
package com.brivitra.patientengagement.core.utilities

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {
    enum class DateFormatStyle(val pattern: String) {
        LONG_MONTH_DATE_YEAR("MMMM d, yyyy")
    }

    /** The date in the given style, or "" without a date. */
    @JvmStatic
    fun getDateString(date: Date?, style: DateFormatStyle): String =
        date?.let { SimpleDateFormat(style.pattern, Locale.getDefault()).format(it) } ?: ""
}

/*
 * Rounds each value to the nearest whole number and joins them with a slash in the US locale, so
 * 119.6 and 80.4 give "120/80" on any device.
 */
package epic.mychart.android.library.trackmyhealth;

import java.util.Locale;

/**
 * Formats a blood pressure as one text value, systolic over diastolic in whole mmHg.
 */
public class BloodPressureFormatter {
    public static String format(Double systolic, Double diastolic) {
        return String.format(Locale.US, "%d/%d", Math.round(systolic), Math.round(diastolic));
    }
}

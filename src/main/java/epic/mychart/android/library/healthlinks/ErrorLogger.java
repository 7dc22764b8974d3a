/*
 * Writes health data errors to the Android log under one tag. Each message carries the
 * organization id and, for data type errors, the data type number, and the exception's stack trace
 * goes with it.
 */
package epic.mychart.android.library.healthlinks;

import android.content.Context;
import android.util.Log;

/**
 * Logs health data errors.
 */
public class ErrorLogger {
    private static final String TAG = "HealthLinks";

    public static void logError(Context context, Exception e, String orgId) {
        Log.e(TAG, "org " + orgId + ": " + e, e);
    }

    public static void logContextError(Context context) {
        Log.e(TAG, "saving the link failed in " + context.getClass().getSimpleName());
    }

    public static void logDataTypeError(Context context, int dataType, Exception e, String orgId) {
        Log.e(TAG, "org " + orgId + ", data type " + dataType + ": " + e, e);
    }
}

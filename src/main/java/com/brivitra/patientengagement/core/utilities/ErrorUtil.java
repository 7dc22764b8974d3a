/*
 * Logs warnings under one tag; each attaches a new exception, so the log shows the caller's stack
 * trace without anything being thrown.
 */
package com.brivitra.patientengagement.core.utilities;

import android.util.Log;

public final class ErrorUtil {
    private static final String TAG = "ErrorUtil";

    private ErrorUtil() {
    }

    /**
     * Logs a call of a member a subclass was meant to provide.
     */
    public static void reportNotImplemented() {
        Log.w(TAG, "Not implemented", new UnsupportedOperationException());
    }

    public static void logUnexpectedState() {
        Log.w(TAG, "Unexpected state", new IllegalStateException());
    }
}

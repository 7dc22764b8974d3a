/*
 * Provides one generic helper that returns a value, or a fallback when the value is null.
 */
package com.brivitra.patientengagement.homepage.header;

/**
 * Helpers for the header collapse values.
 */
public final class HeaderCollapseHelper {
    private HeaderCollapseHelper() {
    }

    /** Returns value, or fallback when value is null. */
    public static <T> T valueOrDefault(T value, T fallback) {
        return value != null ? value : fallback;
    }
}

/*
 * Null-tolerant string helpers: each one treats null as its own case instead of throwing, so
 * callers can pass server values without checking them first.
 */
package epic.mychart.android.library.utilities;

import android.net.Uri;

/**
 * String helpers for URLs and values read from the server.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Whitespace counts as blank: "  " trims to empty, so isBlank is true where isNullOrEmpty is
     * false.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean areEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    public static String getPathFromUrl(String url) {
        if (url == null) {
            return null;
        }
        // For a URL ending in /a/b?x=1 the path is /a/b, without the query.
        return Uri.parse(url).getPath();
    }
}

/*
 * Provides string helpers for checks, splitting, HTML stripping and screen-reader text; none of
 * them throws on null input.
 */
package com.brivitra.patientengagement.core.utilities;

import android.text.Html;

import java.util.regex.Pattern;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrWhiteSpace(String value) {
        // trim drops spaces, tabs and line breaks, so a string of only spaces and tabs counts as
        // blank.
        return value == null || value.trim().isEmpty();
    }

    public static String nullIfEmpty(String value) {
        // Only "" becomes null; " " is kept.
        return isNullOrEmpty(value) ? null : value;
    }

    public static boolean equalsNullSafe(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean equalsIgnoreCaseNullSafe(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    /**
     * Server text as plain text: markup removed and entities decoded.
     */
    public static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        // For example, "<b>A &amp; B</b> " becomes "A & B"; trim also removes the line breaks that
        // block tags leave behind.
        return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    public static String[] split(String value, char delimiter) {
        if (isNullOrEmpty(value)) {
            return new String[0];
        }
        // The delimiter is quoted so that a character such as '.' is taken literally. split drops
        // trailing empty items, so "a,b,," gives [a, b], while ",a" gives ["", a].
        return value.split(Pattern.quote(String.valueOf(delimiter)));
    }

    public static boolean delimitedListContains(String list, String regexDelimiter, String value, boolean ignoreCase) {
        if (list == null || value == null) {
            return false;
        }
        // The delimiter is a regex, so "|" must be escaped; an empty list string yields one empty
        // item, which matches an empty value.
        for (String item : list.split(regexDelimiter)) {
            if (ignoreCase ? item.equalsIgnoreCase(value) : item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A phone number for a screen reader: its digits one by one.
     */
    public static String getPhoneNumberAccessibilityText(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Keeps only the digits and spaces them apart, so "(12) 34-5" becomes "1 2 3 4 5".
        for (char c : phoneNumber.toCharArray()) {
            if (Character.isDigit(c)) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(c);
            }
        }
        return builder.toString();
    }
}

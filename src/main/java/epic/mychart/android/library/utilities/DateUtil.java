package epic.mychart.android.library.utilities;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates the server sends and formats dates for display.
 */
public final class DateUtil {
    public enum DateFormatType {
        SERVER_DATE,
        SERVER,
        DATETIME,
        MEDIUM_DATE_AND_TIME
    }

    private static final String[] SERVER_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy"};

    private DateUtil() {
    }

    /** Parses a server date; null when the text is empty or no server form fits. */
    public static Date parseDate(String text, DateFormatType type) {
        if (UrlUtils.isBlank(text)) {
            return null;
        }
        for (String pattern : SERVER_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException | IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    public static Date toDate(String serverDate) {
        return parseDate(serverDate, DateFormatType.SERVER_DATE);
    }

    public static String formatDate(Context context, Date date, DateFormatType type) {
        if (date == null) {
            return "";
        }
        switch (type) {
            case SERVER:
            case SERVER_DATE:
                return new SimpleDateFormat(SERVER_PATTERNS[1], Locale.US).format(date);
            case MEDIUM_DATE_AND_TIME:
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
            default:
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
        }
    }
}

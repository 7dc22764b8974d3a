/*
 * Maps each source to a fixed int. fromValue scans values() for a match and returns null for any
 * other number, so callers must handle null.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * The external app a reading comes from. The value is what the server and the Track My Health page
 * (devicePlatform) know the source by.
 */
public enum FlowsheetReadingExternalSource {
    GOOGLE_FIT(1),
    HEALTH_CONNECT(2);

    private final int value;

    FlowsheetReadingExternalSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static FlowsheetReadingExternalSource fromValue(int value) {
        for (FlowsheetReadingExternalSource source : values()) {
            if (source.value == value) {
                return source;
            }
        }
        return null;
    }
}

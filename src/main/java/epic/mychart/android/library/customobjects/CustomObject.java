package epic.mychart.android.library.customobjects;

/**
 * What a failed request hands to its error callback: an optional message.
 */
public class CustomObject {
    private final String mMessage;

    public CustomObject() {
        this(null);
    }

    public CustomObject(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}

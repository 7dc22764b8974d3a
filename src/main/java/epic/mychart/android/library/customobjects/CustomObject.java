/*
 * Holds an optional message fixed at construction, plus a success flag and body that setResult
 * writes together and reset returns to false and null.
 */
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

    // The outcome of a WebRequest call
    private boolean mSuccess;
    private String mBody;

    /**
     * False until setResult stores true, so a fresh object reads as failed.
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    /** The response body, or null when the request failed. */
    public String getBody() {
        return mBody;
    }

    public void setResult(boolean success, String body) {
        mSuccess = success;
        mBody = body;
    }

    public void reset() {
        setResult(false, null);
    }
}

/*
 * Immutable holder of a refresh token, a server token and a timestamp. Its constructor is
 * package-private, so only code in this package builds one.
 */
package epic.mychart.android.library.healthlinks;

/**
 * Tokens the server gives for a Google sign-in auth code.
 */
public class TokenResult {
    private final String refreshToken;
    private final String serverToken;
    private final long timestamp;

    TokenResult(String refreshToken, String serverToken, long timestamp) {
        this.refreshToken = refreshToken;
        this.serverToken = serverToken;
        this.timestamp = timestamp;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

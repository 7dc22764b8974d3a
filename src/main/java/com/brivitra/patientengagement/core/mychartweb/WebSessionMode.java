/*
 * Fixed set of background web session page loads. Each constant carries the mode string for the
 * server and its path segment lists, which never change. The cached redirect URL is mutable state
 * on the shared enum instance, so it lasts for the whole process and is seen by every caller until
 * it is overwritten or clearAllCachedUrls resets it.
 */
package com.brivitra.patientengagement.core.mychartweb;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The background web session's page loads: the mode sent to the server, the last path segments of
 * the page that ends a successful load, and intermediate pages to wait past. A mode may cache the
 * direct URL it was given.
 */
public enum WebSessionMode {
    INIT_MODE("init", Arrays.asList("home"), Collections.emptyList()),
    LOGOUT("logout", Arrays.asList("logout"), Collections.emptyList()),
    KEEP_ALIVE("keepalive", Arrays.asList("keepalive"), Collections.emptyList()),
    KEEP_ALIVE_ASP("keepaliveasp", Arrays.asList("keepaliveasp"), Collections.emptyList());

    private final String mMode;
    private final List<String> mLastPathSegments;
    private final List<String> mIgnorePathSegments;
    /**
     * Volatile, so a URL cached on one thread is seen by reads on another. Each constant keeps its
     * own value, and it is null until cacheDirectUrl is called.
     */
    private volatile String mCachedRedirectURL;

    WebSessionMode(String mode, List<String> lastPathSegments, List<String> ignorePathSegments) {
        mMode = mode;
        mLastPathSegments = lastPathSegments;
        mIgnorePathSegments = ignorePathSegments;
    }

    public String getMode() {
        return mMode;
    }

    public List<String> getLastPathSegments() {
        return mLastPathSegments;
    }

    public List<String> getIgnorePathSegments() {
        return mIgnorePathSegments;
    }

    public String getCachedRedirectURL() {
        return mCachedRedirectURL;
    }

    public void cacheDirectUrl(String url) {
        mCachedRedirectURL = url;
    }

    /**
     * Resets the cache of every constant at once, so the next getCachedRedirectURL returns null
     * for all modes.
     */
    public static void clearAllCachedUrls() {
        for (WebSessionMode mode : values()) {
            mode.mCachedRedirectURL = null;
        }
    }
}

/*
 * Ordered list of organizations plus a map from old org ids to their replacements; both getters
 * return the live collections, so callers fill and change them in place.
 */
package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * The phonebook: the organizations of the organization list, in list order.
 */
public class WebServerCollection {
    private final List<WebServer> mServers;
    private final Map<String, String> mOrgIdMappings = new HashMap<>();

    public WebServerCollection() {
        mServers = new ArrayList<>();
    }

    /**
     * capacity only presizes the list; the collection still starts empty.
     */
    public WebServerCollection(int capacity) {
        mServers = new ArrayList<>(capacity);
    }

    public List<WebServer> getServers() {
        return mServers;
    }

    /** Old org ids that now stand for another org, old id to new id. */
    public Map<String, String> getOrgIdMappings() {
        return mOrgIdMappings;
    }

    /** A phonebook is usable when it lists at least one organization. */
    public boolean isValid() {
        // An empty list, e.g. right after construction, is invalid.
        return !mServers.isEmpty();
    }
}

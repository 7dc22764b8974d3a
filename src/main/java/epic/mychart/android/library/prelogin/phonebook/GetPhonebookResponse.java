/*
 * Gson fills these fields by the JSON keys named in @SerializedName, and callers read them through
 * plain getters. When CacheValid is true, the stored copy stays in use. Otherwise PhonebookXml
 * carries the list, and Complete tells whether that list is whole.
 */
package epic.mychart.android.library.prelogin.phonebook;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * The phonebook service's answer: whether the copy the app holds (by its last-modified date) is
 * still current, and otherwise the organization list XML.
 */
public class GetPhonebookResponse {
    @SerializedName("CacheValid")
    private boolean mCacheValid;
    @SerializedName("LastModified")
    private String mLastModified;
    @SerializedName("Complete")
    private boolean mComplete;
    @SerializedName("PhonebookXml")
    private String mPhonebookXml;
    @SerializedName("OrgIdMappings")
    private Map<String, String> mOrgIdMappings;

    public boolean isCacheValid() {
        return mCacheValid;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public boolean isComplete() {
        return mComplete;
    }

    public String getPhonebookXml() {
        return mPhonebookXml;
    }

    public Map<String, String> getOrgIdMappings() {
        // Never returns null. A response without OrgIdMappings yields a new empty map, so callers
        // can iterate without a check, but anything written into that map is not kept.
        return mOrgIdMappings != null ? mOrgIdMappings : new HashMap<>();
    }
}

/*
 * Holds one linked device read from a server JSON object and carries it between components as a
 * Parcelable.
 */
package epic.mychart.android.library.healthlinks;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Another device that sends readings from a health app for this account.
 */
public class LinkedDevice implements Parcelable {
    private final String id;
    private final String name;
    private final String subtitle;
    private final boolean android;

    LinkedDevice(JSONObject json) {
        // optString gives an empty string for a missing key, so none of these fields is ever null.
        id = json.optString("id");
        name = json.optString("name");
        subtitle = json.optString("subtitle");
        // Only a platform equal to "android" in any letter case sets the flag; any other or
        // missing value leaves it false.
        android = "android".equalsIgnoreCase(json.optString("platform"));
    }

    /**
     * Reads in the same order that writeToParcel writes: id, name, subtitle, then the flag as an
     * int where 1 is true.
     */
    private LinkedDevice(Parcel in) {
        id = in.readString();
        name = in.readString();
        subtitle = in.readString();
        android = in.readInt() == 1;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isAndroid() {
        return android;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(subtitle);
        dest.writeInt(android ? 1 : 0);
    }

    public static final Creator<LinkedDevice> CREATOR = new Creator<LinkedDevice>() {
        @Override
        public LinkedDevice createFromParcel(Parcel in) {
            return new LinkedDevice(in);
        }

        @Override
        public LinkedDevice[] newArray(int size) {
            return new LinkedDevice[size];
        }
    };
}

/*
 * Gson model of one entry in the GetDevices reply, keyed by Uid, Name and PushStatus. Any key
 * absent from the reply stays null.
 */
package epic.mychart.android.library.accountsettings;

import com.google.gson.annotations.SerializedName;

/**
 * A device logged in to the account.
 */
public class Device {
    public enum PnStatus {
        ON,
        OFF
    }

    @SerializedName("Uid")
    private String mUid;
    @SerializedName("Name")
    private String mName;
    @SerializedName("PushStatus")
    private PnStatus mPushStatus;

    public String getUid() {
        return mUid;
    }

    public String getName() {
        return mName;
    }

    public PnStatus getPushStatus() {
        return mPushStatus;
    }

    /**
     * Push status is the only field that changes after parsing; the activity flips it locally.
     */
    public void setPushStatus(PnStatus pushStatus) {
        mPushStatus = pushStatus;
    }
}

/*
 * Gson model of the AddDevice reply. The Status and DeviceToken keys map onto read-only fields,
 * and Gson leaves a status matching neither constant as null.
 */
package epic.mychart.android.library.accountsettings;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to registering this device: whether it worked, and the device's login token.
 */
public class AddDeviceResponse {
    public enum Status {
        ADD_DEVICE_SUCCEEDED,
        ADD_DEVICE_FAILED
    }

    @SerializedName("Status")
    private Status mStatus;
    @SerializedName("DeviceToken")
    private String mDeviceToken;

    public Status getStatus() {
        return mStatus;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }
}

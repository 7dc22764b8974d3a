/*
 * Gson model of the preferences reply, mapping Email and Phone. A key absent from the reply makes
 * its getter return null.
 */
package epic.mychart.android.library.accountsettings;

import com.google.gson.annotations.SerializedName;

/**
 * The user's contact details as the server keeps them.
 */
public class GetPatientPreferencesResponse {
    @SerializedName("Email")
    private String mEmail;
    @SerializedName("Phone")
    private String mPhone;

    public String getEmail() {
        return mEmail;
    }

    public String getPhone() {
        return mPhone;
    }
}

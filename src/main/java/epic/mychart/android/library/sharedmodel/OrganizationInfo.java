/*
 * Holds an organization id, an external flag and a link type. It implements IOrganizationInfo and
 * Parcelable so it can travel in intents and bundles. writeToParcel and CREATOR must read and
 * write the same fields in the same order, or values shift into the wrong fields.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;

/**
 * The organization an item (a test result, an appointment) comes from.
 */
public class OrganizationInfo implements IOrganizationInfo, Parcelable {
    private String mOrgId;
    private boolean mExternal;
    private int mOrganizationLinkType;

    public OrganizationInfo() {
    }

    /**
     * The link type is copied from any implementation. The id and flag are copied only from
     * another OrganizationInfo, so for other types mOrgId stays null and mExternal stays false.
     */
    public OrganizationInfo(IOrganizationInfo other) {
        mOrganizationLinkType = other.getOrganizationLinkType();
        if (other instanceof OrganizationInfo) {
            mOrgId = ((OrganizationInfo) other).mOrgId;
            mExternal = ((OrganizationInfo) other).mExternal;
        }
    }

    public String getOrgId() {
        return mOrgId;
    }

    public void setOrgId(String orgId) {
        mOrgId = orgId;
    }

    public boolean isExternal() {
        return mExternal;
    }

    public void setExternal(boolean external) {
        mExternal = external;
    }

    @Override
    public int getOrganizationLinkType() {
        return mOrganizationLinkType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mOrgId);
        // The flag is written as 1 or 0, and createFromParcel turns only 1 back into true.
        dest.writeInt(mExternal ? 1 : 0);
        dest.writeInt(mOrganizationLinkType);
    }

    public static final Creator<OrganizationInfo> CREATOR = new Creator<OrganizationInfo>() {
        @Override
        public OrganizationInfo createFromParcel(Parcel source) {
            OrganizationInfo info = new OrganizationInfo();
            info.mOrgId = source.readString();
            info.mExternal = source.readInt() == 1;
            info.mOrganizationLinkType = source.readInt();
            return info;
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };
}

/*
 * Forms the base of the context chain and its key scheme. Each subclass extends getContextKey, and
 * the key alone identifies the kept object, so two contexts with equal keys replace each other in
 * the provider.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The organization the app works in. User, patient and encounter contexts narrow it down.
 * Contexts are handed out by {@link ContextProvider}; in a Parcel only their key travels and the
 * provider gives the live context back.
 */
public class OrganizationContext implements Parcelable {
    private final IPEOrganization mOrganization;

    public OrganizationContext(IPEOrganization organization) {
        mOrganization = organization;
    }

    public IPEOrganization getOrganization() {
        return mOrganization;
    }

    /**
     * The users logged in to this organization (at most the current user).
     */
    public java.util.List<IPEUser> getUsers() {
        return ContextProvider.getInstance().usersOf(mOrganization);
    }

    String getContextKey() {
        // Subclasses append "|"-separated identifiers to this, for example "org1|u7|p3" for a
        // patient context.
        return mOrganization != null ? String.valueOf(mOrganization.getIdentifier()) : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must run before the key is written, so a Creator reading the key can find this object.
        // After the provider is reset or the process restarts, the lookup returns null.
        ContextProvider.getInstance().keepContext(this);
        dest.writeString(getContextKey());
    }

    public static final Creator<OrganizationContext> CREATOR = new Creator<OrganizationContext>() {
        @Override
        public OrganizationContext createFromParcel(Parcel source) {
            return ContextProvider.getInstance().findContext(source.readString());
        }

        @Override
        public OrganizationContext[] newArray(int size) {
            return new OrganizationContext[size];
        }
    };
}

/*
 * Adds the user and a copied patient list to an organization context. The person list it builds
 * for callers is new on each call, and its key adds the user identifier.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user in an organization, with the patients the user has access to.
 */
public class UserContext extends OrganizationContext {
    private final IPEUser mUser;
    private final List<IPEPatient> mPatients;

    public UserContext(IPEOrganization organization, IPEUser user, List<? extends IPEPatient> patients) {
        super(organization);
        mUser = user;
        // The copy keeps this context's list independent of the list the caller passed in.
        mPatients = patients != null ? new ArrayList<>(patients) : new ArrayList<>();
    }

    public IPEUser getUser() {
        return mUser;
    }

    public List<IPEPatient> getPatients() {
        return mPatients;
    }

    /**
     * The persons the user can act for: the patients, or the user alone when there are none.
     */
    public List<IPEPerson> getPersonList() {
        // A new list on each call, so callers can add to it without touching the context's
        // patients.
        List<IPEPerson> persons = new ArrayList<>(mPatients);
        if (persons.isEmpty() && mUser != null) {
            persons.add(mUser);
        }
        return persons;
    }

    /**
     * True when the user has access to a patient other than the user's own record.
     */
    public boolean hasProxySubjects() {
        IPEPatient self = mUser != null ? mUser.getPatient() : null;
        for (IPEPatient patient : mPatients) {
            // Without an own patient record, every patient is a proxy subject. With own record p1,
            // patients [p1] give false and [p1, p2] give true; an empty list always gives false.
            if (self == null || !ContextProvider.isSamePerson(self, patient)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSameUser(UserContext other) {
        // Equal keys need the same organization and user identifiers, and the person check must
        // pass as well.
        return other != null && getContextKey().equals(other.getContextKey())
                && ContextProvider.isSamePerson(mUser, other.getUser());
    }

    @Override
    String getContextKey() {
        return super.getContextKey() + "|" + (mUser != null ? mUser.getIdentifier() : "");
    }

    public static final Creator<UserContext> CREATOR = new Creator<UserContext>() {
        @Override
        public UserContext createFromParcel(Parcel source) {
            return (UserContext) ContextProvider.getInstance().findContext(source.readString());
        }

        @Override
        public UserContext[] newArray(int size) {
            return new UserContext[size];
        }
    };
}

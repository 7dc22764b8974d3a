/*
 * Narrows a UserContext to one patient, adds the patient identifier to the Parcel key, and answers
 * proxy and security point questions for that patient.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;

import java.util.List;

/**
 * The user acting for one patient (the user's own record or a proxy subject).
 */
public class PatientContext extends UserContext {
    private final IPEPatient mPatient;

    public PatientContext(IPEOrganization organization, IPEUser user, List<? extends IPEPatient> patients, IPEPatient patient) {
        super(organization, user, patients);
        mPatient = patient;
    }

    public IPEPatient getPatient() {
        return mPatient;
    }

    /**
     * True when the patient is not the user's own record.
     */
    public boolean isPatientProxy() {
        IPEPatient self = getUser() != null ? getUser().getPatient() : null;
        // With no user or no own record, self is null, so any present patient counts as a proxy. A
        // null patient is never a proxy.
        return mPatient != null && !ContextProvider.isSamePerson(self, mPatient);
    }

    public boolean isSamePatient(PatientContext other) {
        // Checks isSameUser first, so patients match only within the same organization and user.
        return other != null && isSameUser(other) && ContextProvider.isSamePerson(mPatient, other.getPatient());
    }

    public boolean hasSecurityPoint(String securityPoint) {
        return mPatient != null && mPatient.hasSecurityPoint(securityPoint);
    }

    @Override
    String getContextKey() {
        // Gives keys like "org1|u7|p3". A missing patient leaves the segment after the last bar
        // empty.
        return super.getContextKey() + "|" + (mPatient != null ? mPatient.getIdentifier() : "");
    }

    public static final Creator<PatientContext> CREATOR = new Creator<PatientContext>() {
        @Override
        public PatientContext createFromParcel(Parcel source) {
            return (PatientContext) ContextProvider.getInstance().findContext(source.readString());
        }

        @Override
        public PatientContext[] newArray(int size) {
            return new PatientContext[size];
        }
    };
}

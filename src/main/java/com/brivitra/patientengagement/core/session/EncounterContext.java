/*
 * Narrows a PatientContext to one encounter. Its Parcel key adds the encounter identifier, and its
 * Creator returns the kept context for that key.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;

import java.util.List;

/**
 * The user acting for a patient within one hospital encounter.
 */
public class EncounterContext extends PatientContext {
    private final IPEEncounter mEncounter;

    public EncounterContext(IPEOrganization organization, IPEUser user, List<? extends IPEPatient> patients, IPEPatient patient, IPEEncounter encounter) {
        super(organization, user, patients, patient);
        mEncounter = encounter;
    }

    public IPEEncounter getEncounter() {
        return mEncounter;
    }

    public boolean isSameEncounter(EncounterContext other) {
        // Needs the same organization, user and patient, with both encounters present and equal
        // identifiers. Two contexts without encounters are never the same encounter.
        return other != null && isSamePatient(other) && mEncounter != null && other.getEncounter() != null
                && String.valueOf(mEncounter.getIdentifier()).equals(other.getEncounter().getIdentifier());
    }

    @Override
    String getContextKey() {
        // Gives keys like "org|user|patient|encounter", with nothing after the last bar when there
        // is no encounter.
        return super.getContextKey() + "|" + (mEncounter != null ? mEncounter.getIdentifier() : "");
    }

    public static final Creator<EncounterContext> CREATOR = new Creator<EncounterContext>() {
        @Override
        public EncounterContext createFromParcel(Parcel source) {
            return (EncounterContext) ContextProvider.getInstance().findContext(source.readString());
        }

        @Override
        public EncounterContext[] newArray(int size) {
            return new EncounterContext[size];
        }
    };
}

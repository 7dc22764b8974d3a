/*
 * Parcelable holder of the contexts, activity and parameters that a MyChart web page is opened
 * for. The constructors store the contexts as given and copy the parameter list. writeToParcel and
 * CREATOR write and read the fields in one fixed order, so the object survives being put into
 * fragment arguments and read back after recreation.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * What MyChart web page to open and for whom: the user, patient and encounter contexts, the
 * page's activity (or web session mode) and its parameters.
 */
public class MyChartWebArgs implements Parcelable {
    private final UserContext mUserContext;
    private final PatientContext mPatientContext;
    private final EncounterContext mEncounterContext;
    private final String mActivity;
    private final List<Parameter> mParameters;

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext,
                          String activity, List<Parameter> parameters) {
        mUserContext = userContext;
        mPatientContext = patientContext;
        mEncounterContext = encounterContext;
        mActivity = activity;
        // The list is copied into a new ArrayList, so later changes to the caller's list are not
        // seen here. A null list becomes an empty one, so getParameters never returns null.
        mParameters = parameters != null ? new ArrayList<>(parameters) : new ArrayList<>();
    }

    /**
     * Leaves the encounter null, for pages not tied to an encounter.
     */
    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String activity, List<Parameter> parameters) {
        this(userContext, patientContext, null, activity, parameters);
    }

    public UserContext getUserContext() {
        return mUserContext;
    }

    public PatientContext getPatientContext() {
        return mPatientContext;
    }

    public EncounterContext getEncounterContext() {
        return mEncounterContext;
    }

    public String getActivity() {
        return mActivity;
    }

    public List<Parameter> getParameters() {
        return mParameters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel. A new field has to be
        // added at the same place in both.
        dest.writeParcelable(mUserContext, flags);
        dest.writeParcelable(mPatientContext, flags);
        dest.writeParcelable(mEncounterContext, flags);
        dest.writeString(mActivity);
        // The list is copied into an ArrayList because writeSerializable needs a Serializable
        // object, and every element must be a Serializable Parameter.
        dest.writeSerializable(new ArrayList<>(mParameters));
    }

    @SuppressWarnings("unchecked")
    public static final Creator<MyChartWebArgs> CREATOR = new Creator<MyChartWebArgs>() {
        @Override
        public MyChartWebArgs createFromParcel(Parcel source) {
            // This class's own loader resolves the context classes when the parcel is read back.
            ClassLoader loader = MyChartWebArgs.class.getClassLoader();
            UserContext user = source.readParcelable(loader);
            PatientContext patient = source.readParcelable(loader);
            EncounterContext encounter = source.readParcelable(loader);
            String activity = source.readString();
            // The cast is unchecked. A null read still yields an empty list, because the
            // constructor replaces null.
            List<Parameter> parameters = (List<Parameter>) source.readSerializable();
            return new MyChartWebArgs(user, patient, encounter, activity, parameters);
        }

        @Override
        public MyChartWebArgs[] newArray(int size) {
            return new MyChartWebArgs[size];
        }
    };
}

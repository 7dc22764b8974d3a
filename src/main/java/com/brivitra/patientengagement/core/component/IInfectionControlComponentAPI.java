package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for the PatientEngagementComponent for organizations that support Infection Control.
 */

public interface IInfectionControlComponentAPI extends IComponentAPI{

    /**
     * Gets the access setting for the infection control tile.
     * @param patientContext
     * @return An {@link ComponentAccessResult} object that represents the access settings for the feature.
     */
    ComponentAccessResult getInfectionControlAccess(PatientContext patientContext);

    Fragment createInfectionControlFragment(PatientContext patientContext);
    
    Fragment createInfectionDetailFragment(PatientContext patientContext, String patientIdforRequest);
    
    /**
     * This is the fragment-hosted variant. createInfectionControlActivityView takes a
     * FragmentActivity in this place and the same provider, theme and model arguments.
     */
    View createInfectionControlView(Context context, Fragment fragment,
                                    IPEPhonebookEntry peProvider,
                                    IPETheme theme, LiveModel testResultsLiveModel);

    View createInfectionControlActivityView(Context context,FragmentActivity activity, IPEPhonebookEntry peProvider, IPETheme theme, LiveModel testResultsModel);

    /**
     * This is a separate method from getInfectionControlAccess, so visibility and access can
     * differ for the same patient.
     */
    ComponentAccessResult getInfectionControlVisibility(PatientContext patientContext);
}

/*
 * Gates the continuing-care feature and builds its screen. Both public access checks take the
 * patient and organization out of their context and pass them to one private rule, so patient and
 * encounter scope are decided the same way. getContinuingCareFragment builds a web-view fragment
 * for the "continuingcare" activity and pairs it with a manager that holds the same encounter. The
 * factory does no access check of its own.
 */
package com.brivitra.patientengagement.continuingcare;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;

public class ContinuingCareComponentAPI implements IContinuingCareComponentAPI {
    /**
     * Decides in a fixed order. A missing organization or patient returns NOT_AUTHENTICATED before
     * the security point is looked at, so hasSecurityPoint is never called on a null patient. A
     * patient holding "DENYCONTINUINGCARE" gets MISSING_SECURITY, and any other patient with an
     * organization gets ACCESS_ALLOWED. For example, a patient who holds the deny point but whose
     * organization is null gets NOT_AUTHENTICATED, not MISSING_SECURITY.
     */
    private ComponentAccessResult checkAccess(IPEPatient patient, IPEOrganization organization) {
        return (organization == null || patient == null) ? ComponentAccessResult.NOT_AUTHENTICATED : patient.hasSecurityPoint("DENYCONTINUINGCARE") ? ComponentAccessResult.MISSING_SECURITY : ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override // com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI
    public ComponentAccessResult checkPatientAccess(PatientContext patientContext) {
        // The context itself must be non-null; only the patient and organization it returns may be
        // null.
        return checkAccess(patientContext.getPatient(), patientContext.getOrganization());
    }

    @Override // com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI
    public ComponentAccessResult checkEncounterAccess(EncounterContext encounterContext) {
        return checkAccess(encounterContext.getPatient(), encounterContext.getOrganization());
    }

    @Override // com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI
    public Fragment getContinuingCareFragment(EncounterContext encounterContext, Context context, String title) {
        // The encounter context fills the first three MyChartWebArgs slots. The manager is given
        // the same encounter so its lifecycle callbacks can load the tutorial and refresh the
        // encounter, and FINISH_LATER picks the fragment's button style.
        return MyChartWebViewFragment.newInstance(new MyChartWebArgs(encounterContext, encounterContext, encounterContext, "continuingcare", null), ContinuingCareWebViewFragmentManager.newInstance(encounterContext), title, MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }
}

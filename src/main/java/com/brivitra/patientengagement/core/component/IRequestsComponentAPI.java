/*
 * Declares the encounter requests component: an access check and a fragment factory, both keyed by
 * EncounterContext, with the fragment also taking a title.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

public interface IRequestsComponentAPI extends IComponentAPI {
    ComponentAccessResult getEncounterRequestsAccess(EncounterContext encounterContext);

    Fragment createEncounterRequestsFragment(EncounterContext encounterContext, Context context, String title);
}

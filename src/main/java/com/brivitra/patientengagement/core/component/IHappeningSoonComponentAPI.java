/*
 * Contract for the happening-soon feature at encounter scope: an access check and a factory for
 * its fragment, both taking an EncounterContext.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

public interface IHappeningSoonComponentAPI extends IComponentAPI {
    ComponentAccessResult checkHappeningSoonAccess(EncounterContext encounterContext);

    Fragment getHappeningSoonFragment(EncounterContext encounterContext);
}

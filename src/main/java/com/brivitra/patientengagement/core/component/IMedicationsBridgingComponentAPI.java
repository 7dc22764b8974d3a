package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

/**
 * Interface for the MedicationsBridgingComponent
 */

public interface IMedicationsBridgingComponentAPI  extends  IComponentAPI{
    /**
     * Gets whether the Medications Bridge is enabled.
     * @return true if medications bridge is enabled.
     */
    boolean isMedicationsWebAvailable();

    /**
     * Unlike the other factories, it takes no patient or context argument.
     */
    Fragment getMedicationsFragment();
}

/*
 * Callback reporting whether the user allowed or denied the prominent disclosures.
 */
package com.brivitra.patientengagement.core.permissions;

public interface IOnProminentDisclosuresCompleted {
    void onAllowed();

    void onDenied();
}

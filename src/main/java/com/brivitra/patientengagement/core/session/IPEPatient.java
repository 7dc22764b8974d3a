/*
 * Adds to IPEPerson the setters a patient needs for its nowContextId and its feature load status.
 */
package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

/**
 * A patient the user has access to (the user's own record or a proxy subject).
 */
public interface IPEPatient extends IPEPerson {
    void setNowContextId(String nowContextId);

    void updateFeatureLoadStatus(IAuthenticationComponentAPI.FeatureLoadStatus featureLoadStatus);
}

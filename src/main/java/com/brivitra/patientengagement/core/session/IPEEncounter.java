/*
 * Declares an encounter's identifiers and where its web service calls go; EncounterContext
 * compares encounters by getIdentifier.
 */
package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A hospital encounter (admission) of a patient.
 */
public interface IPEEncounter {
    String getIdentifier();

    String getUCI();

    String getWebServiceUrl(UrlType urlType);
}

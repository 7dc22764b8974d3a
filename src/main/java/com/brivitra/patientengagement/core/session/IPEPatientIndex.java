/*
 * Exposes a single integer patient index for whatever implements it.
 */
package com.brivitra.patientengagement.core.session;

public interface IPEPatientIndex {
    int getPatientIndex();
}

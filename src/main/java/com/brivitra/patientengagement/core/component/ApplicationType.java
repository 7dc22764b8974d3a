/*
 * Enumerates application kinds; the enum has a single constant.
 */
package com.brivitra.patientengagement.core.component;

public enum ApplicationType {
    MyChart
}

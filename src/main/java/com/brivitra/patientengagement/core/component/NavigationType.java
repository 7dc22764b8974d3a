/*
 * Ways a host shows a fragment; NEW_WORKFLOW is the only one.
 */
package com.brivitra.patientengagement.core.component;

/**
 * How a component host shows a new fragment.
 */
public enum NavigationType {
    NEW_WORKFLOW
}

/*
 * Exposes an organization's link type as a plain int.
 */
package com.brivitra.patientengagement.core.model;

public interface IOrganizationInfo {
    int getOrganizationLinkType();
}

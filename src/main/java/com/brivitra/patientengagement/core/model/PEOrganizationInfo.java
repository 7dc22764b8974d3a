/*
 * Serializable organization info storing its link type as a raw int; OrganizationLinkType gives
 * the int each named type stands for.
 */
package com.brivitra.patientengagement.core.model;

import java.io.Serializable;

/**
 * The organization a record comes from.
 */
public class PEOrganizationInfo implements IOrganizationInfo, Serializable {
    public enum OrganizationLinkType {
        Dxr(1);

        private final int mValue;

        OrganizationLinkType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private final int mOrganizationLinkType;

    /**
     * Takes the raw int, e.g. 1 from Dxr.getValue().
     */
    public PEOrganizationInfo(int organizationLinkType) {
        mOrganizationLinkType = organizationLinkType;
    }

    @Override
    public int getOrganizationLinkType() {
        return mOrganizationLinkType;
    }
}

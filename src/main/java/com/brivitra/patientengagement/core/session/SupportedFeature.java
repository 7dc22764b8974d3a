/*
 * Lists the features an organization is asked about through isFeatureAvailable, one constant per
 * feature.
 */
package com.brivitra.patientengagement.core.session;

/**
 * Server features an organization may offer (IPEOrganization.isFeatureAvailable).
 */
public enum SupportedFeature {
    HOME_PAGE,
    MARK_HMTOPIC_COMPLETE,
    MO_DIRECT_URL,
    MYCHART_SEARCH,
    OIDC_FEDERATED_LOGOUT,
    PATIENT_ACCESS_UPDATES,
    REMOTE_PROXY_ACCESS
}

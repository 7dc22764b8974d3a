/*
 * Features a link can open; each feature string is the constant's own name.
 */
package com.brivitra.patientengagement.core.deeplink;

/**
 * The features a deep link can open. A link names its feature by the feature string (compared
 * without case).
 */
public enum DeepLinkFeatureIdentifier {
    ALLERGIES,
    APPOINTMENTS,
    COMMUNITY_MANAGE_LINKED,
    HEALTH_CONNECT_ONBOARDING,
    HEALTH_ISSUES,
    HEALTH_LINKS,
    MEDICATIONS,
    MOBILE_APP_REVIEW,
    PAST_ADMISSION_NOTES,
    PAST_APPOINTMENT_NOTES,
    START_VIDEO_VISIT,
    TEST_RESULTS,
    WELCOME_WIZARD;

    /**
     * Returns name(), so renaming a constant changes the string links must carry.
     */
    public String getFeatureString() {
        return name();
    }
}

/*
 * Callback told when onboarding ends, with whether it was completed.
 */
package com.brivitra.patientengagement.core.onboarding;

public interface IOnboardingListener {
    void onOnboardingComplete(boolean completed);
}

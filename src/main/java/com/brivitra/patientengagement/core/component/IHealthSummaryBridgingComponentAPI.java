/*
 * Provides the health-summary fragment from a Context alone, with no patient or encounter
 * argument.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

public interface IHealthSummaryBridgingComponentAPI extends IComponentAPI {
    Fragment getHealthSummaryFragment(Context context);
}

/*
 * Each key is one slot in ComponentAPIProvider's map, so it holds at most one registered API at a
 * time.
 */
package com.brivitra.patientengagement.core.component;

/**
 * The keys the component APIs are registered under.
 */
public enum ComponentAPIKey {
    Application,
    Authentication,
    Checklist,
    ContinuingCare,
    DeepLinkManager,
    HomePage,
    InfectionControl,
    MyChartNow,
    MyChartRef,
    Onboarding
}

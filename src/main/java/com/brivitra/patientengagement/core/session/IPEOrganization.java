/*
 * Declares an organization's identity, brand name, theme, feature checks and logo loading through
 * a listener. ContextProvider keys contexts by getIdentifier and reads getTheme for the current
 * theme.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageLoaderListener;

/**
 * The organization (server) the user is logged in to.
 */
public interface IPEOrganization {
    String getIdentifier();

    String getMyChartBrandName();

    IPETheme getTheme();

    boolean isFeatureAvailable(SupportedFeature feature);

    void getBrandLogo(Context context, IImageLoaderListener listener, boolean isDarkHeader);
}

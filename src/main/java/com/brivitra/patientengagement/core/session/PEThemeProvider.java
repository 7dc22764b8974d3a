/*
 * Returns the current theme by asking the application component, or null when that component is
 * not available. ContextProvider.getCurrentTheme reads the theme from the current organization
 * instead.
 */
package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;

/**
 * The theme the app shows now, as the application component reports it.
 */
public final class PEThemeProvider {
    private PEThemeProvider() {
    }

    public static IPETheme getTheme() {
        IApplicationComponentAPI application = ComponentAPIUtilKt.getApplicationComponentAPI();
        return application != null ? application.getCurrentTheme() : null;
    }
}

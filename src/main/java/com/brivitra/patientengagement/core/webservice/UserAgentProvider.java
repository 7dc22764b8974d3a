/*
 * One shared instance rebuilds the User-Agent on every call, so it follows the current application
 * component. Without a component, the app name falls back to "App".
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.Build;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;

/**
 * The User-Agent the app's requests carry: app name and version, then the platform.
 */
public final class UserAgentProvider {
    private static final UserAgentProvider sInstance = new UserAgentProvider();

    private UserAgentProvider() {
    }

    public static UserAgentProvider getInstance() {
        return sInstance;
    }

    public String getUserAgent() {
        IApplicationComponentAPI application = ComponentAPIUtilKt.getApplicationComponentAPI();
        String app = application != null ? application.getAppName(application.getApplicationContext()) : "App";
        // Yields "<app name> (Android <release>; <model>)", with the last two taken from Build.
        return app + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}

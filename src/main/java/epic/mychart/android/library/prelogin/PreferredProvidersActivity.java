/*
 * Decides whether the organization list is skipped, which happens exactly when MyChartManager
 * reports a branded app.
 */
package epic.mychart.android.library.prelogin;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Branded apps are made for one organization (their preferred provider), so they skip the
 * organization list.
 */
public final class PreferredProvidersActivity {
    private PreferredProvidersActivity() {
    }

    public static boolean shouldHideOrgSelection() {
        return MyChartManager.isBrandedApp();
    }
}

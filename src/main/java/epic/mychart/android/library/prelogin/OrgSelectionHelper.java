/*
 * Stores the organization id picked in the organization list as a single preference value; each
 * new pick overwrites the one before.
 */
package epic.mychart.android.library.prelogin;

import epic.mychart.android.library.utilities.PreferenceUtils;

/**
 * The organization chosen in the organization list, before its login.
 */
public final class OrgSelectionHelper {
    private static final String KEY_SELECTED_ORG = "Preference_SelectedOrgId";

    private OrgSelectionHelper() {
    }

    public static void selectOrg(String orgId) {
        PreferenceUtils.putString(KEY_SELECTED_ORG, orgId);
    }
}

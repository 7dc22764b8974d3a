/*
 * Static factory that turns an activity identifier into an intent for the app's entry screen, with
 * the identifier's link URL carried as an extra.
 */
package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Intents for the screens a host app can open by identifier.
 */
public final class WPAPIActivity {
    public static final String EXTRA_DEEP_LINK_URL = "deepLinkUrl";

    private WPAPIActivity() {
    }

    /** The main screen, with the identifier's deep link to open. */
    public static Intent makeIntentForActivity(WPAPIActivityIdentifier identifier, Context context) {
        // With a null deep link this always targets PreLoginActivity, whether or not a user is
        // logged in; an Undefined identifier adds a null URL extra.
        Intent intent = MyChartManager.getMainActivityIntentInternal(context, null);
        intent.putExtra(EXTRA_DEEP_LINK_URL, identifier.deepLinkUrl());
        return intent;
    }
}

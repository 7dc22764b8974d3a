/*
 * Callbacks from the full menu to the home page: dismissing it, updating the search query, opening
 * a deep link for a person and reporting layout changes.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * Callbacks from the full menu to the home page.
 */
public interface MenuViewListener {
    void dismissMenu();

    void updateSearchQuery(String text, MyChartWebViewFragment.OnAsyncActionCompleteListener listener);

    /**
     * The menu passes the item's launch link as dmsId and null as protectedRemoteId.
     */
    void openDeepLink(Context context, IPEPerson actionPerson, String dmsId, String protectedRemoteId);

    void onMenuLayoutChanged();
}

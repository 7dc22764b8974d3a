/*
 * Callbacks from the quick links row: the row's scroll progress and the item tapped, together with
 * the person it was built for.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.menu.MenuLinkItem;

/**
 * Callbacks from the quick links row to the home page.
 */
public interface QuickLinkListener {
    /**
     * Receives the pixel distance from the view's top to the bottom of the row, after subtracting
     * the clamped feed scroll.
     */
    void onScrollProgress(float scrollTop);

    void onMenuItemClicked(Context context, IPEPerson actionPerson, MenuLinkItem quicklink);
}

/*
 * Declares what the header view asks of the home page. It reports the proxy selection window
 * opening and closing, the top bar height and the label changing. It asks the home page to open a
 * deep link, a menu item or a person. onHeaderPressed lets the home page refuse to open the
 * window.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.menu.MenuLinkItem;

/**
 * Callbacks from the {@link HeaderView} to the home page.
 */
public interface HeaderViewListener {
    /** The proxy selection window starts to close. */
    void onProxySelectionClosing();

    /** The proxy selection window has closed. */
    void onProxySelectionClosed(boolean animateResources);

    /** The height of the top bar changed. */
    void onTopBarHeightChanged(int topMargin);

    /** The welcome label of the header changed. */
    void onHeaderLabelChanged();

    /** The header was pressed. Returns whether the proxy selection may open. */
    boolean onHeaderPressed();

    /** The view to blur behind the proxy selection window. */
    View getContentLayout();

    void openDeepLink(Context context, IPEPerson actionPerson, String dmsId, String protectedRemoteId);

    void onMenuItemClicked(Context context, IPEPerson actionPerson, MenuLinkItem quicklink);

    void onPersonSelected(IPEPerson person);

    /**
     * The two default bodies are empty, so implementers override them only when they need them.
     */
    default void onProxySelectionOpened() {
    }

    default void onPersonChanged() {
    }
}

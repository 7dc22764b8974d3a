/*
 * Lets ProxySelectionWindow report choices back to its owner: a chosen person, a clicked menu item
 * together with the person it applies to, a person action given as a key and a value, or a request
 * to close.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.menu.MenuLinkItem;

/**
 * Actions taken in the proxy selection window.
 */
public interface HeaderActionListener {
    void onPersonAction(Context context, IPEPerson person, String actionKey, String actionValue);

    void onDismissRequested();

    void onMenuItemClicked(Context context, IPEPerson person, MenuLinkItem menuItem);

    void onPersonSelected(IPEPerson person);
}

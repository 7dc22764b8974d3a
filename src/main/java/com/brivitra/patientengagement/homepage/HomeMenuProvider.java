/*
 * Builds the fixed home page items as MenuLinkItem values that point at custom-scheme URIs. Labels
 * come from string resources when a context is given. Several getters are aliases: the menu button
 * item is the menu link, the unrestricted item is the switch organization link, and the settings
 * link is the settings item.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.homepage.menu.MenuLinkItem;

/**
 * The fixed items of the home page: the menu, switch organization and settings.
 */
public final class HomeMenuProvider {
    /**
     * These URIs are package-private, so they are visible to the rest of the home page package.
     */
    static final String MENU_URI = "epichttp://Menu";
    static final String SWITCH_ORGANIZATION_URI = "epichttp://SwitchOrganization";
    static final String SETTINGS_URI = "epichttp://Settings";

    private HomeMenuProvider() {
    }

    public static MenuLinkItem getMenuLink(Context context) {
        return new MenuLinkItem("menu", context.getString(R.string.wp_homepage_menu), MENU_URI, R.drawable.action_menu);
    }

    public static MenuLinkItem getMenuButtonItem(Context context) {
        return getMenuLink(context);
    }

    /** Items that need the person's menu loaded; the full menu is one. */
    public static MenuLinkItem getMenuDependentLink() {
        // Uses the same key, URI and icon as getMenuLink but a null label, so no context is
        // needed.
        return new MenuLinkItem("menu", null, MENU_URI, R.drawable.action_menu);
    }

    public static MenuLinkItem getSwitchOrganizationLink(Context context) {
        // Icon 0 means no drawable, since 0 is never a valid Android resource ID.
        return new MenuLinkItem("switchorg", context.getString(R.string.wp_homepage_switch_organization), SWITCH_ORGANIZATION_URI, 0);
    }

    /** The item that acts for no particular person, so it works whoever is selected. */
    public static MenuLinkItem getUnrestrictedItem(Context context) {
        return getSwitchOrganizationLink(context);
    }

    public static MenuLinkItem getSettingsLink(Context context) {
        // The context is ignored because the settings item has an icon and no label.
        return getSettingsItem();
    }

    public static MenuLinkItem getSettingsItem() {
        return new MenuLinkItem("settings", null, SETTINGS_URI, R.drawable.homepage_settings);
    }
}

/*
 * Holds one menu group that Gson fills from the JSON keys "Title" and "Items". The title may be
 * null, but a missing or null items list reads as an empty array.
 */
package com.brivitra.patientengagement.homepage.menu.webservice.items;

import com.brivitra.patientengagement.homepage.menu.MenuLinkItem;
import com.google.gson.annotations.SerializedName;

/**
 * A titled group of menu items, as the server sends it.
 */
public class MenuGroup {
    @SerializedName("Title")
    private String title;

    @SerializedName("Items")
    private MenuLinkItem[] items;

    public String getTitle() {
        return title;
    }

    public MenuLinkItem[] getItems() {
        return items != null ? items : new MenuLinkItem[0];
    }
}

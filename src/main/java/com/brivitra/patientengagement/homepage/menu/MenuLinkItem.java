/*
 * A menu entry with an id, a label and a launch link. It is parsed from the server's JSON, where
 * the label comes from Title and the link from Url, or built in code with an optional icon.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of a menu or of the quick links: a label and the deep link it launches.
 */
public class MenuLinkItem {
    @SerializedName("Id")
    private String id;

    @SerializedName("Title")
    private String label;

    @SerializedName("Url")
    private String launchUri;

    /**
     * Transient, so items parsed from JSON always have 0 and therefore no icon.
     */
    private transient int iconResource;

    /**
     * Used by Gson, which then fills the fields from JSON.
     */
    public MenuLinkItem() {
    }

    public MenuLinkItem(String id, String label, String launchUri, int iconResource) {
        this.id = id;
        this.label = label;
        this.launchUri = launchUri;
        this.iconResource = iconResource;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getLaunchUri() {
        return launchUri;
    }

    /** The icon of the item, or null when it has none. */
    public IImageDataSource getIcon(Context context) {
        // An icon resource of 0 means no icon; for example, the action and quick link subclasses
        // pass 0.
        return iconResource != 0 ? new LocalImageDataSource(context, iconResource) : null;
    }
}

/*
 * Menu link items for the feed's extra actions. They carry only a label, with no id, link or icon,
 * and are told apart by their type.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import com.brivitra.patientengagement.homepage.menu.MenuLinkItem;

/**
 * The action buttons shown with the feed.
 */
public class FeedActionButtonsControl {
    /** Reloads the home page. */
    public static class RefreshAction extends MenuLinkItem {
        public RefreshAction(String label) {
            // The launch link is empty; the action is chosen by the class, not the link.
            super(null, label, "", 0);
        }
    }

    /** Opens the person selection of the header. */
    public static class PersonSelectionAction extends MenuLinkItem {
        public PersonSelectionAction(String label) {
            super(null, label, "", 0);
        }
    }
}

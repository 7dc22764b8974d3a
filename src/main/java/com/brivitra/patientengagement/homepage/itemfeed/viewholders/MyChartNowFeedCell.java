/*
 * A nested menu link item carrying the view its screen transition starts from. It has no id and no
 * icon, so it behaves like a plain label and deep link.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.view.View;

import com.brivitra.patientengagement.homepage.menu.MenuLinkItem;

/**
 * The feed cell of a MyChartNow item.
 */
public class MyChartNowFeedCell {
    /** The quick link a MyChartNow cell launches, with the view the transition starts from. */
    public static class MyChartNowQuickLink extends MenuLinkItem {
        private final View transitionView;

        public MyChartNowQuickLink(String label, String launchUri, View transitionView) {
            // A null id and icon resource 0, so getIcon returns null for this link.
            super(null, label, launchUri, 0);
            this.transitionView = transitionView;
        }

        public View getTransitionView() {
            return transitionView;
        }
    }
}

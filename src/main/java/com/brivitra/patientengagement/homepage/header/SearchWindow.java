/*
 * A full-size, background-coloured frame with one child container under a fixed id, into which the
 * search web page is placed. Its bottom padding follows the keyboard or navigation bar, and a lock
 * flag lets callers freeze that padding between calls. clear drops any focus held inside.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.brivitra.patientengagement.homepage.R;

/**
 * The window that holds the search web page over the home page.
 */
public class SearchWindow extends FrameLayout {
    private boolean locked;

    public SearchWindow(Context context, int backgroundColor) {
        super(context);
        setBackgroundColor(backgroundColor);
        FrameLayout container = new FrameLayout(context);
        container.setId(R.id.wp_search_webview_container);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Keeps the web page above the keyboard or navigation bar.
     *
     * @param bottomInset The new bottom inset, or null to keep the current one
     * @param lock        While locked, inset changes are not applied
     */
    public void setBottomInset(Integer bottomInset, boolean lock) {
        // The padding is skipped only when the window is already locked and this call locks again.
        // For example, from unlocked, (300, true) applies 300 and locks; a later (500, true) is
        // dropped; (500, false) applies 500 and unlocks; (null, false) unlocks and keeps the
        // padding.
        if (bottomInset != null && (!locked || !lock)) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomInset);
        }
        locked = lock;
    }

    /** Drops the focus inside the window so the web page can take it. */
    public void clear() {
        View focused = findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }
}

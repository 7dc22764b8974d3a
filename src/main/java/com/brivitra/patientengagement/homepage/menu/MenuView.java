/*
 * Builds the full menu as a scrolling vertical list: a title row in the selected person's colour,
 * one clickable row per item across all groups in order, then a compose view with the shared bar
 * menu items. Tapping a row dismisses the menu and then opens the item's link for the selected
 * person through the listener. The person is fixed at construction, so the menu is rebuilt for
 * another person.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.compose.ui.platform.ComposeView;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

/**
 * The full menu of the selected person, shown over the blurred home page.
 */
public class MenuView extends ScrollView {
    private final IPEPerson selectedPerson;
    private final LinearLayout list;

    public MenuView(Context context, UserContext userContext, IPEPerson selectedPerson, MenuGroup[] menuGroups,
                    String title, MenuViewListener listener) {
        super(context);
        this.selectedPerson = selectedPerson;
        // Rows are padded by twice the general margin on every side.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin) * 2;
        int textColor = ContextCompat.getColor(context, R.color.wp_hmp_card_text);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(ContextCompat.getColor(context, R.color.wp_hmp_card_background));
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView titleView = new TextView(context);
        // A null or empty title falls back to the generic menu string.
        titleView.setText(title == null || title.isEmpty() ? context.getString(R.string.wp_homepage_menu) : title);
        // The selected person must not be null, since its colour is read here.
        titleView.setTextColor(selectedPerson.getColor(context));
        titleView.setPadding(padding, padding, padding, padding);
        list.addView(titleView);
        // Groups and items are flattened into one list with no group headers; an empty array
        // leaves only the title and bar menu.
        for (MenuGroup group : menuGroups) {
            for (MenuLinkItem item : group.getItems()) {
                TextView itemView = new TextView(context);
                itemView.setText(item.getLabel());
                itemView.setTextColor(textColor);
                itemView.setPadding(padding, padding, padding, padding);
                itemView.setOnClickListener(v -> {
                    // The menu is dismissed before the link opens; the launch link is passed as
                    // the DMS id and no protected remote id is passed.
                    listener.dismissMenu();
                    listener.openDeepLink(context, selectedPerson, item.getLaunchUri(), null);
                });
                list.addView(itemView);
            }
        }
        ComposeView barMenuItems = new ComposeView(context);
        // The bar menu items also close the menu through the listener's dismissMenu.
        CoreBarMenu.setBarMenuItems(barMenuItems, listener::dismissMenu);
        list.addView(barMenuItems);
    }

    public IPEPerson getSelectedPerson() {
        return selectedPerson;
    }

    /** The text searched for in the menu; this menu has no search field. */
    public String getSearch() {
        // Always empty.
        return "";
    }

    public void refresh() {
        invalidate();
    }

    /**
     * Returns to the top, animated or at once.
     */
    public void collapse(boolean animated) {
        if (animated) {
            smoothScrollTo(0, 0);
        } else {
            scrollTo(0, 0);
        }
    }

    public void onShown() {
        // Sends a focus event from the first row, the title, so accessibility services announce
        // the menu when it appears.
        if (list.getChildCount() > 0) {
            list.getChildAt(0).sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }
}

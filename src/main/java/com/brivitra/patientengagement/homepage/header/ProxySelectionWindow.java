/*
 * Builds a vertical list on a card background, entirely in the constructor. Each person gets a row
 * with an avatar and nickname, and the current person's row is marked selected. A switch
 * organization item follows the rows. Clicks go straight to the HeaderActionListener, which
 * decides what happens next. onOpened moves accessibility focus to the first entry once the window
 * has slid in.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.HomeMenuProvider;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.MenuLinkItem;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

import java.util.List;

/**
 * The window that drops down from the header to choose whose record to show: one row per person
 * of the user context, then the menu items that do not depend on the person.
 */
public class ProxySelectionWindow extends FrameLayout {
    /**
     * Holds every row and the final item in order. onOpened reads the first child.
     */
    private final LinearLayout list;

    public ProxySelectionWindow(Context context, UserContext userContext, IPEPerson currentPerson,
                                MenusLiveModel menusModel, HeaderActionListener listener) {
        super(context);
        setBackgroundColor(ContextCompat.getColor(context, R.color.wp_hmp_card_background));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int padding = context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        int imageSize = context.getResources().getDimensionPixelSize(R.dimen.wp_header_button_size);
        // A null user context or a null person list leaves only the switch organization item.
        List<IPEPerson> persons = userContext != null ? userContext.getPersonList() : null;
        if (persons != null) {
            for (IPEPerson person : persons) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding, padding, padding);
                CollapsiblePersonImageView image = new CollapsiblePersonImageView(context);
                image.setPerson(person);
                // The avatar is a fixed square the size of a header button.
                row.addView(image, new LinearLayout.LayoutParams(imageSize, imageSize));
                TextView name = new TextView(context);
                name.setText(person.getNickname(context, true));
                name.setTextColor(ContextCompat.getColor(context, R.color.wp_hmp_card_text));
                name.setPadding(padding, 0, padding, 0);
                row.addView(name);
                // Identifiers are compared with equals, so a different object for the same person
                // still matches. When there is no current person, no row is selected.
                row.setSelected(currentPerson != null && person.getIdentifier().equals(currentPerson.getIdentifier()));
                // Tagging each row with its identifier lets it be found with findViewWithTag.
                row.setTag(person.getIdentifier());
                // The lambda captures the loop's own person, so each row reports its own person.
                row.setOnClickListener(v -> listener.onPersonSelected(person));
                list.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }

        // The unrestricted item is the switch organization link, so it works whichever person is
        // current.
        MenuLinkItem switchOrganization = HomeMenuProvider.getUnrestrictedItem(context);
        TextView item = new TextView(context);
        item.setText(switchOrganization.getLabel());
        item.setTextColor(ContextCompat.getColor(context, R.color.wp_hmp_card_text));
        // Double padding above and below sets this item apart from the person rows.
        item.setPadding(padding, padding * 2, padding, padding * 2);
        // Reports the person who was current when the window was built.
        item.setOnClickListener(v -> listener.onMenuItemClicked(context, currentPerson, switchOrganization));
        list.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The window has slid in: move accessibility focus to the first person. */
    public void onOpened() {
        if (list.getChildCount() > 0) {
            // With no persons, the first child is the switch organization item, so focus goes
            // there.
            list.getChildAt(0).sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

}

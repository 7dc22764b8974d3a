/*
 * Shows the selected person's quick links as a row of equal-width buttons that follows the feed's
 * scroll. The links come from the menus model's cached quick link menus, followed by the menu link
 * and, with more than one person, the person switch. bindData and setSelectedPerson each rebuild
 * the row. updateOffsets sets the distances used when the header collapse moves the row and when
 * feed scrolling is reported to the listener.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.homepage.HomeMenuProvider;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.menu.MenuLinkItem;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The row of quick links of the selected person under the header: the items of the person's menu,
 * then the whole menu and, when the user acts for several persons, the person switch.
 */
public class QuickLinksView extends FrameLayout {
    private final LinearLayout row;
    private UserContext userContext;
    private MenusLiveModel menusModel;
    private IPEPerson selectedPerson;
    private QuickLinkListener listener;
    private RecyclerView recyclerView;
    /**
     * The header label's bottom in pixels; it sets the top padding and how far the row moves up at
     * full collapse.
     */
    private int labelBottom;
    /**
     * The most feed scroll that counts toward the reported progress.
     */
    private int maxScroll;

    public QuickLinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void bindData(Context context, UserContext userContext, MenusLiveModel menusModel) {
        this.userContext = userContext;
        this.menusModel = menusModel;
        rebuild();
    }

    public void setSelectedPerson(IPEPerson person) {
        selectedPerson = person;
        rebuild();
    }

    public void setQuickLinksListener(QuickLinkListener listener) {
        this.listener = listener;
    }

    /** The feed list under the quick links; its scroll moves the quick links up. */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Each feed scroll reports the row's new reach to the listener.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                refresh(false);
            }
        });
    }

    /** The quick links of the selected person. */
    private List<MenuLinkItem> getQuickLinks() {
        List<MenuLinkItem> links = new ArrayList<>();
        // getQuickLinkMenus also triggers a load, but the model skips it for the same user
        // context, so this only reads the cached map; before the first publish, the value is null.
        Map<String, MenuGroup[]> menus = menusModel != null && userContext != null
                ? menusModel.getQuickLinkMenus(getContext(), userContext).getValue() : null;
        if (menus != null && selectedPerson != null && menus.containsKey(selectedPerson.getIdentifier())) {
            for (MenuGroup group : menus.get(selectedPerson.getIdentifier())) {
                for (MenuLinkItem item : group.getItems()) {
                    links.add(item);
                }
            }
        }
        // The menu link is always present, so the row is never empty even without quick link data.
        links.add(HomeMenuProvider.getMenuLink(getContext()));
        // The switch is added only when the user context has more than one person.
        if (userContext != null && userContext.getPersonList() != null && userContext.getPersonList().size() > 1) {
            links.add(new FeedActionButtonsControl.PersonSelectionAction(getResources().getString(R.string.wp_homepage_switch_person)));
        }
        return links;
    }

    private void rebuild() {
        // The row is rebuilt from scratch, so old buttons and their click handlers are discarded.
        row.removeAllViews();
        for (MenuLinkItem item : getQuickLinks()) {
            CoreButton button = new CoreButton(getContext());
            button.setText(item.getLabel());
            if (selectedPerson != null) {
                button.setToneColorOverride(selectedPerson.getColor(getContext()));
            }
            // The person is captured now, so a click reports the person the row was built for.
            final IPEPerson person = selectedPerson;
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMenuItemClicked(getContext(), person, item);
                }
            });
            // Width 0 with weight 1 gives every button an equal share of the row.
            row.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void setVisibleAnimated(boolean visible, int durationMs) {
        // Cancelling first stops an earlier hide's end action from setting INVISIBLE after a show.
        animate().cancel();
        if (visible) {
            setVisibility(VISIBLE);
            animate().alpha(1f).setDuration(durationMs).start();
        } else {
            animate().alpha(0f).setDuration(durationMs).withEndAction(() -> setVisibility(INVISIBLE)).start();
            // With a duration of 0, the view is hidden at once instead of waiting for the
            // animation's end action.
            if (durationMs == 0) {
                setVisibility(INVISIBLE);
            }
        }
    }

    /** Follows the header collapse: the row moves up with it. */
    public void setProgress(float progress) {
        // For example, labelBottom 120 at progress 0.5 moves the row up 60 pixels; at progress 1
        // it moves up by the full label bottom.
        setTranslationY(-progress * labelBottom);
    }

    /** Lays the row out again below the header and reports how far it reaches. */
    public void refresh(boolean force) {
        // For example, with maxScroll 150, a feed offset of 400 counts as 150; with no feed
        // attached, the scroll counts as 0.
        int scroll = recyclerView != null ? Math.min(maxScroll, recyclerView.computeVerticalScrollOffset()) : 0;
        if (listener != null) {
            // For example, a height of 80 and labelBottom 120 with a clamped scroll of 150 report
            // 50.
            listener.onScrollProgress(getMeasuredHeight() + labelBottom - scroll);
        }
    }

    public void updateOffsets(int labelBottom, int maxScroll, int topPadding) {
        this.labelBottom = labelBottom;
        this.maxScroll = maxScroll;
        // Keeps the buttons below the header label plus extra top space; call before refresh,
        // since the reported reach uses these values.
        setPadding(0, labelBottom + topPadding, 0, 0);
    }
}

/*
 * Shows the feed items of the selected person in a vertical list, and turns the list's scroll
 * offset into a header collapse progress for its listener. initialize must run first: it stores
 * the model, listener and both offsets, then observes the model's subjects, which are filtered to
 * the selected person on every change, and its failure flag. The list stays invisible and the
 * failure text stays hidden until setReadyForDisplay(true). The top padding of the list equals the
 * expanded header height, so the first item starts below the full header.
 */
package com.brivitra.patientengagement.homepage.itemfeed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedViewModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.Subject;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed of the selected person, scrolling under the header. Its scroll position drives the
 * collapse of the header.
 */
public class FeedView extends FrameLayout {
    /**
     * Receives the header progress computed from the list's scroll; the other callbacks belong to
     * the home page's contract with this view.
     */
    public interface FeedViewListener {
        void onFeedWillHide();

        void onBannerCollapsed();

        void onFeedRequestsHeaderFocus(FeedView view);

        /** The header collapse progress, from 0 (expanded) to 1 (collapsed). */
        void onHeaderProgress(float progress);
    }

    private final RecyclerView recyclerView;
    private final TextView failedView;
    private final FeedAdapter adapter = new FeedAdapter();
    private FeedViewModel model;
    private LiveData<List<Subject>> subjects;
    private FeedViewListener listener;
    /**
     * Header heights in pixels; their difference is the scroll distance over which the header goes
     * from expanded to collapsed.
     */
    private int fullyExpandedOffset;
    private int fullyCollapsedOffset;
    /**
     * Gates the list's visibility, the failure text and refresh; false until the home page calls
     * setReadyForDisplay.
     */
    private boolean readyForDisplay;
    private boolean failed;

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // With padding not clipped, items scroll up through the padded band under the header
        // instead of being cut off at it.
        recyclerView.setClipToPadding(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                updateScrollState();
            }
        });
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        failedView = new TextView(context);
        failedView.setText(R.string.wp_homepage_feed_failed);
        failedView.setVisibility(GONE);
        addView(failedView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Hidden until ready, so a half-bound list is never shown; INVISIBLE keeps it measured so
        // scroll offsets stay valid.
        recyclerView.setVisibility(INVISIBLE);
    }

    public void initialize(FragmentActivity activity, UserContext userContext, int topOffset, int expandedHeight,
                           FeedViewModel model, FeedViewListener listener) {
        this.model = model;
        this.listener = listener;
        fullyCollapsedOffset = topOffset;
        // Also sets the list's top padding, which must match the expanded header for the progress
        // range to line up.
        setFullyExpandedOffset(expandedHeight);
        subjects = model.getSubjects(activity, userContext);
        // The observed value is not passed on; bind reads the current subjects and the selected
        // person itself.
        subjects.observe(activity, value -> bind());
        model.getFailed().observe(activity, isFailed -> {
            // A null value counts as not failed.
            failed = Boolean.TRUE.equals(isFailed);
            updateActionButton();
        });
    }

    /** Shows the items of the selected person. */
    private void bind() {
        List<FeedItem> items = new ArrayList<>();
        // With no model, no selected person or no subjects yet, the list is set to empty rather
        // than left unchanged.
        IPEPerson person = model != null ? model.getSelectedPerson() : null;
        List<Subject> values = subjects != null ? subjects.getValue() : null;
        if (person != null && values != null) {
            for (Subject subject : values) {
                // Subjects of other persons are skipped; if several subjects share the identifier,
                // their items are appended in list order.
                if (person.getIdentifier().equals(subject.getPersonIdentifier())) {
                    items.addAll(subject.getItems());
                }
            }
        }
        adapter.setItems(items);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** Reports the header collapse for the current scroll position. */
    public void updateScrollState() {
        if (listener == null) {
            return;
        }
        int range = fullyExpandedOffset - fullyCollapsedOffset;
        // For example, expanded 600 and collapsed 200 give a range of 400; a scroll offset of 100
        // reports 0.25, and 800 is clamped to 1. A range of zero or less always reports 0, which
        // also avoids dividing by zero.
        float progress = range <= 0 ? 0f : Math.min(1f, recyclerView.computeVerticalScrollOffset() / (float) range);
        listener.onHeaderProgress(progress);
    }

    /** Shows the failure message in place of the items when the feed could not be loaded. */
    public void updateActionButton() {
        // The failure text shows only when the last load failed and the feed is ready; its top
        // padding keeps it below the expanded header.
        failedView.setVisibility(failed && readyForDisplay ? VISIBLE : GONE);
        failedView.setPadding(0, fullyExpandedOffset, 0, 0);
    }

    public void refresh() {
        // Ignored before the feed is ready or initialized, so no reload starts while the list is
        // hidden.
        if (model != null && readyForDisplay) {
            model.refresh();
        }
    }

    public void setContentAccessible(boolean accessible) {
        // NO_HIDE_DESCENDANTS hides the list and every item from accessibility services, for
        // example while another panel covers the feed.
        recyclerView.setImportantForAccessibility(accessible ? IMPORTANT_FOR_ACCESSIBILITY_AUTO : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    public boolean getReadyForDisplay() {
        return readyForDisplay;
    }

    public void setReadyForDisplay(boolean ready) {
        readyForDisplay = ready;
        // Calls updateActionButton so the failure text follows the new readiness at once.
        recyclerView.setVisibility(ready ? VISIBLE : INVISIBLE);
        updateActionButton();
    }

    public void setFullyExpandedOffset(int offset) {
        fullyExpandedOffset = offset;
        // Only the top padding is set; it pushes the first item below the expanded header.
        recyclerView.setPadding(0, offset, 0, 0);
    }

    public void setFullyCollapsedOffset(int offset) {
        fullyCollapsedOffset = offset;
    }

    public void onMenuClosed() {
        // Re-reports the progress so the header matches the current scroll after the menu closes.
        updateScrollState();
    }

    /**
     * Adapter holding the filtered items; setItems replaces the whole list and redraws every row.
     */
    private class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<FeedItem> items = new ArrayList<>();

        void setItems(List<FeedItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            int margin = context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            // Cards are padded by twice the general margin and separated by one margin, since only
            // the top margin is set below.
            cell.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
            cell.setBackgroundColor(ContextCompat.getColor(context, R.color.wp_hmp_card_background));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, 0);
            cell.setLayoutParams(params);
            // Two text views: child 0 takes the title and child 1 the body; onBindViewHolder
            // depends on this order.
            for (int i = 0; i < 2; i++) {
                TextView text = new TextView(context);
                text.setTextColor(ContextCompat.getColor(context, R.color.wp_hmp_card_text));
                cell.addView(text);
            }
            // An empty anonymous holder is enough because binding reaches the text views through
            // the cell's children.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            FeedItem item = items.get(position);
            ViewGroup cell = (ViewGroup) holder.itemView;
            ((TextView) cell.getChildAt(0)).setText(item.getTitle());
            ((TextView) cell.getChildAt(1)).setText(item.getBody());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}

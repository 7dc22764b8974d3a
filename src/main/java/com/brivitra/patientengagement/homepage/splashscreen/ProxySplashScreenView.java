/*
 * Builds the person picker in code. bind clears the layout, adds a title and one button per person
 * in the order of the user context's list, then pads the top for the status bar. A click hands
 * that person to the listener and then dismisses the overlay.
 */
package com.brivitra.patientengagement.homepage.splashscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.homepage.HeaderDimensions;
import com.brivitra.patientengagement.homepage.R;

/**
 * Shown before the home page to a user who acts for several persons: one button per person.
 */
public class ProxySplashScreenView extends LinearLayout {
    public interface SplashScreenListener {
        void onPersonSelected(IPEPerson person);

        void onOverlayDismissed();
    }

    public ProxySplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(UserContext userContext, SplashScreenListener listener) {
        removeAllViews();
        TextView title = new TextView(getContext());
        title.setText(R.string.wp_homepage_proxy_splash_title);
        addView(title);
        // An empty person list leaves only the title.
        for (IPEPerson person : userContext.getPersonList()) {
            CoreButton button = new CoreButton(getContext());
            button.setText(person.getNickname(getContext(), true));
            // Each button takes its person's color as its tone.
            button.setToneColorOverride(person.getColor(getContext()));
            button.setOnClickListener(v -> {
                // Every click reports the selection first and the dismissal second, in that order.
                listener.onPersonSelected(person);
                listener.onOverlayDismissed();
            });
            addView(button);
        }
        updateInsets();
    }

    /** Keeps the content below the status bar. */
    public void updateInsets() {
        // Only the top padding changes, and it is set rather than added, so calling this again
        // does not grow the gap.
        setPadding(getPaddingLeft(), HeaderDimensions.getTopInset(getContext()), getPaddingRight(), getPaddingBottom());
    }
}

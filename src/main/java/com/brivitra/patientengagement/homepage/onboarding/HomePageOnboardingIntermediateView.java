/*
 * Builds the first-login welcome in code. bind clears the layout and adds a greeting and a
 * continue button. The button reports completion through the listener passed to that bind, and
 * calling bind again rebuilds the view for another user.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.onboarding.IOnboardingListener;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.homepage.R;

/**
 * The welcome shown over the home page after a first login; continuing ends the onboarding.
 */
public class HomePageOnboardingIntermediateView extends LinearLayout {
    public HomePageOnboardingIntermediateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(UserContext userContext, IOnboardingListener listener) {
        // Clearing first keeps a second bind from stacking a second greeting and button.
        removeAllViews();
        TextView welcome = new TextView(getContext());
        String name = userContext.getUser() != null ? userContext.getUser().getNickname(getContext(), true) : null;
        // With no user, or a null or empty nickname, the plain greeting is used; otherwise the
        // nickname fills the formatted string.
        welcome.setText(name == null || name.isEmpty() ? getResources().getString(R.string.wp_home_header_welcome)
                : getResources().getString(R.string.wp_home_header_welcome_with_name, name));
        addView(welcome);
        CoreButton next = new CoreButton(getContext());
        next.setText(getResources().getString(R.string.wp_homepage_onboarding_continue));
        // Completion is always reported as true, to the listener from the latest bind.
        next.setOnClickListener(v -> listener.onOnboardingComplete(true));
        addView(next);
    }
}

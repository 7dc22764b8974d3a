/*
 * Runs the header's person-change fade once the proxy selection window has slid away.
 * HeaderView.onPersonSelected passes a PersonSwapListener to the dismissal. Its onAnimationEnd
 * places a transparent person image and tinted button copies over the real views and fades them
 * in. SwapCleanupListener then binds the new person to the real views and removes the copies.
 */
package com.brivitra.patientengagement.homepage.header;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.animation.Animation;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.homepage.ButtonTinting;
import com.brivitra.patientengagement.homepage.R;

/**
 * An animation listener that swaps the perceived {@link IPEPerson} in the header.  It also notifies the
 * header listener when the person changed.
 */
class PersonSwapListener implements Animation.AnimationListener {
    final IPEPerson person;
    final HeaderView headerView;
    /**
     * Set by HeaderView.onPersonSelected to whether the new person differs, by equals, from the
     * one shown before; when false the fade still runs but onPersonChanged is not called.
     */
    final boolean notifyListener;

    PersonSwapListener(HeaderView headerView, IPEPerson person, boolean notifyListener) {
        this.headerView = headerView;
        this.person = person;
        this.notifyListener = notifyListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The overlay image goes into the patient image's parent with the same layout params and
        // alpha 0, so it sits over the real image until the fade raises it.
        CollapsiblePersonImageView overlayImage = HeaderView.createPersonImage(headerView, person);
        // startColor is read from R.color.wp_White; endColor is the new person's color.
        final int startColor = ContextCompat.getColor(headerView.getContext(), R.color.wp_White);
        final int endColor = person.getColor(headerView.getContext());

        CoreButton overlayButton;
        CoreButton overlaySearchButton = null;
        if (headerView.searchBar != null && headerView.searchBar.menuButton != null &&
                headerView.searchBar.searchButton != null) {
            overlayButton = ButtonTinting.createTintedCopy(headerView.getContext(), headerView.searchBar.menuButton,
                    endColor, startColor);
            CoreButton realSearchButton = headerView.searchBar.searchButton;
            // The search button copy gets the same color order as the menu copy only when the real
            // button has a tone override other than white; with no override or a white one, the
            // two colors are passed the other way round.
            if (realSearchButton.getToneColorOverride() != null &&
                    realSearchButton.getToneColorOverride() != startColor) {
                overlaySearchButton = ButtonTinting.createTintedCopy(headerView.getContext(),
                        realSearchButton, endColor, startColor);
            } else {
                overlaySearchButton = ButtonTinting.createTintedCopy(headerView.getContext(),
                        realSearchButton, startColor, endColor);
            }
        } else {
            overlayButton = ButtonTinting.createTintedCopy(headerView.getContext(),
                    HeaderView.getMenuButton(headerView), endColor, startColor);
        }

        //Build and configure the animation
        AnimatorSet animSet = new AnimatorSet();
        ObjectAnimator imageAnim = ObjectAnimator.ofFloat(overlayImage, "alpha", 0f, 1f);
        ObjectAnimator overlayBtnAnim = ObjectAnimator.ofFloat(overlayButton, "alpha", 0f, 1f);

        // overlaySearchButton stays null when there is no search bar, so only two views fade, and
        // SwapCleanupListener checks for that null.
        if (overlaySearchButton != null) {
            ObjectAnimator overlaySearchAnim = ObjectAnimator.ofFloat(overlaySearchButton, "alpha", 0f, 1f);
            animSet.play(imageAnim).with(overlayBtnAnim).with(overlaySearchAnim);
        } else {
            animSet.play(imageAnim).with(overlayBtnAnim);
        }

        animSet.setDuration(300);
        animSet.addListener(new SwapCleanupListener(this, overlayImage, overlayButton, overlaySearchButton));
        animSet.start();

        // onPersonChanged is called right after the fade starts, before SwapCleanupListener binds
        // the new person to the real views.
        if (notifyListener && HeaderView.getHeaderListener(headerView) != null) {
            HeaderView.getHeaderListener(headerView).onPersonChanged();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}

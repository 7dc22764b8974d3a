/*
 * Finishes a person swap when the overlay fade ends. The real header views are bound to the new
 * person, and then the overlay image and button copies are removed from their parents.
 * Accessibility focus then moves to the logo or the menu button.
 */
package com.brivitra.patientengagement.homepage.header;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

class SwapCleanupListener extends AnimatorListenerAdapter {

    final CollapsiblePersonImageView personImage;
    final CoreButton button;
    final CoreButton secondaryButton;
    final PersonSwapListener swapListener;

    SwapCleanupListener(PersonSwapListener swapListener, CollapsiblePersonImageView personImage,
                        CoreButton button, CoreButton secondaryButton) {
        this.swapListener = swapListener;
        this.personImage = personImage;
        this.button = button;
        this.secondaryButton = secondaryButton;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        swapListener.headerView.bindPerson(swapListener.person);

        //Destroy the overlay images
        ((ViewGroup) personImage.getParent()).removeView(personImage);
        ((ViewGroup) button.getParent()).removeView(button);
        // secondaryButton is null when there is no search bar, as PersonSwapListener leaves it.
        if (secondaryButton != null) {
            ((ViewGroup) secondaryButton.getParent()).removeView(secondaryButton);
        }
        swapListener.headerView.focusForAccessibility();
    }
}

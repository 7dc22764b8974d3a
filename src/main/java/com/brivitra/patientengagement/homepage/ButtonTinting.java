/*
 * Holds two helpers for the home page. One picks the person to show when none was chosen. The
 * other makes a recoloured twin of a button, laid over it, so the colour change can be
 * cross-faded.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

import java.util.List;

/**
 * Helpers for the person colours of the home page.
 */
public final class ButtonTinting {
    private ButtonTinting() {
    }

    /**
     * The person to show when no one was chosen: the only person of the user context, or null when
     * the user acts for several persons.
     */
    public static IPEPerson getDefaultPerson(UserContext userContext) {
        // A null user context or a null person list gives null, just as several persons do.
        List<IPEPerson> persons = userContext != null ? userContext.getPersonList() : null;
        // Only a list of exactly one gives a person. For example, a list of two, or an empty list,
        // gives null.
        return persons != null && persons.size() == 1 ? persons.get(0) : null;
    }

    /**
     * Makes a copy of the button in other colours and lays it over the button in the same parent,
     * so it can be faded in. The caller removes the copy.
     */
    public static CoreButton createTintedCopy(Context context, CoreButton button, int toneColor, int iconColor) {
        CoreButton copy = new CoreButton(context);
        copy.setIcon(button.getIcon());
        copy.setText(button.getText());
        copy.setToneColorOverride(toneColor);
        copy.setIconColorOverride(iconColor);
        copy.setX(button.getX());
        copy.setY(button.getY());
        // The copy starts fully transparent, so nothing changes on screen until the caller
        // animates its alpha up.
        copy.setAlpha(0f);
        // The button must already be attached to a ViewGroup. Without a parent this cast yields
        // null and addView cannot be called.
        ViewGroup parent = (ViewGroup) button.getParent();
        // The size is fixed from the button's current width and height, so the button must have
        // been laid out. Before layout both are 0.
        parent.addView(copy, new ViewGroup.LayoutParams(button.getWidth(), button.getHeight()));
        return copy;
    }
}

/*
 * Lets the host activity reach the home page fragment. HomePageActivity offers the back button to
 * it before handling it itself. The other methods expose the fragment's content view, its search
 * state and the person it shows.
 */
package com.brivitra.patientengagement.homepage;

import android.view.View;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * What the host of the home page asks of it.
 */
public interface HomePageCallbacks {
    /** The view holding the home page content. */
    View getContentLayout();

    /** Handles the back button; false lets the host handle it. */
    boolean onBackPressed();

    boolean isSearchActive();

    void setPerson(IPEPerson newPerson);
}

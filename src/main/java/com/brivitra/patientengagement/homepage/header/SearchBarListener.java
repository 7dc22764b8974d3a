/*
 * Callbacks the header search bar makes into the home page to open, close and run searches and to
 * report focus loss, load failure, clicks and picked suggestions; the default methods let a
 * listener implement only the no-argument text change and skip keyboard tracking.
 */
package com.brivitra.patientengagement.homepage.header;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;

/**
 * Callbacks from the header search bar to the home page. The search bar names the search window
 * its dropdown.
 */
public interface SearchBarListener {
    boolean isSearchActive();

    void openSearch();

    void closeSearch(boolean animateIfNeeded);

    void onSearchTextChanged();

    void runSearch(String text, MyChartWebViewFragment.OnAsyncActionCompleteListener listener);

    void onSearchFocusLost();

    void onSearchLoadFailed();

    void onSearchBarClicked();

    void onSuggestionSelected(String text);

    /** The text of the search field changed; the home page reads it from the field. */
    default void onSearchTextChanged(String text, MyChartWebViewFragment.OnAsyncActionCompleteListener listener) {
        // Delegates to the no-argument form, so the text and listener reach the home page only if
        // it overrides this method.
        onSearchTextChanged();
    }

    /** Whether the soft keyboard is up for the search field. */
    default boolean isKeyboardShowing() {
        return false;
    }

    /**
     * Does nothing by default, so isKeyboardShowing keeps returning false unless both methods are
     * overridden.
     */
    default void setKeyboardShowing(boolean showing) {
    }
}

/*
 * Connects page loads of the search web view back to HomePageFragment. Every finished load calls
 * onSearchTextChanged on the fragment given at construction. When there is no fragment, the load
 * is ignored.
 */
package com.brivitra.patientengagement.homepage;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * Tells the home page when its search web page has loaded, so a search typed while the page was
 * loading is run on it.
 */
public class SearchWebViewListener extends MyChartWebViewFragmentManager {
    private final HomePageFragment homePage;

    /** For the fragment that rebuilds its manager; such a manager has no home page to tell. */
    public SearchWebViewListener() {
        // With a null home page, onPageLoaded does nothing.
        this(null);
    }

    /**
     * Package-private, so only the home page package can attach a real fragment.
     */
    SearchWebViewListener(HomePageFragment homePage) {
        this.homePage = homePage;
    }

    @Override
    public void onPageLoaded(MyChartWebViewFragment fragment, String url) {
        // Guards against a manager built with the public constructor.
        if (homePage != null) {
            homePage.onSearchTextChanged();
        }
    }
}

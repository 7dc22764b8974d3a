/*
 * Services a component's host provides: navigation to fragments, title, loading state, toolbar and
 * history control, content display, and a chance to handle web-service failures. The defaults
 * report navigation and the back button as disabled and make the back-enabled, visibility and
 * host-ready calls no-ops. A minimal host therefore only has to implement the abstract members.
 */
package com.brivitra.patientengagement.core.component;

import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

public interface IComponentHost {
    boolean handleWebServiceFailure(WebServiceFailedException exception);

    default boolean isNavigationEnabled() {
        return false;
    }

    void navigateTo(Fragment fragment, NavigationType navigationType);

    void navigateToFragment(Fragment fragment, NavigationType navigationType, Pair[] pairs);

    void setLoading(boolean loading);

    default void setBackEnabled(boolean enabled) {
    }

    void setTitle(String title);

    void setTitleResource(int titleResId);

    default void onVisibilityChanged(boolean visible) {
    }

    default void onHostReady() {
    }

    default boolean isBackButtonEnabled() {
        return false;
    }

    boolean isWebServiceFailureHandled(WebServiceFailedException exception);

    void setHistoryEnabled(boolean enabled);

    boolean isContentShown();

    void showContent();

    void setToolbarVisible(boolean visible);
}

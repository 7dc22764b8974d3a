/*
 * Implements the home page component contract. createOverlayFragment builds HomePageFragment.
 * refreshHomePage reloads the feed through the FeedViewModel owned by the given context. All three
 * access checks share one rule: a user context that has a user is allowed. Several contract
 * methods return null or do nothing. shouldShowHomePageOverlay uses ButtonTinting.getDefaultPerson
 * to decide when a person must be picked first.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedViewModel;

/**
 * The home page component: creates the home page and reloads it. The application registers it
 * under ComponentAPIKey.HomePage.
 */
public class HomePageComponentAPI implements IHomePageComponentAPI {

    @Override
    public ComponentAccessResult getHomePageAccess(UserContext userContext) {
        // Delegates to checkHomePageVisibility, so access, login access and visibility always give
        // the same answer.
        return checkHomePageVisibility(userContext);
    }

    @Override
    public void prepareHomePage(Context context) {
    }

    /** Loads the feed of the person shown on the home page again. */
    @Override
    public void refreshHomePage(Context context) {
        // Only a context that owns a view model store, such as an activity, can refresh. Any other
        // context, such as the application, is ignored.
        if (context instanceof ViewModelStoreOwner) {
            // ViewModelProvider returns the FeedViewModel this owner already holds, so the refresh
            // reaches the feed being shown. If the owner holds none, a new one is created and
            // refreshed.
            new ViewModelProvider((ViewModelStoreOwner) context).get(FeedViewModel.class).refresh();
        }
    }

    /** The home page keeps its state in its activity's view models only, so there is nothing else to reset. */
    @Override
    public void resetHomePage(Context context) {
    }

    /**
     * The welcome onboarding runs during login (the mid-login onboarding steps), so the home page
     * skips its own onboarding screen unless asked for it.
     */
    @Override
    public boolean shouldSkipOnboarding(Context context, UserContext userContext) {
        return true;
    }

    @Override
    public Fragment createOverlayFragment(UserContext userContext, HomepageOverlayType homepageOverlayType, IPEPerson proxyAccess) {
        return HomePageFragment.newInstance(userContext, homepageOverlayType, proxyAccess);
    }

    @Override
    public View createHomePageView(Context parentContext, Fragment coreSpotlightFragment, UserContext userContext) {
        return null;
    }

    @Override
    public MyChartWebViewFragment createMyChartWebHomePage(UserContext userContext, PatientContext patientContext, Context context) {
        return null;
    }

    @Override
    public String getHomePageUrl(PatientContext patientContext, Context context) {
        return null;
    }

    @Override
    public View createActivityHomeView(Context context, FragmentActivity activity, UserContext userContext) {
        return null;
    }

    @Override
    public ComponentAccessResult checkHomePageLoginAccess(UserContext userContext) {
        return checkHomePageVisibility(userContext);
    }

    @Override
    public void onHomePageDestroyed(Context applicationContext) {
    }

    @Override
    public ComponentAccessResult checkHomePageVisibility(UserContext userContext) {
        // Needs both the context and its user. For example, a user context whose getUser returns
        // null counts as NOT_AUTHENTICATED.
        return userContext != null && userContext.getUser() != null ? ComponentAccessResult.ACCESS_ALLOWED : ComponentAccessResult.NOT_AUTHENTICATED;
    }

    @Override
    public void bindHomePageView(View homePageView, UserContext userContext, IPEPerson proxyAccess) {
    }

    /** The proxy splash screen is shown when the user acts for several persons and none is the default. */
    @Override
    public boolean shouldShowHomePageOverlay(Context applicationContext, UserContext userContext) {
        // With exactly one person, getDefaultPerson returns that person and no overlay is shown.
        // With several persons it returns null, so the overlay shows whenever there are proxy
        // subjects.
        return userContext != null && userContext.hasProxySubjects() && ButtonTinting.getDefaultPerson(userContext) == null;
    }

    /** The description of the settings button: whose settings it opens. */
    public String getSettingsDescription(PatientContext patientContext, Context context) {
        // Only a proxy context that has a patient gets the proxy wording, filled with that
        // patient's nickname. Every other case gets the plain description, including a null
        // patient context.
        if (patientContext != null && patientContext.isPatientProxy() && patientContext.getPatient() != null) {
            return context.getString(R.string.wp_homepage_settings_description_proxy, patientContext.getPatient().getNickname(context, true));
        }
        return context.getString(R.string.wp_homepage_settings_description);
    }
}

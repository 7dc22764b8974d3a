package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Every access check here takes a UserContext, not a PatientContext, so home page access depends
 * on the user context rather than on one patient.
 */
public interface IHomePageComponentAPI extends IComponentAPI {
    ComponentAccessResult getHomePageAccess(UserContext userContext);

    void prepareHomePage(Context context);

    void refreshHomePage(Context context);

    void resetHomePage(Context context);

    boolean shouldSkipOnboarding(Context context, UserContext userContext);

    //Creates the overlay fragment shown on top of the home page
    Fragment createOverlayFragment(UserContext userContext, HomepageOverlayType homepageOverlayType, IPEPerson proxyAccess);

    //Creates a dashboard view to use within the parent class
    View createHomePageView(Context parentContext, Fragment coreSpotlightFragment, UserContext userContext);

    //Creates the web view that wraps MyChart in a native wrapper
    MyChartWebViewFragment createMyChartWebHomePage(UserContext userContext, PatientContext patientContext, Context context);

    //Gets the URL of the MyChart web home page
    String getHomePageUrl(PatientContext patientContext, Context context);

    View createActivityHomeView(Context context, FragmentActivity activity, UserContext userContext);

    ComponentAccessResult checkHomePageLoginAccess(UserContext userContext);

    void onHomePageDestroyed(Context applicationContext);

    //Checks if the user has access to go to the home page
    ComponentAccessResult checkHomePageVisibility(UserContext userContext);

    void bindHomePageView(View homePageView, UserContext userContext, IPEPerson proxyAccess);

    /**
     * Each overlay kind has a fixed integer id, so it can be kept or passed as an int and turned
     * back with fromId.
     */
    enum HomepageOverlayType {
        NONE(0),
        USE_DEFAULT_LOGIC(1),
        PROXY_SPLASH_SCREEN(2),
        ONBOARDING_SCREEN(3);

        /**
         * Set only in the constructor and never written again.
         */
        private int _id;
        HomepageOverlayType(int id) {
            _id = id;
        }

        /**
         * Linear search over the four values. An id with no match, such as 7 or -1, returns NONE
         * rather than throwing or returning null.
         */
        public static HomepageOverlayType fromId(int id) {
            for (HomepageOverlayType type : values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            // An unknown id becomes NONE, not USE_DEFAULT_LOGIC.
            return NONE;
        }

        public int getId() {
            return _id;
        }
    }

    boolean shouldShowHomePageOverlay(Context applicationContext, UserContext userContext);
}

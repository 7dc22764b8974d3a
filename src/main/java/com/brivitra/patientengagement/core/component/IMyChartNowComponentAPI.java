/*
 * Declares the contract of the MyChartNow component. It covers an access check, fragment factories
 * for patient, feed, context and activities views, and URL and Intent builders that take String
 * maps. Its two data loaders return void and report through callbacks: loadMyChartNowData through
 * an OnWebServiceCompleteListener, and loadMyChartNowActivities through the nested
 * OnMyChartNowActivitiesLoaded. The nested AutoRefreshOwner and AutoRefreshWidgette let widgets
 * register to receive autoRefresh calls. IMyChartNowSwitcher pairs a Fragment with a Patient or
 * Encounter switcher context.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IMyChartNowComponentAPI extends IComponentAPI {
    ComponentAccessResult getMyChartNowAccess(PatientContext patientContext);

    Fragment createMyChartNowFragment(PatientContext patientContext, String tileHeader, boolean showTileHeader);

    Fragment createMyChartNowFeedFragment(PatientContext patientContext);

    IMyChartNowItemFeedTheme getMyChartNowFeedTheme(String themeType);

    void setMyChartNowAutoRefresh(boolean isEnabled);

    /** Open MyChartNow as soon as the home page can show it. */
    void setPendingLaunch(boolean pendingLaunch);

    boolean isShowing();

    String buildMyChartNowUrl(Map<String, String> headerArguments);



    /**
     * Returns a raw ArrayList, so callers must cast its elements; this signature does not fix
     * their type.
     */
    ArrayList getMyChartNowEncounterItems(IPEEncounter encounter);

    IMyChartNowSwitcher createMyChartNowSwitcher(EncounterContext encounterContext, String title);

    Fragment createMyChartNowContextFragment(PatientContext patientContext);
    Fragment createMyChartNowActivitiesFragment(PatientContext patientContext);

    String getMyChartNowTitle();

    int getMyChartNowBadgeCount(String patientIdforRequest);

    boolean isMyChartNowEnabled();


    CharSequence getMyChartNowLabel(Context context, String requestedBy);

    void openMyChartNowEncounter(Context context, EncounterContext encounterContext, String authorCsn);

    /**
     * Reloads the encounter after the given feature changed it.
     */
    void refreshEncounter(Context context, EncounterContext encounterContext, String featureName);

    void loadMyChartNowData(Context context, PatientContext patientContext, String requestSource, final OnWebServiceCompleteListener onWebServiceCompleteListener);

    List getMyChartNowItems();

    void loadMyChartNowActivities(PatientContext context, final OnMyChartNowActivitiesLoaded onMyChartNowActivitiesLoaded);

    interface OnMyChartNowActivitiesLoaded{
        void myChartNowActivitiesLoaded(List objectContainer);
        /**
         * Carries a failure as an int code instead of the list passed to
         * myChartNowActivitiesLoaded.
         */
        void myChartNowActivitiesError(int errorCode);
    }

    void resetMyChartNow();

    interface IMyChartNowItemFeedTheme{
        int getHeaderColor();
        int getTextColor();
        int getBackgroundColor();
        int getStrokeColor(Context context);
        int getIconTint(Context context);
        Drawable getIconDrawable(Context context);
        int getCornerRadius();
        int getElevation();
    }

    interface AutoRefreshOwner {
        /**
         * Takes the widget whose autoRefresh method the owner can later call.
         */
        void registerAutoRefreshWidget(AutoRefreshWidgette autoRefreshWidgette);
    }

    interface AutoRefreshWidgette {
        void autoRefresh();
    }

    interface OnMyChartNowContextSwitchListener {
        /**
         * Receives only the switcher context value, Patient or Encounter, not the fragment.
         */
        void onContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext context);
    }

    interface IMyChartNowSwitcher {
        Fragment getFragment();
        MyChartNowSwitcherContext getContextType();
    }

    enum MyChartNowSwitcherContext {
        Patient,
        Encounter
    }

    Intent buildMyChartNowIntent(Context context, Map<String, String> params);
}

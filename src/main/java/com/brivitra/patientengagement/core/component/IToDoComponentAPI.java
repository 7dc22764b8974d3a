package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for the ToDoComponent and other components.
 */
public interface IToDoComponentAPI extends IComponentAPI {
    /**
     * Gets the ToDo access for a given patient
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @return An {@link ComponentAccessResult} object that represents the access settings that the given patientContext has to the ToDo feature.
     */
    ComponentAccessResult getToDoAccess(PatientContext patientContext);

    /**
     * Gets the ToDo status
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @return An {@link ComponentAccessResult} object that represents the ToDo status.
     */
    ComponentAccessResult getToDoStatus(PatientContext patientContext);

    /**
     * Gets the ToDo fragment
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @param context The current context.
     * @return A {@link Fragment} which shows the ToDo list.
     */

    Fragment createToDoFragment(PatientContext patientContext, Context context, boolean showHeader);

    /**
     * Gets the ToDo list fragment
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @param context The current context.
     * @return A {@link Fragment} which shows the ToDo list.
     */

    Fragment createToDoListFragment(PatientContext patientContext, Context context);

    /**
     * Gets the ToDo history fragment
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @param context The current context.
     * @return A {@link Fragment} which shows the ToDo history.
     */

    Fragment createToDoHistoryFragment(PatientContext patientContext, Context context);

    /**
     * Gets the ToDo detail fragment
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @param context The current context.
     * @return A {@link Fragment} which shows the ToDo detail.
     */

    Fragment createToDoDetailFragment(PatientContext patientContext, Context context, String byLatestEncounterStatus, String notificationTitleChanged);

    /**
     * Builds the ToDo arguments
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @param context The current context.
     * @return A {@link Bundle} with the ToDo arguments.
     */

    Bundle buildToDoArguments(PatientContext patientContext, Context context, String jsonString, String jsonObject, boolean fromNotification);

    /**
     * Shows a ToDo item
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @param context The current context.
     */

    void showToDoItem(PatientContext patientContext, Context context, String jsonString, String jsonObject, int jsonObjectContext, int patientContext1);

    /**
     * Gets the ToDo Completed fragment
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @param context The current context.
     * @return A {@link Fragment} which shows the completed ToDo list.
     */

    Fragment createToDoCompletedFragment(PatientContext patientContext, Context context);

    /**
     * Gets the ToDo check access
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @return An {@link ComponentAccessResult} object that represents the check access.
     */

    ComponentAccessResult checkToDoAccess(PatientContext patientContext);

    /**
     * Gets the ToDo web fragment
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @param context The current context.
     * @return A {@link MyChartWebViewFragment} which shows the ToDo Web list.
     */

    MyChartWebViewFragment createToDoWebFragment(PatientContext patientContext, Context context, String extraParamsString, String projectId);

    /**
     * Gets the ToDo Reminder access
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @return An {@link ComponentAccessResult} object that represents the ToDo Reminder access.
     */

    ComponentAccessResult getToDoReminderAccess(PatientContext patientContext);

    /**
     * Gets the ToDo Summary access
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @return An {@link ComponentAccessResult} object that represents the ToDo Summary access.
     */

    ComponentAccessResult getToDoSummaryAccess(PatientContext patientContext);

    /**
     * Gets the ToDo Summary Web fragment
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     * @param context The current context.
     * @return A {@link MyChartWebViewFragment} which shows the ToDo Summary Web list.
     */

    MyChartWebViewFragment createToDoSummaryWebFragment(PatientContext patientContext, Context context, String jsonStringFromPage, String jsonStringChanged, int jsonStringWithObject);

    /**
     * Opens the To Do Item
     * @param patientContext The {@link PatientContext} representing the patient to get access for.
     */

    void openToDoItem(PatientContext patientContext, Context context, String mShortLink, String activityClass, boolean errorOccurred);
}

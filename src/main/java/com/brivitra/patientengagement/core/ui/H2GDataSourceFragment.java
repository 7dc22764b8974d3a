/*
 * Packs the popup's inputs into the fragment's arguments bundle under fixed keys, so they survive
 * the fragment being re-created; nothing in this class reads them back.
 */
package com.brivitra.patientengagement.core.ui;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The popup that lists an account's data sources (organizations). Only its factory is used.
 */
public class H2GDataSourceFragment extends DialogFragment {
    /**
     * Argument keys; each one holds one parameter of newInstance.
     */
    private static final String KEY_ORG_IDS = "KEY_ORG_IDS";
    private static final String KEY_REQUEST_ID = "KEY_REQUEST_ID";
    private static final String KEY_REFRESHING = "KEY_REFRESHING";
    private static final String KEY_IS_FIRST_LOAD = "KEY_IS_FIRST_LOAD";
    private static final String KEY_PATIENT_SCOPED = "KEY_PATIENT_SCOPED";

    public static H2GDataSourceFragment newInstance(List<String> orgIds, String requestId, boolean refreshing, boolean isFirstLoad, boolean patientScoped) {
        H2GDataSourceFragment fragment = new H2GDataSourceFragment();
        Bundle args = new Bundle();
        // The list is copied because the bundle needs an ArrayList; a null list is stored as null
        // rather than as an empty list.
        args.putStringArrayList(KEY_ORG_IDS, orgIds != null ? new ArrayList<>(orgIds) : null);
        args.putString(KEY_REQUEST_ID, requestId);
        args.putBoolean(KEY_REFRESHING, refreshing);
        args.putBoolean(KEY_IS_FIRST_LOAD, isFirstLoad);
        args.putBoolean(KEY_PATIENT_SCOPED, patientScoped);
        fragment.setArguments(args);
        return fragment;
    }
}

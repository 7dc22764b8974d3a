/*
 * Captures an organization id and a web service failure's type, status code and message when
 * built; submit writes them as one warning log line.
 */
package com.brivitra.patientengagement.core.model;

import android.content.Context;
import android.util.Log;

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.Serializable;

/**
 * A web service failure the user can report: which organization, what failed and how.
 */
public class ReportableIssue implements Serializable {
    private final String mOrgId;
    private final String mExceptionType;
    private final int mStatusCode;
    private final String mMessage;

    public ReportableIssue(IPEPhonebookEntry entry, WebServiceFailedException exception, Context context) {
        // A null entry or exception leaves the matching fields null and the status code 0.
        mOrgId = entry != null ? entry.getOrgId() : null;
        mExceptionType = exception != null ? String.valueOf(exception.getExceptionType()) : null;
        mStatusCode = exception != null ? exception.getStatusCode() : 0;
        mMessage = exception != null ? exception.getMessage() : null;
    }

    public void submit() {
        // Nulls print as the word null, e.g. "org null: null (0) null" when both inputs were null.
        Log.w("ReportableIssue", "org " + mOrgId + ": " + mExceptionType + " (" + mStatusCode + ") " + mMessage);
    }
}

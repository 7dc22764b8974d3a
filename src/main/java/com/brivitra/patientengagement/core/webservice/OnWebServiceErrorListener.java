/*
 * WebService calls this on the main thread when a call fails.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * Receives the failure of a web service call.
 */
public interface OnWebServiceErrorListener {
    void onWebServiceError(WebServiceFailedException exception);
}

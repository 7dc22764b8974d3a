/*
 * WebService calls this on the main thread with the processed result.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * Receives the processed result of a web service call.
 */
public interface OnWebServiceCompleteListener<T> {
    void onWebServiceComplete(T result);
}

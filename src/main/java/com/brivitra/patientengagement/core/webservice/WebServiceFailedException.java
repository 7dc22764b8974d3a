/*
 * Carries a web service failure as a checked exception. It holds the failure kind and the status
 * code, while the message and cause go to Exception unchanged.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * Why a web service call failed, with the HTTP status when the server answered.
 */
public class WebServiceFailedException extends Exception {
    private final WebServiceExceptionType mExceptionType;
    /**
     * Holds whatever status the caller passed. This class sets no value of its own for calls the
     * server never answered.
     */
    private final int mStatusCode;

    public WebServiceFailedException(WebServiceExceptionType exceptionType, int statusCode, String message, Throwable cause) {
        super(message, cause);
        mExceptionType = exceptionType;
        mStatusCode = statusCode;
    }

    public WebServiceExceptionType getExceptionType() {
        return mExceptionType;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}

/*
 * Names the kinds of web service failure that a WebServiceFailedException carries, so callers can
 * branch on the cause instead of parsing the message.
 */
package com.brivitra.patientengagement.core.webservice;

public enum WebServiceExceptionType {
    /** The server could not be reached. */
    NoNetworkConnectionError,
    /** The server answered 429. */
    TooManyRequestsError,
    /** The server answered with another error status. */
    ServerError,
    /** The answer could not be read. */
    ParseError
}

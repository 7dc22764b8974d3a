/*
 * Lists the two ways a request can be sent.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How a request is sent: a plain GET, or a POST with a JSON body.
 */
public enum RequestFormat {
    Get,
    Json
}

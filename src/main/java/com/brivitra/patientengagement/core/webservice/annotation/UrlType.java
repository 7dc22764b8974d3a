/*
 * Names the kinds of URL a person can have. Interconnect is the only one.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * Which of a person's web service URLs is wanted.
 */
public enum UrlType {
    Interconnect
}

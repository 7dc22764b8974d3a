/*
 * Declares a two-step reader whose body step produces a T. processResponse may throw any
 * Exception, so handling a failed read is left to the caller.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import java.util.List;
import java.util.Map;

/**
 * Reads a response: its header fields (keys compared without case), then its body.
 */
public interface IWebResponseProcessor<T> {
    void processHeaders(Map<String, List<String>> headerFields);

    T processResponse(String response) throws Exception;
}

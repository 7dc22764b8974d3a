/*
 * Declares the step that writes a request body onto a connection that is already open. Any I/O
 * failure is left to the caller as an IOException.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Writes a request onto an opened connection.
 */
public interface IWebRequestProcessor {
    void processRequest(HttpURLConnection connection, Object requestBody) throws IOException;
}

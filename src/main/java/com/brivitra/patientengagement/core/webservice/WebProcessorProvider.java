/*
 * Two stateless processors are shared by every request. GET only sets the method and ignores the
 * body. JSON turns the call into a POST with a UTF-8 JSON body.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The request processor for each request format.
 */
public final class WebProcessorProvider {
    private static final IWebRequestProcessor GET = (connection, requestBody) -> connection.setRequestMethod("GET");

    private static final IWebRequestProcessor JSON = (connection, requestBody) -> {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // A String body is written as it is; any other object is serialised with the shared Gson.
        String json = requestBody instanceof String ? (String) requestBody : GsonUtil.getGson().toJson(requestBody);
        // try-with-resources closes the output stream once the body is written.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    };

    private WebProcessorProvider() {
    }

    public static IWebRequestProcessor getProcessor(RequestFormat format) {
        // Any format other than Json, null included, gets the GET processor.
        return format == RequestFormat.Json ? JSON : GET;
    }
}

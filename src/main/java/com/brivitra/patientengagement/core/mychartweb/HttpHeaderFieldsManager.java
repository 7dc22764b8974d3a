/*
 * Builds a new header map on each call: the device id and debug id headers from
 * ServerDebugProvider when present, then the user's TokenType.MyChart token under
 * AUTHENTICATOR_HEADER once a user with a non-empty token is in session. The shared instance keeps
 * no state, so each call reflects the current session.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.serverdebug.ServerDebugHeader;
import com.brivitra.patientengagement.core.utilities.serverdebug.ServerDebugProvider;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import java.util.HashMap;
import java.util.Map;

/**
 * The extra HTTP headers the app's requests and web page loads carry: the server debug headers
 * and, once a user is logged in, the user's MyChart token in the header the server hands it out in.
 */
public final class HttpHeaderFieldsManager {
    public static final String AUTHENTICATOR_HEADER = "X-Epic-Authenticator";

    private static final HttpHeaderFieldsManager sInstance = new HttpHeaderFieldsManager();

    private HttpHeaderFieldsManager() {
    }

    public static HttpHeaderFieldsManager getInstance() {
        return sInstance;
    }

    public Map<String, String> getAllHttpHeaderFields() {
        // A fresh HashMap each time, so a caller may change it without affecting others.
        Map<String, String> fields = new HashMap<>();
        ServerDebugProvider debugProvider = ServerDebugProvider.getSharedInstance();
        // Either debug header may be null and is skipped; if both share a field name, the debug id
        // value wins because it is put second.
        for (ServerDebugHeader header : new ServerDebugHeader[]{debugProvider.getDeviceIdHeader(), debugProvider.getDebugIdHeader()}) {
            if (header != null) {
                fields.put(header.getField(), header.getValue());
            }
        }
        // Any missing link from application API to token means no authenticator header, as before
        // login.
        IApplicationComponentAPI application = ComponentAPIUtilKt.getApplicationComponentAPI();
        UserContext userContext = application != null ? application.getUserContext() : null;
        IPEUser user = userContext != null ? userContext.getUser() : null;
        String token = user != null ? user.getToken(TokenType.MyChart) : null;
        if (token != null && !token.isEmpty()) {
            fields.put(AUTHENTICATOR_HEADER, token);
        }
        return fields;
    }
}

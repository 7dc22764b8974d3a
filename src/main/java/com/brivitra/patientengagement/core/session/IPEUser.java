/*
 * Extends IPEPerson with login data: username, device ID, locale string, proxy-only and timeout
 * flags, and tokens that are read and written per TokenType.
 */
package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

/**
 * The logged-in user.
 */
public interface IPEUser extends IPEPerson {
    String getUsername();

    String getDeviceID();

    String getCommandLocaleString();

    boolean isRestrictedToProxySubjectAccess();

    boolean isTimeout();

    String getToken(TokenType tokenType);

    void setToken(String token, TokenType tokenType);

    /**
     * The user's own patient record, or null when the user is not a patient.
     */
    IPEPatient getPatient();
}

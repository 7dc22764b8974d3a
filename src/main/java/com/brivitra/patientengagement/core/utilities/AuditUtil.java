/*
 * Groups two enums of audit action kinds; the class holds no state and cannot be instantiated.
 */
package com.brivitra.patientengagement.core.utilities;

/**
 * Kinds of audited user actions.
 */
public final class AuditUtil {
    private AuditUtil() {
    }

    public enum LogType {
        DeclineTermsAndConditions,
        Login,
        Logout,
        ProxyEnter,
        ProxyExit,
        SwitchContext
    }

    public enum CommandActionType {
        Get,
        Put
    }
}

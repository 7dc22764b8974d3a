/*
 * Immutable record of one web session step: a SessionEventType plus the user, patient and
 * encounter contexts the step applies to. Events are made only through the static factories, each
 * of which fixes the type, and are read back through the getters; no other logic runs here.
 * clearSessionContext is the only factory that takes no contexts and leaves all three null.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * One step for the web session queue, with the contexts it is for.
 */
public class WebSessionEvent {
    /**
     * Each factory below sets exactly one of these types, so a type without a factory cannot be
     * given to an event from outside this class.
     */
    public enum SessionEventType {
        INIT_SESSION,
        LOGOUT_CLEANUP_SESSION,
        CLEANUP_SESSION,
        SWITCH_CONTEXT,
        KEEP_ALIVE,
        SET_UP_LOGOUT,
        CLEAR_SESSION_CONTEXT,
        SYNCHRONIZE_SESSION_CONTEXT,
        SYNCHRONIZE_ENCOUNTER_CONTEXT
    }

    /**
     * All fields are final and set once in the constructor, so an event never changes after it is
     * made.
     */
    private final SessionEventType mType;
    private final UserContext mUserContext;
    private final PatientContext mPatientContext;
    private final EncounterContext mEncounterContext;

    /**
     * Private, so events come only from the factories. Any of the contexts may be null, because
     * nothing here checks them.
     */
    private WebSessionEvent(SessionEventType type, UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        mType = type;
        mUserContext = userContext;
        mPatientContext = patientContext;
        mEncounterContext = encounterContext;
    }

    public SessionEventType getType() {
        return mType;
    }

    public UserContext getUserContext() {
        return mUserContext;
    }

    public PatientContext getPatientContext() {
        return mPatientContext;
    }

    public EncounterContext getEncounterContext() {
        return mEncounterContext;
    }

    /**
     * Every context factory passes its three arguments through unchanged, in the order user,
     * patient, encounter.
     */
    public static WebSessionEvent initSession(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.INIT_SESSION, user, patient, encounter);
    }

    public static WebSessionEvent logoutCleanupSession(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.LOGOUT_CLEANUP_SESSION, user, patient, encounter);
    }

    public static WebSessionEvent cleanupSession(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.CLEANUP_SESSION, user, patient, encounter);
    }

    public static WebSessionEvent switchContext(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.SWITCH_CONTEXT, user, patient, encounter);
    }

    public static WebSessionEvent keepAlive(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.KEEP_ALIVE, user, patient, encounter);
    }

    public static WebSessionEvent synchronizeSessionContext(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.SYNCHRONIZE_SESSION_CONTEXT, user, patient, encounter);
    }

    public static WebSessionEvent synchronizeEncounterContext(UserContext user, PatientContext patient, EncounterContext encounter) {
        return new WebSessionEvent(SessionEventType.SYNCHRONIZE_ENCOUNTER_CONTEXT, user, patient, encounter);
    }

    /**
     * Carries no contexts, so all three getters return null for this type.
     */
    public static WebSessionEvent clearSessionContext() {
        return new WebSessionEvent(SessionEventType.CLEAR_SESSION_CONTEXT, null, null, null);
    }
}

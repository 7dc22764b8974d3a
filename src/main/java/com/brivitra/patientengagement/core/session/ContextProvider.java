/*
 * Keeps one process-wide current organization, user and patient list, and builds fresh UserContext
 * and PatientContext objects from them on each call. Contexts asked for another organization or
 * person get an empty patient list. Switching to a different organization object drops the user,
 * the patients and every kept context. Contexts written to a Parcel are kept here by their key, so
 * the Creators can hand the same objects back.
 */
package com.brivitra.patientengagement.core.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the current organization, user and patients, and hands out the contexts built from them.
 */
public class ContextProvider {
    private static final ContextProvider sInstance = new ContextProvider();

    private IPEOrganization mOrganization;
    private IPEUser mUser;
    private List<IPEPatient> mPatients = new ArrayList<>();
    /**
     * Filled by OrganizationContext.writeToParcel and read by the Creators. Entries live only as
     * long as this process and the current organization.
     */
    private final Map<String, OrganizationContext> mKeptContexts = new ConcurrentHashMap<>();

    private ContextProvider() {
    }

    public static ContextProvider getInstance() {
        return sInstance;
    }

    /**
     * The theme of the current organization, or null when there is none.
     */
    public static IPETheme getCurrentTheme() {
        IPEOrganization organization = sInstance.mOrganization;
        return organization != null ? organization.getTheme() : null;
    }

    /**
     * Two nulls count as the same person and one null as different. Otherwise the same object or
     * equal identifiers decide.
     */
    static boolean isSamePerson(IPEPerson first, IPEPerson second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first == second || String.valueOf(first.getIdentifier()).equals(second.getIdentifier());
    }

    public synchronized OrganizationContext getOrganizationContext() {
        return mOrganization != null ? new OrganizationContext(mOrganization) : null;
    }

    public synchronized void setOrganization(IPEOrganization organization) {
        // Compared by reference, so an equal but distinct organization object still resets the
        // user, patients and kept contexts.
        if (mOrganization != organization) {
            mUser = null;
            mPatients = new ArrayList<>();
            mKeptContexts.clear();
        }
        mOrganization = organization;
    }

    /**
     * Makes the organization, user and patient list current (after login or a patient reload).
     */
    public synchronized void updateContexts(IPEOrganization organization, IPEUser user, List<? extends IPEPatient> patients) {
        // Runs first, so a new organization clears the old state before the new user and patients
        // are set.
        setOrganization(organization);
        mUser = user;
        mPatients = patients != null ? new ArrayList<>(patients) : new ArrayList<>();
    }

    /**
     * Replaces the patient list of the current user.
     */
    public synchronized void updatePatients(IPEOrganization organization, IPEPerson user, List<? extends IPEPatient> patients) {
        // Ignored unless both the organization and the user are the current ones, so a list for
        // another organization or user is dropped.
        if (mOrganization == organization && isSamePerson(mUser, user)) {
            mPatients = patients != null ? new ArrayList<>(patients) : new ArrayList<>();
        }
    }

    public synchronized UserContext getUserContext(IPEOrganization organization, IPEUser user) {
        if (organization == null || user == null) {
            return null;
        }
        return new UserContext(organization, user, patientsFor(organization, user));
    }

    public synchronized PatientContext getPatientContext(IPEOrganization organization, IPEUser user, IPEPatient patient) {
        if (organization == null || user == null || patient == null) {
            return null;
        }
        return new PatientContext(organization, user, patientsFor(organization, user), patient);
    }

    synchronized List<IPEUser> usersOf(IPEOrganization organization) {
        List<IPEUser> users = new ArrayList<>();
        if (organization != null && organization == mOrganization && mUser != null) {
            users.add(mUser);
        }
        return users;
    }

    private List<IPEPatient> patientsFor(IPEOrganization organization, IPEUser user) {
        // Contexts copy this list in their constructor, so later updates here do not change
        // contexts already handed out.
        return organization == mOrganization && isSamePerson(user, mUser) ? mPatients : new ArrayList<>();
    }

    void keepContext(OrganizationContext context) {
        mKeptContexts.put(context.getContextKey(), context);
    }

    OrganizationContext findContext(String contextKey) {
        return contextKey != null ? mKeptContexts.get(contextKey) : null;
    }
}

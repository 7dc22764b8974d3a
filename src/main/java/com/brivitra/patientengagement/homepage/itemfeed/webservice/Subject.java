/*
 * Holds one person's feed as parsed from the server's JSON. It links back to a person by
 * identifier, which the view model sets after parsing.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed of one person: the person's identifier and items.
 */
public class Subject {
    /**
     * Transient, so Gson neither reads nor writes it; it is null until the view model sets it.
     */
    private transient String personIdentifier;

    @SerializedName("Items")
    private List<FeedItem> items;

    void setPersonIdentifier(String personIdentifier) {
        this.personIdentifier = personIdentifier;
    }

    public String getPersonIdentifier() {
        return personIdentifier;
    }

    /** The person of the user context this feed belongs to, or null. */
    public IPEPerson getPerson(UserContext userContext) {
        // Persons are matched by identifier in list order, and the first match is returned.
        if (userContext == null || userContext.getPersonList() == null) {
            return null;
        }
        for (IPEPerson person : userContext.getPersonList()) {
            if (person.getIdentifier().equals(personIdentifier)) {
                return person;
            }
        }
        return null;
    }

    public List<FeedItem> getItems() {
        // A missing Items key yields a new empty list each call; items added to it are not kept.
        return items != null ? items : new ArrayList<>();
    }
}

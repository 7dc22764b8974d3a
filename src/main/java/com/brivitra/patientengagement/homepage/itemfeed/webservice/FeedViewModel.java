/*
 * Keeps the feed of each loaded person and publishes all of them together. Selecting a person
 * fetches that person's feed once, and refresh fetches it again. getSubjects must be called before
 * any load, because it supplies the user context that loads need; without it, loads return
 * silently. Each success replaces the person's entry and clears the failure flag; an error only
 * sets the flag and keeps the last published list.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The feeds (subjects) of the persons of the user context. The feed of the selected person is
 * loaded from the server when the person is selected.
 */
public class FeedViewModel extends ViewModel {
    private final MutableLiveData<List<Subject>> subjects = new MutableLiveData<>();
    private final MutableLiveData<Boolean> failed = new MutableLiveData<>(false);
    /**
     * Cached feeds by person identifier; insertion order is kept, so published subjects stay in
     * first-load order, and a reload replaces a value without moving it.
     */
    private final Map<String, Subject> loaded = new LinkedHashMap<>();
    private UserContext userContext;
    private IPEPerson selectedPerson;

    /**
     * The activity is not used; the user context is stored for later loads.
     */
    public LiveData<List<Subject>> getSubjects(FragmentActivity activity, UserContext userContext) {
        this.userContext = userContext;
        return subjects;
    }

    public LiveData<Boolean> getFailed() {
        return failed;
    }

    public IPEPerson getSelectedPerson() {
        return selectedPerson;
    }

    /** Whether the feed must be loaded again: its last load failed. */
    public boolean hasChanges() {
        // True only after a failed load and until the next successful one.
        return Boolean.TRUE.equals(failed.getValue());
    }

    public void setFailed() {
        failed.setValue(true);
    }

    public void setSelectedPerson(IPEPerson person, List<IPEPerson> persons) {
        selectedPerson = person;
        // A cached person is republished at once instead of fetched again; a null person just
        // republishes the cache.
        if (person != null && !loaded.containsKey(person.getIdentifier())) {
            load(person);
        } else {
            publish();
        }
    }

    /** Loads the feed of the selected person again. */
    public void refresh() {
        if (selectedPerson != null) {
            load(selectedPerson);
        }
    }

    private void load(IPEPerson person) {
        // Without a user context or signed-in user, nothing is fetched and nothing is published.
        if (userContext == null || userContext.getUser() == null) {
            return;
        }
        final String identifier = person.getIdentifier();
        // The person's identifier is passed as the wprId query parameter.
        String url = userContext.getUser().getWebServiceUrl(UrlType.Interconnect) + "api/feed/GetFeedItems?wprId=" + identifier;
        // The error listener only sets the failure flag; the cache and the published list stay as
        // they were, so the previous feed stays visible.
        new WebService<Subject>(false)
                .setUrl(url)
                .setResponseProcessor(new MyChartJsonResponseProcessor<>(Subject.class, userContext))
                .setCompleteListener(subject -> {
                    // An empty response still caches an empty subject, so the person counts as
                    // loaded and is not fetched again on selection.
                    Subject result = subject != null ? subject : new Subject();
                    // The identifier is set here because the field is transient and never filled
                    // from the JSON.
                    result.setPersonIdentifier(identifier);
                    loaded.put(identifier, result);
                    failed.setValue(false);
                    publish();
                })
                .setErrorListener(exception -> failed.setValue(true))
                .run();
    }

    private void publish() {
        // Publishes a new list copy each time, so observers never hold the live cache view.
        subjects.setValue(new ArrayList<>(loaded.values()));
    }
}

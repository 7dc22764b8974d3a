/*
 * Loads each person's menu from the server, one request per person. The results are cached by
 * person identifier and published to two LiveData maps, but only once no request is left in
 * flight. Calling a getter with a new user context, or with force, starts loading for every
 * person; force first clears the caches. Both maps get the same groups, since a person's quick
 * links are that person's menu items. loadingStatus reads LOADING while requests run, then SUCCESS
 * or FAILURE once the batch is published.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The menus of the persons of the user context, loaded from the server one person at a time and
 * keyed by person identifier. The quick links of a person are the items of that person's menu.
 */
public class MenusLiveModel extends LiveModel {
    private final MutableLiveData<Map<String, MenuGroup[]>> menus = new MutableLiveData<>();
    private final MutableLiveData<Map<String, MenuGroup[]>> quickLinkMenus = new MutableLiveData<>();
    /**
     * Cached groups per identifier; a failed person gets no entry, so selecting that person later
     * tries again.
     */
    private final Map<String, MenuGroup[]> loadedMenus = new HashMap<>();
    private final Map<String, String> menuTitles = new HashMap<>();
    /**
     * Identifiers with a request in flight; prevents duplicate requests and holds back publishing
     * until empty.
     */
    private final Set<String> pending = new HashSet<>();
    private UserContext userContext;
    private boolean failed;
    /**
     * Switched to LOADING by each new request, and to SUCCESS or FAILURE only when a batch
     * finishes.
     */
    private LoadingStatus loadingStatus = LoadingStatus.LOADING;

    public LoadingStatus getLoadingStatus() {
        return loadingStatus;
    }

    public LiveData<Map<String, MenuGroup[]>> getMenus(Context context, UserContext userContext) {
        load(userContext, false);
        return menus;
    }

    public LiveData<Map<String, MenuGroup[]>> getQuickLinkMenus(Context context, UserContext userContext) {
        return getQuickLinkMenus(context, userContext, false);
    }

    public LiveData<Map<String, MenuGroup[]>> getQuickLinkMenus(Context context, UserContext userContext, boolean force) {
        load(userContext, force);
        return quickLinkMenus;
    }

    public Map<String, String> getMenuTitles() {
        return menuTitles;
    }

    /** Loads the menu of the newly selected person if it is not loaded yet. */
    public void setSelectedPerson(IPEPerson person) {
        // Needs a user context from an earlier getter call; otherwise selection loads nothing.
        if (userContext != null && person != null && !loadedMenus.containsKey(person.getIdentifier())) {
            loadPerson(person);
        }
    }

    private void load(UserContext userContext, boolean force) {
        // A repeat call with the same user context and no force returns at once, so reading the
        // getters does not refetch.
        if (userContext == null || (!force && this.userContext == userContext)) {
            return;
        }
        this.userContext = userContext;
        // Forcing drops cached menus and titles so every person is fetched anew; pending requests
        // still guard against duplicates.
        if (force) {
            loadedMenus.clear();
            menuTitles.clear();
        }
        // The failure flag is reset only here, so a failure from a later single-person load stays
        // until the next full load.
        failed = false;
        for (IPEPerson person : userContext.getPersonList()) {
            loadPerson(person);
        }
    }

    private void loadPerson(IPEPerson person) {
        final String identifier = person.getIdentifier();
        // Set.add returns false if a request for this identifier is already running, so the call
        // is skipped.
        if (!pending.add(identifier)) {
            return;
        }
        loadingStatus = LoadingStatus.LOADING;
        // The person's identifier is passed as the wprId query parameter.
        String url = userContext.getUser().getWebServiceUrl(UrlType.Interconnect) + "api/menus/GetMenu?wprId=" + identifier;
        new WebService<MenuGroup>(false)
                .setUrl(url)
                .setResponseProcessor(new MyChartJsonResponseProcessor<>(MenuGroup.class, userContext))
                .setCompleteListener(group -> {
                    pending.remove(identifier);
                    // An empty response still caches an empty array, so the person counts as
                    // loaded.
                    loadedMenus.put(identifier, group != null ? new MenuGroup[]{group} : new MenuGroup[0]);
                    // A missing title is stored as an empty string.
                    menuTitles.put(identifier, group != null && group.getTitle() != null ? group.getTitle() : "");
                    publish();
                })
                .setErrorListener(exception -> {
                    // The request is cleared from pending even on error, so the batch can still
                    // finish and publish.
                    pending.remove(identifier);
                    failed = true;
                    publish();
                })
                .run();
    }

    private void publish() {
        // Publishing waits for the last request; for example, with three persons the maps update
        // once, after the third response.
        if (!pending.isEmpty()) {
            return;
        }
        // The status is set before the observers hear of the new maps.
        loadingStatus = failed ? LoadingStatus.FAILURE : LoadingStatus.SUCCESS;
        // Each map gets its own copy of the cache, so neither observer sees later changes until
        // the next publish.
        menus.setValue(new HashMap<>(loadedMenus));
        quickLinkMenus.setValue(new HashMap<>(loadedMenus));
    }
}

/*
 * Runs the side effects of the continuing-care web view's lifecycle. newInstance stores the
 * encounter in the manager's args bundle under KEY_ENCOUNTER_CONTEXT. Each callback reads it back
 * from there: creation loads the tutorial, resume shows it, pause hides it, and destruction
 * refreshes alerts and the encounter through components looked up in ComponentAPIProvider. The
 * encounterContext and tutorialModel fields cache what creation and resume found, while the args
 * bundle stays the source of the encounter.
 */
package com.brivitra.patientengagement.continuingcare;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;

public class ContinuingCareWebViewFragmentManager extends MyChartWebViewFragmentManager {
    /**
     * setEncounterContext writes the encounter under this args key, and every lifecycle callback
     * reads it back under the same key.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "ContinuingCareWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";
    private EncounterContext encounterContext;
    /**
     * Null until onFragmentCreated finds an encounter in the args.
     */
    private PETutorialUIModel tutorialModel;

    /**
     * Goes through setEncounterContext, so the encounter is written to the args bundle and not to
     * the field, which stays null until a callback fills it.
     */
    public static ContinuingCareWebViewFragmentManager newInstance(EncounterContext encounterContext) {
        ContinuingCareWebViewFragmentManager manager = new ContinuingCareWebViewFragmentManager();
        manager.setEncounterContext(encounterContext);
        return manager;
    }

    /**
     * Returns false no matter what encounter is stored.
     */
    @Override // com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
    public boolean isEnabled() {
        return false;
    }

    @Override // com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
    public void onFragmentCreated(MyChartWebViewFragment fragment) {
        super.onFragmentCreated(fragment);
        // Returns early when the key is absent or maps to null, leaving both fields untouched, so
        // no tutorial is loaded for a manager built without an encounter.
        if (!getArgs().containsKey(KEY_ENCOUNTER_CONTEXT) || getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT) == null) {
            return;
        }
        EncounterContext encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
        this.encounterContext = encounterContext;
        // Loads the tutorial from the raw continuingcare_tutorial resource for this encounter and
        // keeps it for the resume and pause callbacks.
        this.tutorialModel = PETutorialController.loadTutorial(fragment.getContext(), R.raw.continuingcare_tutorial, encounterContext);
    }

    @Override // com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
    public void onFragmentDestroyed(MyChartWebViewFragment fragment) {
        super.onFragmentDestroyed(fragment);
        Context context = fragment.getContext();
        // Read from the args, not from the cached field, so the refresh uses whatever encounter is
        // currently stored there.
        EncounterContext encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
        // With no context, neither refresh runs and the encounter read above goes unused.
        if (context == null) {
            return;
        }
        // Each component lookup may come back null, which skips that refresh instead of failing.
        // The alert refresh runs even when no encounter is stored.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            myChartRefComponentAPI.refreshAlerts(context);
        }
        if (encounterContext != null) {
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowComponentAPI != null) {
                // "WB_CONTINUINGCARE" is handed to IMyChartNowComponentAPI together with the
                // stored encounter.
                myChartNowComponentAPI.refreshEncounter(context, encounterContext, "WB_CONTINUINGCARE");
            }
        }
    }

    @Override // com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
    public void onFragmentPaused(MyChartWebViewFragment fragment) {
        super.onFragmentPaused(fragment);
        // Hides the tutorial model loaded in onFragmentCreated; this matches showTutorial in
        // onFragmentResumed.
        PETutorialController.hideTutorial(this.tutorialModel);
    }

    @Override // com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
    public void onFragmentResumed(MyChartWebViewFragment fragment) {
        super.onFragmentResumed(fragment);
        Context context = fragment.getContext();
        // Falls back to the args only while the field is still null, for example after
        // onFragmentCreated returned early.
        if (this.encounterContext == null) {
            this.encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        if (context == null) {
            return;
        }
        // The tutorial is shown only when both a context and an encounter are present.
        if (this.encounterContext != null) {
            PETutorialController.showTutorial(this.tutorialModel, fragment);
        }
    }

    public void setEncounterContext(EncounterContext encounterContext) {
        // Writes to the args bundle only. Once the field is cached, a later call changes which
        // encounter onFragmentDestroyed refreshes, but not the one onFragmentResumed checks.
        getArgs().putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
    }
}

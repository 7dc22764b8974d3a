/*
 * Application subclass that, on creation, publishes itself through static fields, registers one
 * component API object per ComponentAPIKey with the shared provider, then starts the inactivity
 * timer, phonebook cache and server debug support. Other code reaches the app through
 * getApplication and MyChartManager's static fields, which stay null until onCreate runs.
 */
package epic.mychart.android.library.api.classes;

import android.app.Application;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.checklist.ChecklistComponentAPI;
import com.brivitra.patientengagement.continuingcare.ContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.utilities.serverdebug.ServerDebugProvider;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.onboarding.OnboardingComponentAPI;

import epic.mychart.android.library.api.interfaces.listeners.IWPProminentDisclosureListener;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLinkComponentAPI;
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache;
import epic.mychart.android.library.timer.InactivityTimer;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;

/**
 * The app: creates the component APIs and registers them, and sets up what they share.
 */
public class WPAPIApplication extends Application {
    /**
     * Null until onCreate has run.
     */
    private static WPAPIApplication sApplication;

    public static WPAPIApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any registration, so code run by the steps below already finds the
        // application and its context in MyChartManager.
        sApplication = this;
        MyChartManager.application = this;
        MyChartManager.applicationContext = getApplicationContext();

        ComponentAPIProvider provider = ComponentAPIProvider.getInstance();
        // One instance is registered under both Application and MyChartRef, so either key yields
        // the same object.
        MyChartRefComponentAPI myChartRef = new MyChartRefComponentAPI();
        provider.registerComponentAPI(ComponentAPIKey.Application, myChartRef);
        provider.registerComponentAPI(ComponentAPIKey.MyChartRef, myChartRef);
        provider.registerComponentAPI(ComponentAPIKey.Authentication, new AuthenticationComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.Onboarding, new OnboardingComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.HomePage, new HomePageComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.DeepLinkManager, new DeepLinkComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.Checklist, new ChecklistComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.ContinuingCare, new ContinuingCareComponentAPI());

        // Registered at app start so the timer sees the lifecycle of every activity, including the
        // first one.
        registerActivityLifecycleCallbacks(InactivityTimer.lifecycleCallbacks);
        PhonebookCache.init(this);
        ServerDebugProvider.initialize(this);
    }

    /** The host's explainer for permissions; this app shows none. */
    public IWPProminentDisclosureListener getProminentDisclosureListener() {
        // Always null in this class; since the class isn't final, a subclass can override the
        // method to supply a listener.
        return null;
    }
}

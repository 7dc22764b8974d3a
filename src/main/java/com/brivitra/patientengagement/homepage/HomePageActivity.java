/*
 * Hosts the home page in a single FrameLayout and serves as the component host. onCreate builds
 * the home page fragment through the component registry. Later component screens replace it in the
 * same container through navigateTo. setHistoryEnabled decides whether those replacements go on
 * the back stack. Back presses go to the current fragment first. Web service failures are never
 * handled here, and loading requests are ignored.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * Hosts the home page of the logged-in user, and the component screens the home page opens.
 */
public class HomePageActivity extends AppCompatActivity implements IComponentHost {
    /**
     * Every fragment of this activity lives in this single content view.
     */
    private FrameLayout container;
    /**
     * False until a component calls setHistoryEnabled(true). Until then, navigation replaces
     * screens without adding back stack entries.
     */
    private boolean historyEnabled;
    private boolean contentShown = true;

    public static Intent makeIntent(Context context) {
        return new Intent(context, HomePageActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        // A fixed ID lets the fragment manager find the container and restore its fragment after
        // the activity is recreated.
        container.setId(R.id.wp_hmp_activity_container);
        setContentView(container);

        // On recreation, the fragment manager restores the earlier fragment itself. Building
        // another here would replace it with a fresh one.
        if (savedInstanceState != null) {
            return;
        }
        // Both APIs are looked up in the shared ComponentAPIProvider registry, and either may be
        // null.
        IApplicationComponentAPI application = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        IHomePageComponentAPI homePage = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        UserContext userContext = application != null ? application.getUserContext() : null;
        if (homePage == null || userContext == null) {
            // Nobody is logged in: nothing to show.
            finish();
            return;
        }
        // Opened for a person (a switch of person, at the patient's index): that person's home page.
        int index = getIntent().getIntExtra("WebAppLauncher.proxyIndex", -1);
        // Any index out of range gives no person, including the default of -1. For example, index
        // 2 with two patients is out of range.
        IPEPerson person = index >= 0 && index < userContext.getPatients().size() ? userContext.getPatients().get(index) : null;
        // With a person, the overlay is turned off and that person's home page opens directly.
        // Without one, the component's default logic decides whether to show the overlay.
        Fragment fragment = homePage.createOverlayFragment(userContext, person != null
                ? IHomePageComponentAPI.HomepageOverlayType.NONE : IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, person);
        // commitNow runs the replacement at once, so the fragment is attached before onCreate
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.wp_hmp_activity_container, fragment).commitNow();
    }

    @Override
    public void onBackPressed() {
        // The back press is consumed here only when the fragment in the container implements
        // HomePageCallbacks and returns true. Otherwise the activity handles it as usual.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.wp_hmp_activity_container);
        if (current instanceof HomePageCallbacks && ((HomePageCallbacks) current).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException exception) {
        // Always false, so this host claims no web service failure.
        return false;
    }

    @Override
    public boolean isWebServiceFailureHandled(WebServiceFailedException exception) {
        return false;
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.wp_hmp_activity_container, fragment);
        // Only with history enabled can the back button return to the replaced screen.
        if (historyEnabled) {
            transaction.addToBackStack(null);
        }
        // Unlike the commitNow in onCreate, commit schedules the replacement to run later on the
        // main thread.
        transaction.commit();
    }

    @Override
    public void navigateToFragment(Fragment fragment, NavigationType navigationType, Pair[] pairs) {
        // The navigation type and the shared-element pairs are dropped, so every navigation is a
        // plain replacement.
        navigateTo(fragment, navigationType);
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    @Override
    public void setTitleResource(int titleResId) {
        // This calls the Activity method that loads a string resource, not the String overload
        // above.
        setTitle(titleResId);
    }

    @Override
    public void setHistoryEnabled(boolean enabled) {
        historyEnabled = enabled;
    }

    @Override
    public boolean isContentShown() {
        return contentShown;
    }

    @Override
    public void showContent() {
        contentShown = true;
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        // Without an action bar, for example under a no-action-bar theme, this call does nothing.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }
}

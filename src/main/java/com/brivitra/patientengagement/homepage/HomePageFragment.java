package com.brivitra.patientengagement.homepage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.onboarding.IOnboardingListener;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEvent;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEventUtils;
import com.brivitra.patientengagement.homepage.header.BlurView;
import com.brivitra.patientengagement.homepage.header.HeaderView;
import com.brivitra.patientengagement.homepage.header.HeaderViewListener;
import com.brivitra.patientengagement.homepage.header.SearchBarListener;
import com.brivitra.patientengagement.homepage.header.SearchWindow;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.MyChartNowFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedViewModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.Subject;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MyChartNowFeedItem;
import com.brivitra.patientengagement.homepage.menu.MenuLinkItem;
import com.brivitra.patientengagement.homepage.menu.MenuView;
import com.brivitra.patientengagement.homepage.menu.MenuViewListener;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkListener;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinksView;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.onboarding.HomePageOnboardingIntermediateView;
import com.brivitra.patientengagement.homepage.splashscreen.ProxySplashScreenView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class HomePageFragment extends Fragment implements FeedView.FeedViewListener, HeaderViewListener, SearchBarListener, HomePageCallbacks, QuickLinkListener, MenuViewListener, IComponentFragment, ProxySplashScreenView.SplashScreenListener, IOnboardingListener, AccessibilityManager.AccessibilityStateChangeListener {

    // Keys for the saved instance state bundle
    private static final String STATE_OVERLAY_PERSON_ID = "HomePageFragment_Saved_Person";
    private static final String STATE_OVERLAY_HANDLED_BOOL = "HomePageFragment_Overlay_Handle";

    //region LiveModel Data
    private MenusLiveModel menusModel;
    private FeedViewModel feedViewModel;
    //endregion
    //region Properties
    private float headerProgress;
    private boolean menuOpen;
    private boolean pendingMyChartNowOpen;
    private boolean insetsApplied = false;
    private boolean overlayHandled; // Has the overlay finished, or are we in it
    private IPEPerson selectedPerson;
    private boolean unlinkedWizardLaunched;
    private boolean searchFailed = false; // Whether the search webview failed to load
    /** The target that we need to set in the Search WebView if it is showing a different component */
    private SearchWebviewRedirectTarget searchRedirectTarget = SearchWebviewRedirectTarget.NONE;
    //endregion
    //region Views
    private FeedView feedView;
    private QuickLinksView quickLinksView;
    private FrameLayout contentLayout;
    private FrameLayout rootLayout; // The root layout where we add menu
    private HeaderView headerView;
    private FrameLayout menuContentLayout;
    private MenuView menuView;
    private ProxySplashScreenView proxySplashScreenView;
    private HomePageOnboardingIntermediateView onboardingView;
    private SearchWindow searchWindow;
    private MyChartWebViewFragment webViewFragment;
    //endregion
    //region Layout components (blur, padding...)
    private BlurView blurView;
    private FrameLayout blurHolder;
    private FrameLayout quickLinkContainer;
    //endregion
    //region Component interface
    private IComponentHost componentHost;
    //endregion

    //region Fragment lifecycle methods

    @Override // Android lifecyle method
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Leaves both models null. initViews then bails out and the views are never bound.
        if (applicationComponentAPI != null && !applicationComponentAPI.isReady()) {
            return;
        }

        // Get the current UserContext to build a list of MenuItems
        UserContext userContext = getContextArgument();
        if (userContext == null) return; // We can't build the MenuItem list without a UserContext

        //region Determine if we need to restore an existing overlay instead of creating a new one
        IPEPerson savedPerson = null;

        //If the fragment already exists ensure that we still have access to the saved user
        if (savedInstanceState != null) {
            // Get the saved user from the Bundle
            if (savedInstanceState.containsKey(STATE_OVERLAY_HANDLED_BOOL)) {
                // Restored so a recreated fragment does not show the onboarding or proxy splash
                // overlay again.
                overlayHandled = savedInstanceState.getBoolean(STATE_OVERLAY_HANDLED_BOOL);
            }

            if (savedInstanceState.containsKey(STATE_OVERLAY_PERSON_ID)) {
                if (userContext.getPersonList() != null) {
                    // Only the identifier is saved. It is matched against the current person list,
                    // and with no match savedPerson stays null and the fallbacks below apply.
                    String savedPersonIdentifier = savedInstanceState.getString(STATE_OVERLAY_PERSON_ID);
                    // Find the user in our user list

                    for (IPEPerson potentialPerson : userContext.getPersonList()) {
                        if (potentialPerson.getIdentifier().equals(savedPersonIdentifier)) {
                            savedPerson = potentialPerson;
                            break;
                        }
                    }
                }
            }
        }
        //endregion

        // Only one person in the list
        boolean startFeatureLoad = userContext.getPersonList() != null && userContext.getPersonList().size() == 1;

        // Get the FeedViewModel or create one if we don't have it
        feedViewModel = new ViewModelProvider(activity).get(FeedViewModel.class);
        // Observed with the fragment as owner, before any view exists. onFeedItemsChanged must
        // therefore not depend on views from onCreateView.
        feedViewModel.getSubjects(activity, userContext).observe(this, new Observer<List>() {
            @Override
            public void onChanged(List subjects) {
                HomePageFragment.this.onFeedItemsChanged(subjects);
            }
        });

        menusModel = new ViewModelProvider(activity).get(MenusLiveModel.class);
        // Called for its side effect; the LiveData is read later through getMenuGroups and
        // openMenu.
        menusModel.getMenus(activity, userContext);

        // Observe the quick links model to load them into the view
        menusModel.getQuickLinkMenus(activity, userContext).observe(this, createQuickLinkObserver());

        // Figure out what the selected person should be
        if (savedPerson != null) {
            // We found a person to restore
            selectPerson(savedPerson, true);
        } else if (!overlayHandled && getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.NONE && getPresetPerson() != null) {
            selectPerson(getPresetPerson(), true);
        } else if (ButtonTinting.getDefaultPerson(userContext) != null) {
            selectPerson(ButtonTinting.getDefaultPerson(userContext), true);
        } else {
            // Reports the change only when the list holds exactly one person.
            selectPerson(userContext.getPersonList().get(0), startFeatureLoad);
        }

        // Register a receiver to listen for broadcasts about personalization changes
        BroadcastManager.registerReceiver(activity, personalizationReceiver, "com.brivitra.patientengagement.personalization.broadcast." +
                "IPersonalizationComponentAPI#ACTION_PERSONAL_PREFERENCES_UPDATED");

        // Must match the action checked in patientAccessReceiver.
        BroadcastManager.registerReceiver(activity, patientAccessReceiver, "patientAccessesUpdated");
        // Must match the action checked in welcomeWizardReceiver.
        BroadcastManager.registerReceiver(activity, welcomeWizardReceiver, "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED");
    }

    @Override // Android lifecyle method
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootLayout = (FrameLayout) inflater.inflate(
                R.layout.wp_hmp_main, container, false);

        contentLayout = rootLayout.findViewById(R.id.wp_content);
        feedView = rootLayout.findViewById(R.id.wp_feed);
        quickLinksView = rootLayout.findViewById(R.id.wp_quicklinks);
        quickLinkContainer = rootLayout.findViewById(R.id.wp_quicklink_container);
        headerView = rootLayout.findViewById(R.id.wp_header);

        menuContentLayout = rootLayout.findViewById(R.id.wp_menu_content);
        blurHolder = rootLayout.findViewById(R.id.wp_blur_holder);


        // Hide the root layout until we apply system insets
        rootLayout.setVisibility(View.INVISIBLE);

        // Finish setting up the views once the window insets are known
        rootLayout.setOnApplyWindowInsetsListener((v, insets) -> onApplyInsets(v, insets));

        if (getContext() != null) {
            AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Removed again in unregisterReceivers from onDestroy.
            am.addAccessibilityStateChangeListener(this);
        }

        //region Initialize shared element transition for the open proxy menu action.
        if (getActivity() != null && getActivity().getWindow() != null) {
            // Cloned so the reenter transition is a separate object from the exit transition.
            Transition returnTransition = getActivity().getWindow().getSharedElementExitTransition().clone();
            getActivity().getWindow().setSharedElementReenterTransition(returnTransition);
        }
        //endregion

        // For accessibility - set the traversal order between the header and the quick links
        ViewCompat.setAccessibilityDelegate(headerView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setTraversalBefore(quickLinksView);
            }
        });

        // For accessibility - set the traversal order between the quick links and the feed
        ViewCompat.setAccessibilityDelegate(quickLinksView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setTraversalBefore(feedView);
            }
        });

        return rootLayout;
    }

    @Override // Android lifecyle method
    public void onDestroy() {
        super.onDestroy();
        // getContext is null once detached. Unregistering is then skipped.
        Optional.ofNullable(getContext()).ifPresent(context -> unregisterReceivers(context));
    }

    @Override // Android lifecycle method
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is required. History stays disabled until completeOverlay enables it.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
            componentHost.setTitle(""); // Make an initial title of empty
            componentHost.setHistoryEnabled(false);
        } else {
            throw new IllegalStateException("MainViewFragment requires a component host");
        }
    }

    @Override // Android lifecycle method
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recalculate our metrics and relayout
        DisplayMetrics metrics = new DisplayMetrics();
        // HeaderDimensions must hold the new metrics before updateLayoutMetrics reads them.
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        HeaderDimensions.setDisplayMetrics(metrics);

        // Look the views up again if they are missing
        if (feedView == null) {
            feedView = rootLayout.findViewById(R.id.wp_feed);
        }
        if (headerView == null) {
            headerView = rootLayout.findViewById(R.id.wp_header);
        }
        if (quickLinksView == null) {
            quickLinksView = rootLayout.findViewById(R.id.wp_quicklinks);
        }

        updateLayoutMetrics(metrics);

        // After the next layout pass, update the FeedView once
        feedView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            boolean handled = false;

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!handled) {
                    handled = true;
                    feedView.updateScrollState();
                    feedView.updateActionButton();
                }
                feedView.removeOnLayoutChangeListener(this);
            }
        });

        // Close the menu
        closeMenu(true, true);

        headerView.setMenuActive(false);

        if (proxySplashScreenView != null)
            proxySplashScreenView.updateInsets();
    }

    @Override
    public void onAccessibilityStateChanged(boolean enabled) {
        if (searchWindow != null) {
            // Same lock rule as in onApplyInsets: locked while a screen reader is on or the search
            // container is animating.
            searchWindow.setBottomInset(null, enabled || headerView.overlayWindow.isAnimating);
        }
    }

    @Override // Android lifecycle method
    public void onResume() {
        super.onResume();

        if (componentHost != null) {
            componentHost.onVisibilityChanged(false);
        }

        if (feedView != null) {
            feedView.refresh();
        }
    }

    @Override // Android lifecycle method
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_OVERLAY_HANDLED_BOOL, overlayHandled);
        // Only the identifier is stored, once a person is selected. onCreate resolves it against
        // the person list.
        if (selectedPerson != null) {
            outState.putString(STATE_OVERLAY_PERSON_ID, selectedPerson.getIdentifier());
        }
    }

    //endregion

    //region Header callbacks
    @Override
    public void onProxySelectionClosed(boolean animateResources) {
        // 300 ms when animating, 0 to snap into place.
        headerView.setBottomRowVisible(true, animateResources ? 300 : 0);
        quickLinksView.setSelectedPerson(this.selectedPerson);
        // pendingMyChartNowOpen is set only when onHeaderPressed had to close an open menu.
        // The menu is reopened instead of restoring the quick links, which openMenu would hide
        // again anyway.
        if (pendingMyChartNowOpen) {
            openMenu();
            pendingMyChartNowOpen = false;
        } else {
            quickLinksView.setVisibleAnimated(isPersonFeatureLoaded(), animateResources ? 300 : 0);
        }

        // Allow the feed to lay out again
        feedView.getRecyclerView().suppressLayout(false);
        updateFeedOffsets();
    }

    @Override
    public void onProxySelectionClosing() {
        // Layout is frozen while the overlay animates away, and released in onProxySelectionClosed.
        // Every suppressLayout(true) here needs that matching false.
        feedView.getRecyclerView().suppressLayout(true);
        feedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPersonSelected(IPEPerson person) {
        this.setPerson(person);
        headerView.bindPerson(person);
        quickLinksView.setSelectedPerson(person);
        // Only update the quick links if the person selection is not showing
        if (!headerView.isProxySelectionShowing()) {
            // Never shows quick links that were hidden. It only hides them when the new person is
            // not loaded.
            quickLinksView.setVisibleAnimated(quickLinksView.getVisibility() == View.VISIBLE && isPersonFeatureLoaded(), 300);
        }
        if (menuView != null) {
            menuView.refresh();
        }
    }

    @Override
    public void onHeaderProgress(float progress) {
        // While the menu is open at progress 1.0, updates are dropped so the stored progress stays
        // at 1.0.
        if (menuOpen && headerProgress == 1.0F) {
            return;
        }
        headerProgress = progress;
        quickLinksView.setProgress(progress);
        headerView.setCollapse(progress);
    }

    @Override
    public void onHeaderLabelChanged() {
        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        updateLayoutMetrics(metrics);
        if (isSearchActive()) {
            // The search window is resized to the current root height, since openSearch used the
            // height at open time.
            headerView.overlayWindow.setTopOffset(headerView.getTopBarHeight());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rootLayout.getHeight());
            searchWindow.setLayoutParams(params);
        }
    }

    //endregion
    //region FeedView Callback
    @Override
    public void onFeedWillHide() {
        // Changed feeds are refreshed before the feed is hidden.
        if (feedViewModel.hasChanges()) {
            //Feedmodel has a changed feed list. Refresh the Homepage
            refreshHomePage(getContext());
        }

        // Hide the feed immediately
        feedView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBannerCollapsed() {
    }

    @Override
    public void onFeedRequestsHeaderFocus(FeedView view) {
        headerView.focusForAccessibility();
    }
    //endregion

    //region Search callbacks (and helper methods)
    @Override
    public void onSearchFocusLost() {
    }

    @Override
    public void runSearch(String text, MyChartWebViewFragment.OnAsyncActionCompleteListener listener) {
        if (headerView.searchBar == null) {
            return;
        }
        if (!isSearchActive()) {
            openSearch();
            // Show the results once the webview is ready, unless there is no text to search for
            searchRedirectTarget = StringUtils.isNullOrEmpty(text) ? SearchWebviewRedirectTarget.NONE : SearchWebviewRedirectTarget.RESULTS;
        } else if (StringUtils.isNullOrEmpty(text)) {
            headerView.searchBar.setSearchFieldFocus(true);
        } else {
            headerView.searchBar.setSearchFieldFocus(false);
            // Don't create the webview if somehow we got here without a visible webview
            if (webViewFragment != null) {
                // The text goes inside a single-quoted literal, hence escapeForJs.
                String command = String.format("window.EpicPx.MobileIntegration.runMobileSearch('%s');", escapeForJs(text));
                webViewFragment.evaluateScript(command, listener);
            }

            searchRedirectTarget = SearchWebviewRedirectTarget.RESULTS;
        }
    }

    @Override // SearchBar callback
    public void onSearchTextChanged() {
        if (headerView.searchBar == null || headerView.searchBar.searchInput == null) {
            return;
        }
        if (isSearchActive()) {
            final MyChartWebViewFragment.OnAsyncActionCompleteListener listener = result -> focusSearchWebview(result);

            // Don't change state until the webview finishes animating
            searchWindow.post(new Runnable() {
                @Override
                public void run() {
                    runPendingSearch(listener);
                }
            });
        }
    }

    @Override
    // The search webview could not be loaded
    public void onSearchLoadFailed() {
        // Something went wrong, close the search and revert back to the header
        searchFailed = true;
        // closeSearch returns early while the search container is animating. The show-animation
        // end handler in openSearch checks searchFailed and closes the search once the animation
        // is done.
        closeSearch(false);
    }

    @Override
    // Open the search window over the home page
    public void openSearch() {
        // This runs before the guards below, so it also fires when search is already open. If the
        // webview left the search-as-you-type page, or results were requested, it navigates back
        // and records SAYT so runPendingSearch knows where the webview is heading.
        if (webViewFragment != null) {
            Uri uri = webViewFragment.getCurrentUrl();
            if ((uri != null && !uri.toString().contains("search-as-you-type")) || searchRedirectTarget == SearchWebviewRedirectTarget.RESULTS) {
                webViewFragment.evaluateScript("window.EpicPx.MobileIntegration.navigateToSayt();", null);
                // Need to track that we navigated to SAYT from results
                searchRedirectTarget = SearchWebviewRedirectTarget.SAYT;
            }
        }

        if (headerView.searchBar == null || isSearchActive() || headerView.overlayWindow.isAnimating) {
            return;
        }

        if (selectedPerson.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
            headerView.searchBar.setSearchFieldFocus(false);
            ToastUtil.makeText(getContext(), getResources().getString(R.string.wp_home_remote_proxies_connection_error, selectedPerson.getNickname()), Toast.LENGTH_SHORT).show();
            return;
        }

        Context context = getContext();
        OrganizationContext contextArg = getContextArgument();
        if (context == null || contextArg == null || contextArg.getOrganization() == null) {
            return;
        }

        // Now that we've done other validation, we can proceed to search.
        searchFailed = false;
        searchRedirectTarget = SearchWebviewRedirectTarget.NONE;
        headerView.setMenuActive(false);
        // Open the search in a semi-transparent overlay
        searchWindow = new SearchWindow(context, contextArg.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        // Height is fixed to the root height at this moment. onHeaderLabelChanged updates it
        // later.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rootLayout.getHeight());
        headerView.overlayWindow.attachContent(searchWindow, params, headerView.getTopBarHeight());

        // Must follow attachContent, because createSearchWebview returns early unless
        // isSearchActive.
        createSearchWebview();

        // Set the accessibility traversal order between the search window and the search bar
        ViewCompat.setAccessibilityDelegate(searchWindow, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setTraversalAfter(headerView.searchBar.searchInput);
            }
        });

        // Dark grey at alpha 175 of 255 (about 69%) over a blur of radius 10.
        int color = Color.argb(175, 50, 50, 50);
        headerView.overlayWindow.showBlur(getContentLayout(), 10.0F, color, null);


        headerView.setBottomRowVisible(false, 300);
        quickLinksView.setVisibleAnimated(false, 300);
        feedView.setVisibility(View.INVISIBLE);
        feedView.setContentAccessible(false);

        headerView.overlayWindow.slideIn(500, new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                searchWindow.setBottomInset(null, AccessibilityUtil.isScreenReaderEnabled(getContext()));
                // A failure flagged while the window was still animating in could not close it
                // then, so it is closed here.
                if (searchFailed) {
                    closeSearch(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        }, true);

        //Set the current search context to the person currently on the homepage
        headerView.searchBar.bind(selectedPerson);
    }

    @Override
    // Close the search window and show the home page content again
    public void closeSearch(boolean animateIfNeeded) {
        // Ignored while the container is animating, so callers during an animation rely on the
        // searchFailed check in openSearch.
        if (headerView.searchBar == null || headerView.searchBar.searchInput == null || !isSearchActive() || headerView.overlayWindow.isAnimating) {
            return;
        }

        headerView.searchBar.setSearchFieldFocus(false);

        feedView.setVisibility(View.VISIBLE);
        // The webview is locked with a zero inset while hiding.
        searchWindow.setBottomInset(0, true);
        headerView.overlayWindow.dismiss(animateIfNeeded ? 350 : 0, new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clear the fragment and views
                webViewFragment = null;
                searchWindow = null;
                headerView.searchBar.searchInput.setText("");
                if (componentHost != null) {
                    componentHost.setTitle("");
                }

                headerView.setBottomRowVisible(true, 350);
                quickLinksView.setVisibleAnimated(true, 350);
                feedView.setContentAccessible(true);

                updateFeedOffsets();

                //Reset the current search context to the person currently on the homepage
                headerView.searchBar.bind(selectedPerson);

                AccessibilityUtil.requestAccessibilityFocus(headerView.searchBar.searchInput);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        }, 350);
    }

    @Override
    public void onSearchBarClicked() {
        // Wait for the animation and then focus the search field
        if (headerView.searchBar != null && headerView.searchBar.searchInput != null) {
            // 500 ms matches the slideIn duration used in openSearch.
            headerView.searchBar.searchInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusSearchField();
                }
            }, 500);
        }
    }

    @Override
    public void onSuggestionSelected(final String text) {
        if (headerView.searchBar != null && headerView.searchBar.searchInput != null) {
            headerView.searchBar.searchInput.post(new Runnable() {
                @Override
                public void run() {
                    setSearchText(text);
                }
            });
        }
    }

    @Override
    public boolean onHeaderPressed() {
        // Returns false without changing anything while menus are loading, the feed is not ready,
        // or the search container is animating. The caller must not proceed in that case.
        if (menusModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING || !feedView.getReadyForDisplay() || headerView.overlayWindow.isAnimating) {
            return false;
        }
        // closeMenu with focusHeader false keeps menuView, so openMenu can reuse it when the
        // dismissal callback reopens the menu through pendingMyChartNowOpen.
        if (menuOpen) {
            pendingMyChartNowOpen = true;
            closeMenu(false, false);
        }

        // Does nothing unless search is open and not animating.
        closeSearch(false);
        // 0 ms hides the rows at once, before the other experience appears.
        headerView.setBottomRowVisible(false, 0);
        quickLinksView.setVisibleAnimated(false, 0);

        return true;

    }

    private void createSearchWebview() {
        // Make sure we still have a window to occupy
        if (!isSearchActive() || getContextArgument() == null) {
            return;
        }

        // While the person is still LOADING nothing is created. reconcileSelectedPerson creates
        // the webview after patient accesses update.
        if (isPersonFeatureLoaded()) {
            // Create the WebView and embed it into the view
            PatientContext selectedPatientContext = null;
            // Only patients get a patient context; other persons search with a null one.
            if (selectedPerson instanceof IPEPatient) {
                selectedPatientContext = ContextProvider.getInstance().getPatientContext(getContextArgument().getOrganization(), getContextArgument().getUser(), (IPEPatient) selectedPerson);
            }
            MyChartWebArgs args = new MyChartWebArgs(getContextArgument(), selectedPatientContext, "search", null);
            webViewFragment = MyChartWebViewFragment.newInstance(args, new SearchWebViewListener(this), null, MyChartWebViewFragment.ButtonStyle.NONE);

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.wp_search_webview_container, webViewFragment)
                    .commit();
        } else if (selectedPerson.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
            String toastMessage = getResources().getString(R.string.wp_home_remote_proxies_connection_error, selectedPerson.getNickname());
            Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
            // Set so the search is closed after the show animation if closeSearch is blocked right
            // now.
            searchFailed = true;
            closeSearch(false);
        }
    }

    private void focusSearchField() {
        headerView.searchBar.setSearchFieldFocus(true);
    }

    /**
     * Focus the WebView by clearing the search window,
     * as well as sending an accessibility event to the WebView
     *
     * @param result The result of the evaluated script.
     */
    private void focusSearchWebview(String result) {
        if (searchWindow != null) {
            searchWindow.clear();
        }

        // Let the accessibility service focus the webview
        if (webViewFragment != null && webViewFragment.getWebView() != null) {
            webViewFragment.getWebView().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        }
    }

    /**
     * Escape strings for use in Javascript calls
     */
    private String escapeForJs(String toEscape) {
        // Text is placed inside a single-quoted JavaScript literal. Backslashes are doubled first,
        // then quotes are prefixed with a backslash. With the reverse order the backslash added
        // before a quote would be doubled again. Example: a\b'c becomes a\\b\'c.
        return toEscape.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
    }

    /**
     * Move browser state to correct URL to search for the query in the input's text
     */
    private void runPendingSearch(MyChartWebViewFragment.OnAsyncActionCompleteListener searchCompleteListener) {
        if (webViewFragment == null) {
            // The search page hasn't been created so don't try to change state here
            return;
        }
        if (webViewFragment.getCurrentUrl() != null && webViewFragment.getCurrentUrl().toString().contains("search-as-you-type")) {
            // The webview is on the SAYT page
            if (searchRedirectTarget == SearchWebviewRedirectTarget.RESULTS) {
                // On the SAYT page a RESULTS target triggers a full search; otherwise only the
                // query is updated.
                runSearch(headerView.searchBar.searchInput.getText().toString(), searchCompleteListener);
            } else {
                updateSearchQuery(headerView.searchBar.searchInput.getText().toString(), searchCompleteListener);
            }
        } else if (searchRedirectTarget == SearchWebviewRedirectTarget.SAYT) {
            webViewFragment.evaluateScript("window.EpicPx.MobileIntegration.navigateToSayt();", null);
        }
        // The target is consumed on every call, including right after runSearch sets RESULTS, so
        // each redirect applies to a single text change only.
        searchRedirectTarget = SearchWebviewRedirectTarget.NONE;
    }

    /**
     * Update the text in the main input and in the on page search
     */
    private void setSearchText(String text) {
        headerView.searchBar.searchInput.setText(text);
        headerView.searchBar.setSearchFieldFocus(false);
        // RESULTS makes the next runPendingSearch run a full search rather than only updating the
        // query on the search-as-you-type page.
        searchRedirectTarget = SearchWebviewRedirectTarget.RESULTS;
    }
    //endregion
    //region QuickLinks Callback
    @Override
    public void onScrollProgress(float scrollTop) {
        // Expand the top offset to account for the new quicklinks row
        if (scrollTop > 0) {
            // Only positive scroll expands the header; the extra height is four paddings. With
            // scrollTop 0, only the feed offset below changes.
            headerView.setHeaderHeight((int) scrollTop + HeaderDimensions.getPadding(getContext()) * 4, true);
        }
        // Example: scrollTop 200 and a top bar of 56 give 256; an expanded header of 300 wins,
        // giving 300.
        feedView.setFullyExpandedOffset(Math.max((int) scrollTop + headerView.getTopBarHeight(), headerView.getExpandedHeight()));
    }

    @Override
    public void onTopBarHeightChanged(int topMargin) {
        ((ViewGroup.MarginLayoutParams) quickLinksView.getLayoutParams()).topMargin = topMargin;
        updateFeedOffsets();
    }

    @Override
    public void onMenuItemClicked(Context context, IPEPerson actionPerson, MenuLinkItem quicklink) {

        // Refresh and person selection actions are handled before any launch URI is compared.
        if (quicklink instanceof FeedActionButtonsControl.RefreshAction) {
            // Refresh the home page
            refreshHomePage(context);
            return;
        }

        if (quicklink instanceof FeedActionButtonsControl.PersonSelectionAction) {
            headerView.showPersonSelection();
            return;
        }

        // The menu link opens the menu without collapsing the menu view first.
        if (quicklink.getLaunchUri().equalsIgnoreCase(HomeMenuProvider.getMenuLink(getContext()).getLaunchUri())) {
            openMenu();
            return;
        }

        if (menuView != null) {
            menuView.collapse(true);
        }

        if (quicklink.getLaunchUri().equalsIgnoreCase(HomeMenuProvider.getSwitchOrganizationLink(getContext()).getLaunchUri())) {
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (applicationComponentAPI != null) {
                applicationComponentAPI.showLandingPage(getContext());
            }
            return;
        } else if (quicklink.getLaunchUri().equalsIgnoreCase(HomeMenuProvider.getSettingsLink(getContext()).getLaunchUri())) {
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (applicationComponentAPI != null) {
                applicationComponentAPI.openSettings(getContext());
            }
            return;
        } else if (quicklink.getLaunchUri().equalsIgnoreCase(HomeMenuProvider.getMenuDependentLink().getLaunchUri()) && (!isPersonFeatureLoaded() || menusModel.getLoadingStatus() != LiveModel.LoadingStatus.SUCCESS)) {
            return;
        }

        // Is this a feed QuickLink?
        if (getContextArgument() != null && actionPerson instanceof IPEPatient && quicklink instanceof MyChartNowFeedCell.MyChartNowQuickLink) {
            MyChartNowFeedCell.MyChartNowQuickLink myChartNowQuickLinkItem = (MyChartNowFeedCell.MyChartNowQuickLink) quicklink;

            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(getContextArgument().getOrganization(), getContextArgument().getUser(), (IPEPatient) actionPerson);

            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);

            if (myChartNowComponentAPI != null) {
                Fragment myChartNowFragment = myChartNowComponentAPI.createMyChartNowFragment(patientContext, "", true);
                if (myChartNowFragment != null) {
                    //Fire audit event and open MyChartNow
                    IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                    if (applicationComponentAPI != null) {
                        applicationComponentAPI.switchToPerson(context, actionPerson);
                    }

                    View transitionView = myChartNowQuickLinkItem.getTransitionView();
                    componentHost.navigateToFragment(myChartNowFragment, NavigationType.NEW_WORKFLOW, new Pair[]{new Pair<>(transitionView, ViewCompat.getTransitionName(transitionView))});
                    return;
                }
            }
        }

        // A null person means the selected person.
        if (actionPerson == null) {
            actionPerson = selectedPerson;
        }
        //Launch deeplink
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkComponentAPI != null) {
            Map<DeepLinkParam, Object> deepLinkParams = new HashMap<>();
            deepLinkParams.put(DeepLinkParam.WprId, actionPerson.getIdentifier());
            Set<DeepLinkOption> deepLinkOptions = new HashSet<>();
            deepLinkOptions.add(DeepLinkOption.SwitchPersonContext);
            deepLinkOptions.add(DeepLinkOption.AwaitSecurity);
            deepLinkComponentAPI.launchDeepLink(getActivity(), quicklink.getLaunchUri(), deepLinkParams, deepLinkOptions);
        }
    }
    //endregion

    //region MenuView Callback
    @Override
    public void dismissMenu() {
        closeMenu(true, true);
    }

    @Override
    public void updateSearchQuery(String text, MyChartWebViewFragment.OnAsyncActionCompleteListener listener) {
        if (webViewFragment == null) {
            return;
        }
        // Each call passes the current time in milliseconds as the second argument; %d takes the
        // long.
        String command = String.format("window.EpicPx.MobileIntegration.onMobileSearchQueryChanged('%s', %d);", escapeForJs(text), System.currentTimeMillis());
        webViewFragment.evaluateScript(command, listener);
    }

    @Override
    public void openDeepLink(Context context, IPEPerson actionPerson, String dmsId, String protectedRemoteId) {
        if (actionPerson == null) {
            actionPerson = selectedPerson;
        }

        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkComponentAPI != null) {
            Map<DeepLinkParam, Object> deepLinkParams = new HashMap<>();
            deepLinkParams.put(DeepLinkParam.WprId, actionPerson.getIdentifier());

            if (!StringUtils.isNullOrEmpty(protectedRemoteId)) {
                deepLinkParams.put(DeepLinkParam.RemoteOrgId, protectedRemoteId);
            }

            Set<DeepLinkOption> deepLinkOptions = new HashSet<>();
            deepLinkOptions.add(DeepLinkOption.SwitchPersonContext);
            deepLinkOptions.add(DeepLinkOption.AwaitSecurity);

            // This feature launches only after the user confirms the dialog, through
            // launchDeepLinkAfterConfirm.
            if (StringUtils.equalsNullSafe(dmsId, DeepLinkFeatureIdentifier.MOBILE_APP_REVIEW.getFeatureString())) {
                final IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                // Without the application API this link does nothing, not even a direct launch.
                if (applicationComponentAPI == null) {
                    return;
                }
                String androidStoreName = getResources().getString(R.string.wp_app_review_android_store_name);

                String message = getResources().getString(R.string.wp_app_review_warning_message_p1, androidStoreName) + "\n\n"
                        + getResources().getString(R.string.wp_app_review_warning_message_p2, applicationComponentAPI.getAppName(context)) + "\n\n"
                        + getResources().getString(R.string.wp_app_review_warning_message_p3);

                AlertUtil.AlertDialogFragment dialog = AlertUtil.createAlertDialog(
                        context,
                        null,
                        getResources().getString(R.string.wp_core_generic_warning),
                        message,
                        Boolean.FALSE);

                dialog.setPositiveButtonListener(context, (dialogInterface, which) -> {
                    launchDeepLinkAfterConfirm(deepLinkComponentAPI, dmsId, deepLinkParams, deepLinkOptions, dialogInterface, which);
                });

                // The context must be an AppCompatActivity; any other type throws
                // ClassCastException here.
                dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), null);
                return;
            }
            deepLinkComponentAPI.launchDeepLink(getActivity(), dmsId, deepLinkParams, deepLinkOptions);
        }
    }

    @Override
    public void onMenuLayoutChanged() {
        feedView.updateScrollState();
    }

    private void onBlurViewClicked(View view) {
        dismissMenu();
    }
    //endregion

    //region Onboarding Callback
    @Override
    public void onOverlayDismissed() {
        if (proxySplashScreenView != null) {
            rootLayout.removeView(proxySplashScreenView);
            proxySplashScreenView = null;
        }
        if (onboardingView != null) {
            rootLayout.removeView(onboardingView);
            onboardingView = null;
        }
        // overlayHandled must be true before updateReadyState, which requires it to mark the feed
        // ready.
        overlayHandled = true;
        updateReadyState();
        // The views hidden by initViews are shown again only after the overlay is completed.
        completeOverlay();
        headerView.setVisibility(View.VISIBLE);
        headerView.setOverlayMode(false, true);
        quickLinkContainer.setVisibility(View.VISIBLE);
        feedView.setVisibility(View.VISIBLE);

        if(AccessibilityUtil.isScreenReaderEnabled(requireContext())) {
            headerView.focusForAccessibility();
        }
    }

    @Override
    public void onOnboardingComplete(boolean completed) {
        reloadHomePageComponent();
        if (getContextArgument() != null && getContextArgument().getPersonList() != null) {
            // With proxy subjects the overlay is not finished: the onboarding view is swapped for
            // the proxy splash screen.
            if (getContextArgument().hasProxySubjects()) {
                // Show the proxy splash screen in place of the onboarding screen
                if (onboardingView != null) {
                    rootLayout.removeView(onboardingView);
                    onboardingView = null;
                }
                proxySplashScreenView = (ProxySplashScreenView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen, null);
                rootLayout.addView(proxySplashScreenView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                headerView.setOverlayMode(true, false);
                proxySplashScreenView.bind(getContextArgument(), this);
                return;
            }
            // Otherwise the first person is selected and the overlay ends at once.
            onPersonSelected(getContextArgument().getPersonList().get(0));
            onOverlayDismissed();
        }
    }
    //endregion

    @Override
    public View getContentLayout() {
        return contentLayout;
    }

    @Override
    public boolean onBackPressed() {
        // Back closes, in order, the menu, the search, header state and the onboarding screen.
        // Onboarding swallows the press.
        if (menuOpen) {
            dismissMenu();
            return true;
        }

        if (isSearchActive()) {
            closeSearch(true);
            return true;
        }

        if (headerView.closeProxySelectionIfOpen()) {
            return true;
        }

        // Disable back navigation during onboarding
        if (onboardingView != null) {
            return true;
        }

        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI != null && !applicationComponentAPI.shouldHandleBack()) {
            // Sends the whole task to the background instead of finishing it.
            requireActivity().moveTaskToBack(true);
            return true;
        }

        // False lets the host handle back.
        return false;
    }

    @Override
    public boolean canUnload() {
        return true;
    }

    @Override
    public void handleBeforeUnload() {
    }

    @Override
    public boolean isSearchActive() {
        // searchWindow is the only search-state flag. It is set in openSearch and cleared only at
        // the end of the closeSearch animation.
        return searchWindow != null;
    }

    //region Application changes broadcast receivers
    /**
     * Broadcast receiver to listen for updates from the Personalization component
     */
    private final BroadcastReceiver personalizationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.brivitra.patientengagement.personalization.broadcast.IPersonalizationComponentAPI#ACTION_PERSONAL_PREFERENCES_UPDATED")) {
                // Reselect the person with the updated person from the context
                onPersonSelected(matchPersonInContext(selectedPerson));

                // Inform the search webview that some preferences were changed.
                if (webViewFragment != null) {
                    webViewFragment.onPreferencesUpdated();
                }

                IHomePageComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                if (componentAPI != null) {
                    componentAPI.refreshHomePage(context);
                }
            }
        }
    };

    /**
     * Broadcast receiver to listen for patient access updates
     */
    private final BroadcastReceiver patientAccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("patientAccessesUpdated")) {
                // Patient accesses have been updated, reconcile the patients here
                reconcileSelectedPerson();
            }
        }
    };

    /**
     * Broadcast receiver to listen for HomePageComponentAPI#ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED
     */
    private final BroadcastReceiver welcomeWizardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The wizard for unlinked users is only launched once per instance.
            if (action != null && !unlinkedWizardLaunched && action.equals("com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED")) {
                IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
                if (deepLinkComponentAPI != null) {
                    unlinkedWizardLaunched = true;

                    HashMap<String, String> deeplinkArgs = new HashMap<>();
                    deeplinkArgs.put("launchForUnlinked", "1");
                    IDeepLink wwDeeplink = deepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.WELCOME_WIZARD, deeplinkArgs);

                    Map<DeepLinkParam, Object> wwDeepLinkParams = wwDeeplink.getParams();
                    if (getContextArgument() != null && getContextArgument().getUser() != null) {
                        wwDeepLinkParams.put(DeepLinkParam.WprId, getContextArgument().getUser().getIdentifier());
                    } else {
                        wwDeepLinkParams.put(DeepLinkParam.WprId, "");
                    }

                    Set<DeepLinkOption> wwDeepLinkOptions = new HashSet<>();
                    wwDeepLinkOptions.add(DeepLinkOption.SwitchPersonContext);

                    deepLinkComponentAPI.launchDeepLink(HomePageFragment.this.getContext(), wwDeeplink.getUrl(), wwDeepLinkParams, wwDeepLinkOptions);
                }
            }
        }
    };

    private void unregisterReceivers(Context context) {
        BroadcastManager.unregisterReceiver(context, personalizationReceiver);
        BroadcastManager.unregisterReceiver(context, patientAccessReceiver);
        BroadcastManager.unregisterReceiver(context, welcomeWizardReceiver);

        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        am.removeAccessibilityStateChangeListener(this);
    }
    //endregion

    //region Private Methods
    private void completeOverlay() {
        // Read before history is enabled. Content is shown only if it was hidden and
        // tryOpenMyChartNow opened nothing.
        boolean shown = componentHost.isContentShown();
        componentHost.setHistoryEnabled(true);

        // Try to see if we can show the MyChartNow experience
        if(!tryOpenMyChartNow()) {
            if (!shown) {
                componentHost.showContent();
            }
        }

    }

    private void launchDeepLinkAfterConfirm(final IDeepLinkComponentAPI deepLinkComponentAPI,
                                            final String dmsId, final Map<DeepLinkParam, Object> deepLinkParams,
                                            final Set<DeepLinkOption> deepLinkOptions,
                                            DialogInterface dialogInterface, int which) {
        deepLinkComponentAPI.launchDeepLink(getActivity(), dmsId, deepLinkParams, deepLinkOptions);
    }

    // Close the menu, optionally discarding the menu view and re-showing the quicklinks
    private void closeMenu(boolean focusHeader, boolean showFeed) {
        // menuOpen is cleared before the menuView check, so the flag is reset even when there is
        // no view to remove.
        if (!menuOpen)
            return;

        menuOpen = false;
        if (menuView == null) {
            return;
        }

        // Close any open keyboards if needed
        View currentFocus = requireActivity().getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        // The view is detached from the layout but kept in menuView unless focusHeader is true, so
        // a later openMenu for the same person reuses it.
        menuContentLayout.removeView(menuView);

        if (focusHeader) {
            // The close audit is logged only when the menu is discarded. It reads getSearch before
            // menuView is nulled.
            HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_CLOSED, menuView.getSearch()));
            menuView = null;
        }

        if (showFeed) {
            quickLinksView.setVisibleAnimated(isPersonFeatureLoaded(), 300);
        }

        headerView.setBottomRowVisible(true, 300);


        if (blurView != null) {
            // Clean the blur view out after we fade it out
            final BlurView fadingBlurView = blurView;


            // Fades from opaque to transparent over 200 ms before the view is released.
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(blurView, "alpha", 1, 0F);
            fadeOut.setDuration(200);
            fadeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    fadingBlurView.release();
                    blurHolder.removeView(fadingBlurView);
                    if (fadingBlurView == blurView) {
                        blurView = null;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            fadeOut.start();
        }

        updateFeedOffsets();
        feedView.setVisibility(View.VISIBLE);

        feedView.onMenuClosed();

        headerView.focusForAccessibility();

        if(AccessibilityUtil.isScreenReaderEnabled(requireActivity())) {
            feedView.updateScrollState();
            rootLayout.announceForAccessibility(getResources().getString(R.string.wp_homepage_accessibility_closed_menu));
        }
    }

    private int getFeedTopOffset() {
        // Example: top inset 24, padding 16 and top bar 56 give an offset of 96 px.
        return HeaderDimensions.getTopInset(getContext()) + HeaderDimensions.getPadding(requireContext()) + headerView.getTopBarHeight();
    }

    // Create a new instance of HomePageFragment
    public static Fragment newInstance(UserContext context, IHomePageComponentAPI.HomepageOverlayType startingOverlay, IPEPerson startingPerson) {
        // The person is stored only by identifier and the overlay only by id; both are read back
        // by getPresetPerson and getOverlayType.
        Fragment hpf = new HomePageFragment();
        Bundle args = new Bundle();
        args.putParcelable("HomePageFragment_UserContext", context);
        args.putInt("HomePageFragment_Overlay", startingOverlay.getId());
        if (startingPerson != null) {
            args.putString("HomePageFragment_PRESET_PERSON_ID", startingPerson.getIdentifier());
        }
        hpf.setArguments(args);
        return hpf;
    }


    /**
     * Returns the map of menu groups from the menus LiveModel, or null if there are none
     */
    private Map getMenuGroups() {
        // Use the context argument so that this method can be called in onCreate
        UserContext context = getContextArgument();
        if (context == null || menusModel == null) {
            return null;
        }
        LiveData<Map<String, MenuGroup[]>> menusLiveData = menusModel.getMenus(requireContext(), context);
        // An empty map is treated like no data and returns null.
        if (menusLiveData == null || menusLiveData.getValue() == null || menusLiveData.getValue().isEmpty()) {
            return null;
        } else {
            return menusLiveData.getValue();
        }
    }

    // Returns the HomePageComponentAPI.HomepageOverlayType passed in the fragment arguments
    private IHomePageComponentAPI.HomepageOverlayType getOverlayType() {
        if (getArguments() != null && getArguments().containsKey("HomePageFragment_Overlay")) {
            return IHomePageComponentAPI.HomepageOverlayType.fromId(getArguments().getInt("HomePageFragment_Overlay"));
        } else {
            return IHomePageComponentAPI.HomepageOverlayType.NONE;
        }
    }

    /**
     * Returns the IPEPerson passed in the fragment arguments
     **/
    private IPEPerson getPresetPerson() {
        UserContext context = getContextArgument();
        if (context == null || context.getPersonList() == null) {
            return null;
        }

        if (getArguments() != null && getArguments().containsKey("HomePageFragment_PRESET_PERSON_ID")) {
            String savedPersonIdentifier = getArguments().getString("HomePageFragment_PRESET_PERSON_ID");
            for (IPEPerson person : context.getPersonList()) {
                if (person.getIdentifier().equals(savedPersonIdentifier)) {
                    return person;
                }
            }
        }

        return null;
    }


    private Observer createQuickLinkObserver() {
        return new Observer<Map>() {
            @Override
            public void onChanged(Map menus) {
                HomePageFragment.this.onQuickLinkMenusChanged(menus);
            }
        };
    }

    /**
     * Returns the map of quick link menus from the menus LiveModel, or null if there are none
     */
    private Map getQuickLinkMenuGroups() {
        // Use the context argument so that this method can be called in onCreate
        UserContext context = getContextArgument();
        if (context == null || menusModel == null) {
            return null;
        }
        // Grab the LiveData based on context (which may start the fetch)
        LiveData menusLiveData = menusModel.getQuickLinkMenus(requireContext(), context);
        if (menusLiveData == null || menusLiveData.getValue() == null || ((Map) menusLiveData.getValue()).isEmpty()) {
            return null;
        } else {
            return (Map) menusLiveData.getValue();
        }
    }

    /**
     * Returns the person in the context's person list with the same identifier, or the given person if there is none
     */
    private IPEPerson matchPersonInContext(IPEPerson person) {
        UserContext context = getContextArgument();
        if (context == null) {
            return person;
        }

        List<IPEPerson> recentPersonList = context.getPersonList();
        if (recentPersonList == null || recentPersonList.isEmpty()) {
            return person;
        }

        for (IPEPerson validPerson : recentPersonList) {
            // Objects.equals also matches two null identifiers.
            if (Objects.equals(person.getIdentifier(), validPerson.getIdentifier())) {
                return validPerson;
            }
        }

        return person;
    }

    private UserContext getContextArgument() {
        if (getArguments() != null && getArguments().containsKey("HomePageFragment_UserContext")) {
            return getArguments().getParcelable("HomePageFragment_UserContext");
        } else {
            return null;
        }
    }

    private boolean shouldUseDefaultOverlay(Context context, UserContext userContext) {
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        // With no home page API, the default overlay logic is used. In initViews this skips
        // onboarding.
        return homePageComponentAPI == null || homePageComponentAPI.shouldSkipOnboarding(context, userContext);
    }

    /**
     * Update the views with the quick link menus, or show the failure state
     *
     * @param newMenus A map of the new menu items to set
     */
    private void onQuickLinkMenusChanged(Map newMenus) {
        // On failure the feed shows its failed state and is marked ready directly, bypassing
        // updateReadyState.
        if (menusModel.getLoadingStatus() == LiveModel.LoadingStatus.FAILURE) {
            feedViewModel.setFailed();
            // The error screen is the end state, so reset the header and feed position
            feedView.setFullyExpandedOffset(headerView.getExpandedHeight());
            feedView.setReadyForDisplay(true);

            quickLinksView.setVisibleAnimated(false, 300);
        } else {
            // Only reset the visibility if there is no menu, person selection or search open
            if (!(menuOpen || headerView.isProxySelectionShowing() || isSearchActive())) {
                quickLinksView.setVisibleAnimated(isPersonFeatureLoaded(),300);
            }
            quickLinksView.bindData(requireContext(), getContextArgument(), menusModel);
            updateFeedOffsets();
            updateReadyState();
        }
    }

    /**
     * @param newSubjects The [feed subject] objects that are being displayed on the feed
     */
    private void onFeedItemsChanged(List newSubjects) {
        // Auto-open only once no overlay is pending and no menu reopen is queued. A queued reopen
        // only flags a pending launch instead.
        if ((getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.NONE || overlayHandled) && !pendingMyChartNowOpen) {
            tryOpenMyChartNow();
        } else if (pendingMyChartNowOpen) {
            IMyChartNowComponentAPI myChartNow = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNow != null) {
                myChartNow.setPendingLaunch(true);
            }
        } // else - overlay screen still in progress on top of the home view

    }

    /**
     * Try to open the MyChartNow experience above the home page if the feed of the selected patient has a MyChartNow item
     * Returns true if we opened now.
     */
    private boolean tryOpenMyChartNow() {
        if (selectedPerson instanceof IPEPatient) {
            IPEPatient selectedPatient = (IPEPatient) selectedPerson;
            List newSubjects = feedViewModel.getSubjects(getActivity(), getContextArgument()).getValue();
            if (newSubjects == null) {
                return false;
            }
            MyChartNowFeedItem myChartNowFeedItem = null;
            for (Subject subject : (List<Subject>) newSubjects) {
                // The inner break leaves only the item loop. The outer loop goes on, so if several
                // subjects resolve to the selected person, the first MyChartNowFeedItem of the
                // last such subject wins.
                if (!Objects.equals(subject.getPerson(getContextArgument()), selectedPerson)) {
                    continue;
                }
                for (FeedItem feedItem : subject.getItems()) {
                    if (feedItem instanceof MyChartNowFeedItem) {
                        myChartNowFeedItem = (MyChartNowFeedItem) feedItem;
                        break;
                    }
                }
            }

            if (myChartNowFeedItem == null) {
                // Not found, we can't do anything
                return false;
            }

            // The context id is stored on the patient before the deep link is launched.
            selectedPatient.setNowContextId(myChartNowFeedItem.getNowContextId());

            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            // Not launched again while already showing.
            if (myChartNowComponentAPI != null && !myChartNowComponentAPI.isShowing()) {
                openDeepLink(getContext(), selectedPerson, "epichttp://MyChartNow/Home", null);
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates if the current person is neither loading nor failed
     */
    private boolean isPersonFeatureLoaded() {
        // Any status other than LOADING and FAILED counts as loaded.
        return selectedPerson.getFeatureLoadStatus() != IAuthenticationComponentAPI.FeatureLoadStatus.LOADING && selectedPerson.getFeatureLoadStatus() != IAuthenticationComponentAPI.FeatureLoadStatus.FAILED;
    }

    private void reloadHomePageComponent() {
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageComponentAPI == null) {
            return;
        }
        homePageComponentAPI.resetHomePage(requireContext().getApplicationContext());
    }

    /**
     * Show a dialog explaining that access to the selected proxy subject was lost
     */
    private void showProxyLostAccessDialog() {
        Context context = getContext();
        // Without a context, person selection is shown instead of the dialog.
        if (context == null) {
            headerView.showPersonSelection();
            return;
        }

        // Show a popup to the user
        FragmentActivity activity = (FragmentActivity) context;
        AlertUtil.AlertDialogFragment dialog = AlertUtil.createAlertDialog(context, null, getResources().getString(R.string.wp_home_remote_proxies_lost_access_popup_title), getResources().getString(R.string.wp_home_remote_proxies_lost_access_popup_content, selectedPerson.getNickname()), Boolean.FALSE);
        dialog.setPositiveButtonListener(context, this::onProxyLostAccessConfirmed);


        // hide quicklinks and feed behind the dialog
        quickLinksView.setVisibleAnimated(false, 300);
        feedView.setVisibility(View.INVISIBLE);
        dialog.show(activity.getSupportFragmentManager(), null);
    }

    private void onProxyLostAccessConfirmed(DialogInterface dialogInterface, int which) {
        // Only reset the person if the menus are loading, the feed is not ready, or the person selection can't be shown
        if (menusModel.getLoadingStatus() != LiveModel.LoadingStatus.LOADING &&
                feedView.getReadyForDisplay() &&
                headerView.showPersonSelection()) {
            return;
        }

        UserContext userContext = getContextArgument();
        if (userContext == null) {
            return;
        }

        List<IPEPerson> persons = userContext.getPersonList();
        if (persons == null || persons.isEmpty()) {
            return;
        }

        // Reset the selected person to the first person in the list
        IPEPerson firstPatient = persons.get(0);
        onPersonSelected(firstPatient);
        onOverlayDismissed();
    }

    private void refreshHomePage(Context context) {
        // A forced quick link reload only happens when menus did not load successfully. The feed
        // stays not ready until the observer calls updateReadyState.
        if (menusModel.getLoadingStatus() != LiveModel.LoadingStatus.SUCCESS) {
            // Reload the quick link menus if they haven't loaded
            if (getContextArgument() != null) {
                feedView.setReadyForDisplay(false);
                menusModel.getQuickLinkMenus(requireContext(), getContextArgument(), true);
            }
        }

        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageComponentAPI != null) {
            homePageComponentAPI.refreshHomePage(context);
        }
    }

    private void updateFeedOffsets() {
        // Collapsed offset is the top bar height plus the top inset.
        feedView.setFullyCollapsedOffset(headerView.getTopBarHeight() + HeaderDimensions.getTopInset(getContext()));

        // Invisible quick links reserve no height, so only the fully expanded feed offset is
        // reset.
        if (quickLinksView.getVisibility() == View.INVISIBLE)
            onScrollProgress(0);
        else
            quickLinksView.refresh(true);
    }

    private void updateReadyState() {
        // A menu failure also counts as loaded, so the failure screen can be shown.
        boolean menusLoaded = menusModel.getLoadingStatus() == LiveModel.LoadingStatus.FAILURE || getQuickLinkMenuGroups() != null;
        feedView.setReadyForDisplay(selectedPerson != null && menusLoaded && overlayHandled);

    }

    private void updateLayoutMetrics(DisplayMetrics metrics) {
        // Compute the max scroll for the screen size
        int max = metrics.widthPixels / 2 + HeaderDimensions.getScrollOffset(requireContext());

        // Set the new offsets on the quick links
        int topPadding = HeaderDimensions.getTopInset(getContext());

        quickLinksView.updateOffsets(headerView.getHeaderLabelBottom(), max, topPadding);

        // Update the scroll progress with the saved progress
        onHeaderProgress(headerProgress);
    }

    /**
     * Setup any views before we show the animation
     */
    private void initViews() {
        // Bail out if the models or the context are missing
        if (feedViewModel == null || getContextArgument() == null || getContextArgument().getUser() == null || getContextArgument().getOrganization() == null) {
            return;
        }

        // Initialize dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        HeaderDimensions.setDisplayMetrics(metrics);

        headerView.setHeaderListener(this);
        headerView.setSearchBarListener(this);
        headerView.setQuickLinksListener(this);
        headerView.bindUserContext(getContextArgument(), selectedPerson);
        headerView.setMenu(menusModel);

        // This also updates the feed offsets, so the header listeners must be set before it.
        onTopBarHeightChanged(headerView.getTopBarHeight());
        FrameLayout.LayoutParams quickLinksParams = (FrameLayout.LayoutParams) quickLinksView.getLayoutParams();
        // Twice the larger screen side, e.g. 1080x2400 gives 4800 px, so rotation needs no resize.
        quickLinksParams.height = 2 * Math.max(metrics.widthPixels, metrics.heightPixels);
        quickLinksView.setLayoutParams(quickLinksParams);
        quickLinksView.bindData(requireContext(), getContextArgument(), menusModel);
        quickLinksView.setSelectedPerson(selectedPerson);
        quickLinksView.setQuickLinksListener(this);
        quickLinksView.setRecyclerView(feedView.getRecyclerView());

        if (selectedPerson != null && getQuickLinkMenuGroups() != null) {
            quickLinksView.setVisibleAnimated(isPersonFeatureLoaded(), 300);
        }

        // Compute the max scroll for the screen size
        int max = metrics.widthPixels / 2 + HeaderDimensions.getScrollOffset(requireContext());

        // Set the new offsets on the quick links
        int topPadding = HeaderDimensions.getTopInset(getContext());
        quickLinksView.updateOffsets(headerView.getHeaderLabelBottom(), max, topPadding);


        feedView.initialize(getActivity(), getContextArgument(), getFeedTopOffset(), headerView.getExpandedHeight(), feedViewModel, this);

        // If talkback is on, announce the welcome text
        if(AccessibilityUtil.isScreenReaderEnabled(requireActivity())) {
            rootLayout.announceForAccessibility(getResources().getString(R.string.wp_homepage_accessibility_welcome, getContextArgument().getUser().getNickname(requireContext(), true), getContextArgument().getOrganization().getMyChartBrandName()));
        }

        rootLayout.setBackgroundColor(getContextArgument().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        // If we have an overlay, setup that screen and hide all other views, otherwise show them right away
        if (getOverlayType() != IHomePageComponentAPI.HomepageOverlayType.NONE && !overlayHandled) {
            // Onboarding is shown when requested explicitly, or under default logic when the home
            // page API does not skip onboarding.
            if (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.ONBOARDING_SCREEN || (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC && !shouldUseDefaultOverlay(getContext(), getContextArgument()))) {
                onboardingView = (HomePageOnboardingIntermediateView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_onboarding_intermediate, null);
                rootLayout.addView(onboardingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                onboardingView.bind(getContextArgument(), this);

                // Hide other views to allow screen reader to focus on the onboarding screen
                headerView.setVisibility(View.INVISIBLE);
                quickLinkContainer.setVisibility(View.INVISIBLE);
                feedView.setVisibility(View.INVISIBLE);
                // This branch returns before updateReadyState and the host toolbar calls;
                // onOverlayDismissed calls updateReadyState later.
                return;
            } else {
                // The proxy splash is shown when requested, or under default logic when there are
                // proxy subjects and no default person.
                if (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.PROXY_SPLASH_SCREEN ||
                        (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC &&
                                getContextArgument().hasProxySubjects() &&
                                ButtonTinting.getDefaultPerson(getContextArgument()) == null)) {

                    proxySplashScreenView = (ProxySplashScreenView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen, null);
                    rootLayout.addView(proxySplashScreenView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    proxySplashScreenView.bind(getContextArgument(), this);
                    headerView.setOverlayMode(true, false);

                    // Hide other views to allow screen reader to focus on the proxy splash screen
                    headerView.setVisibility(View.INVISIBLE);
                    quickLinkContainer.setVisibility(View.INVISIBLE);
                    feedView.setVisibility(View.INVISIBLE);
                } else {
                    // No overlay view is needed, so the overlay counts as handled right away.
                    overlayHandled = true;
                    completeOverlay();
                }
            }
        } else {
            overlayHandled = true;
            completeOverlay();
        }

        updateReadyState();

        if (componentHost != null) {
            componentHost.setToolbarVisible(false);
            componentHost.onVisibilityChanged(false);
        }
    }

    /**
     * Applies the window insets to the layout, setting up the views on the first call.
     *
     * @param view  The view on which the system window inset changes
     * @param insets The new inset values
     * @return the insets that were passed in
     */
    private WindowInsets onApplyInsets(View view, WindowInsets insets) {

        // Insets are stored on every call, before any code reads them.
        HeaderDimensions.setWindowInsets(insets);
        // View setup runs only on the first insets pass.
        if (!insetsApplied) {
            insetsApplied = true;

            rootLayout.setVisibility(View.VISIBLE);
            initViews();

        }

        DisplayMetrics metric = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);

        updateLayoutMetrics(metric);

        ViewGroup.MarginLayoutParams layoutParams = (FrameLayout.LayoutParams) menuContentLayout.getLayoutParams();

        // Keeps the menu above the system bottom inset, such as the navigation bar or keyboard.
        layoutParams.bottomMargin = insets.getSystemWindowInsetBottom();

        menuContentLayout.setLayoutParams(layoutParams);

        if (isSearchActive()) {
            boolean lockWebview = AccessibilityUtil.isScreenReaderEnabled(getContext()) || headerView.overlayWindow.isAnimating;
            searchWindow.setBottomInset(insets.getSystemWindowInsetBottom(), lockWebview);
        }

        if (proxySplashScreenView != null) {
            proxySplashScreenView.updateInsets();
        }

        return insets;
    }


    /**
     * Creates and populates the menu
     */
    private void openMenu() {
        headerView.setMenuActive(true);

        // Acts as a toggle: a second call while open, or a call with no person or no menu groups,
        // dismisses instead. setMenuActive(true) above has already run in every case.
        if (menuOpen || selectedPerson == null || getMenuGroups() == null) {
            dismissMenu();
            return;
        }

        // Don't open the menu until the person's features have loaded
        if (!isPersonFeatureLoaded()) {
            return;
        }

        // A new MenuView is built only when there is none or it belongs to another person.
        // Identifiers are compared ignoring case.
        if (menuView == null || !menuView.getSelectedPerson().getIdentifier().equalsIgnoreCase(selectedPerson.getIdentifier())) {
            if (getContextArgument() == null) {
                return;
            }

            Map<String, MenuGroup[]> menusData = menusModel.getMenus(requireContext(), getContextArgument()).getValue();

            MenuGroup[] menuGroups = menusData != null && menusData.containsKey(selectedPerson.getIdentifier())
                    ? menusData.get(selectedPerson.getIdentifier())
                    : null;

            // A person with no entry in the menus map gets an empty menu rather than a null array.
            if (menuGroups == null) {
                menuGroups = new MenuGroup[0];
            }

            Map<String, String> menusTitleData = menusModel.getMenuTitles();

            String selectedMenuTitle = menusTitleData != null && menusTitleData.containsKey(selectedPerson.getIdentifier())
                    ? StringUtils.sanitize(menusTitleData.get(selectedPerson.getIdentifier()))
                    : "";

            menuView = new MenuView(requireContext(), getContextArgument(), selectedPerson, menuGroups, selectedMenuTitle, this);
            HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_OPEN,""));
        }

        blurView = new BlurView(getContext());

        // Index 0 places the blur beneath any other children of blurHolder.
        blurHolder.addView(blurView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // When the background is tapped, close and hide the menu
        blurView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBlurViewClicked(v);
            }
        });
        // The blur only catches taps to dismiss. It is kept out of focus and the accessibility
        // tree so screen readers skip it.
        blurView.setFocusable(false);
        blurView.setFocusableInTouchMode(false);
        blurView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Apply the blur to the background
        blurView.blur(getContentLayout(), 20f, Color.argb(175, 250, 250, 250));

        headerView.setBottomRowVisible(false, 300);
        quickLinksView.setVisibleAnimated(false, 300);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuContentLayout.getLayoutParams();
        layoutParams.topMargin = HeaderDimensions.isMenuBelowTopBar() ? headerView.getTopBarHeight() : 0;
        menuContentLayout.setLayoutParams(layoutParams);

        menuContentLayout.addView(menuView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        // menuOpen is set only after the view is attached. onHeaderProgress and onBackPressed read
        // this flag.
        menuOpen = true;
        feedView.setVisibility(View.INVISIBLE);
        menuView.onShown();
    }

    /**
     * Set `selectedPerson` to `contextPerson` and update the feed and menu models. If necessary,
     * inform the application component about the person change.
     */
    public void selectPerson(IPEPerson contextPerson, boolean isOnlyPerson) {
        // The first person set for a user that is restricted to proxy subject access
        boolean isActivatingUser = getContextArgument() != null && getContextArgument().getUser() != null && selectedPerson == null && contextPerson != null && getContextArgument().getUser().isRestrictedToProxySubjectAccess();

        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Without the application API or a context argument, selectedPerson is left unchanged and
        // neither model is told.
        if (applicationComponentAPI != null && getContextArgument() != null) {
            // The change is reported when switching between two persons, on the first activation,
            // or when the caller says this is the only person. A first selection with isOnlyPerson
            // false is not reported.
            if ((contextPerson != null && selectedPerson != null) || isActivatingUser || isOnlyPerson) {
                applicationComponentAPI.switchToPerson(getContext(), contextPerson);
            }
            selectedPerson = contextPerson;

            List<IPEPerson> selectedContextPersonList = getContextArgument().getPersonList();

            // Update the feed and menu models with the new person
            feedViewModel.setSelectedPerson(contextPerson, selectedContextPersonList);
            menusModel.setSelectedPerson(contextPerson);
        }
    }

    /**
     * Select a person without forcing the person change to be reported
     *
     * @param newPerson The new person to show
     */
    @Override
    public void setPerson(IPEPerson newPerson) {
        // Passing false means the change is reported only when a person was already selected.
        selectPerson(newPerson, false);
    }

    /**
     * Checks whether the person has the given identifier.
     *
     * @param identifier identifier to compare against
     * @param person The person to check
     * @return true if the identifiers are equal; false otherwise.
     */
    private static boolean isSamePerson(String identifier, IPEPerson person){
        // A null identifier argument gives false; the person itself must be non-null.
        return person.getIdentifier().equals(identifier);
    }

    /**
     * Checks whether the selected person is still in the person list after patient accesses were updated.
     */
    private void reconcileSelectedPerson() {
        UserContext selectedContext = getContextArgument();
        IPEPerson contextPerson = selectedPerson;

        if (selectedContext == null || contextPerson == null) {
            return;
        }

        List<IPEPerson> personsToCheck = selectedContext.getPersonList();
        if (personsToCheck == null) {
            return;
        }

        String contextPatientIdentifier = contextPerson.getIdentifier();
        // Matched by identifier, since the list may hold new objects for the same person.
        if (personsToCheck.stream().anyMatch(p -> isSamePerson(contextPatientIdentifier, p))) {
            headerView.bindPerson(contextPerson);
        } else {
            // The selected person is no longer available. Show the lost access dialog.
            showProxyLostAccessDialog();
        }

        // If we are in search without a webview, create it now
        if (isSearchActive() && webViewFragment == null) {
            createSearchWebview();
        }
    }
    //endregion

}

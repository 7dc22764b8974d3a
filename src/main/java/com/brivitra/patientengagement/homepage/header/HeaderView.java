package com.brivitra.patientengagement.homepage.header;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;
import com.brivitra.patientengagement.homepage.HeaderDimensions;
import com.brivitra.patientengagement.homepage.HomeMenuProvider;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.homepage.menu.MenuLinkItem;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkListener;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The custom view that comprises the header in the homepage.  It integrates the
 * HeaderBackgroundView, CollapsiblePersonImageView, SearchBarView and ProxySelectionWindow together into a single view.
 * Use this view to interface with the components of the header as a whole.
 */

public class HeaderView extends FrameLayout implements HeaderActionListener {

    // We track whether search bar is shown on bottom row, so we know where to put it back to in case its top row width is not wide enough
    private boolean bottomRowSearchShown = false;
    /**
     * Set only by setBackgroundCollapseHeightOverride, which re-applies the current collapse at
     * once.
     */
    @Nullable private Integer backgroundCollapsedHeightOverride = null;
    private UserContext userContext;
    private IPEPerson currentPerson;
    private MenusLiveModel menuModel;
    private HeaderViewListener headerListener;
    private SearchBarListener searchBarListener;
    private QuickLinkListener quickLinksListener;
    /**
     * Last percent passed to applyCollapseProgress. It is re-applied after width changes and after
     * override changes, and setBottomRowVisible reads it.
     */
    private float collapseProgress;
    private int headerHeight;
    private boolean isDarkHeader;
    private HeaderBackgroundView backgroundView;
    private CollapsiblePersonImageView patientImage;
    private ImageView poweredByEpicLogo;
    private ImageView actionBarLogo;
    private ConstraintLayout topBar;
    private CoreButton menuButton;
    /**
     * Non-null only when the organization supports MYCHART_SEARCH. bindUserContext then removes
     * menuButton from the top bar, so person updates go to the search bar instead of the menu
     * button.
     */
    public SearchBarView searchBar;
    private CoreButton settingsButton;
    private ProxySelectionWindow proxySelectionWindow;
    /**
     * Header fade started by setBottomRowVisible. It is set back to null when the fade ends, and is
     * cancelled by any applyCollapseProgress call or by a new fade.
     */
    private AnimatorSet currentAnimation;
    private ConstraintLayout proxySwitcher;
    /**
     * setOverlayMode sets overlayWindow.isAnimating while its animated fade runs. Proxy dismissal
     * and person selection return early during that time.
     */
    public OverlayWindow overlayWindow;

    //Welcome message
    private View welcomeMessageHolder;
    private MyChartTextView welcomeMessage;

    private FrameLayout bottomRowSearchContainer, wideSearchContainer;

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * When the patient selection window is showing, it displays with an animation.  This
     * method initiates the opposite of that animation.
     * @param listener An animation listener to be notified when the dismiss animation ends.
     * @param animated Whether the dismissal is animated; if false it happens without animation duration.
     */
    private void dismissProxySelection(final Animation.AnimationListener listener, final boolean animated) {
        // Passes isSkipCheck false, so the current person is always re-checked before closing.
        animateProxySelectionOut(listener, false, animated);
    }

    /**
     * @param isSkipCheck Whether to skip verifying that the current person is still accessible
     */
    private void animateProxySelectionOut(final Animation.AnimationListener listener,
                                          final boolean isSkipCheck, final boolean animated) {
        // While setOverlayMode animates, the request is dropped and the listener is never called.
        if (overlayWindow.isAnimating) {
            return;
        }
        // With no window open, the listener is still told the animation ended, with a null
        // Animation.
        if (proxySelectionWindow == null) {
            if (listener != null) {
                listener.onAnimationEnd(null);
            }
            return;
        }

        // currentPerson must be set here. If userContext or its person list is null, the person
        // counts as gone and the lost-access toast is shown.
        if (!isSkipCheck) {
            boolean personStillExists = false;
            if (userContext != null && userContext.getPersonList() != null) {
                String patientIdentifier = currentPerson.getIdentifier();
                for (IPEPerson searchPatient : userContext.getPersonList()) {
                    if (searchPatient.getIdentifier().equals(patientIdentifier)) {
                        personStillExists = true;
                        break;
                    }
                }
            }

            // On either failure the window stays open and the listener is not called.
            if ((!personStillExists ||
                    currentPerson.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED)) {
                String toastText;
                if (personStillExists) {
                    toastText = getResources().getString(R.string.wp_home_remote_proxies_connection_error, currentPerson.getNickname());
                } else {
                    toastText = getResources().getString(R.string.wp_home_remote_proxies_lost_access_toast, currentPerson.getNickname());
                }
                ToastUtil.makeText(getContext(), toastText, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Inform the listener
        if (headerListener != null) {
            headerListener.onProxySelectionClosing();
        }

        // Animate/slide up the proxy selection window
        int duration = animated ? 300 : 0;

        // The duration is 300 ms when animated is true and 0 otherwise.
        // proxySelectionWindow stays non-null until the slide ends, so a header tap during the
        // slide takes the dismiss path, not the open path.
        overlayWindow.dismiss(duration, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Destroy the proxy selection window view
                proxySelectionWindow = null;

                // The search bar fades back in only after the window is gone.
                animateSearchBarVisibility(true);

                // Inform listener that we're finished closing patient dialog
                if (headerListener != null) {
                    headerListener.onProxySelectionClosed(animated);
                }
                if (listener != null) {
                    listener.onAnimationEnd(null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }, 200);
    }

    /**
     * Initializes the subviews for the header view and sets up the subview listeners
     *
     * @param context The context that this view will be used in.
     */
    private void initViews(Context context) {
        // Default height until setHeaderHeight supplies another; applyCollapseProgress reads it.
        headerHeight = HeaderDimensions.getDefaultHeaderHeight(getContext());

        // Inflate the header view, relative layout
        RelativeLayout rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.wp_hmp_header_view, null);
        // The layout was inflated with a null root, so its own root params are dropped;
        // MATCH_PARENT params are given here instead.
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Store the header background view
        backgroundView = rootView.findViewById(R.id.wp_header_background);
        patientImage = rootView.findViewById(R.id.wp_profile_image);
        poweredByEpicLogo = rootView.findViewById(R.id.wp_powered_by_epic);
        actionBarLogo = rootView.findViewById(R.id.wp_actionbar_logo);
        proxySwitcher = rootView.findViewById(R.id.wp_proxy_switcher);
        topBar = rootView.findViewById(R.id.wp_header_top_bar);
        settingsButton = rootView.findViewById(R.id.wp_shortcut_settings_button);
        overlayWindow = rootView.findViewById(R.id.wp_overlay_window);
        menuButton = rootView.findViewById(R.id.wp_menu_button);
        welcomeMessageHolder = rootView.findViewById(R.id.wp_header_proxy_welcome_message_holder);
        welcomeMessage = rootView.findViewById(R.id.wp_header_proxy_welcome_message);
        bottomRowSearchContainer = rootView.findViewById(R.id.wp_search_bar_container);
        wideSearchContainer = rootView.findViewById(R.id.wp_wide_search_bar_container);

        // Settings button has no text or color yet
        settingsButton.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.homepage_settings, null));
        settingsButton.setTextViewVisibility(View.GONE);
        // Set accessibility focus tag for settings button to be last in expanded state
        settingsButton.setTag("ACCESSIBILITY_HEADER_LAST_ITEM_EXPANDED");

        // COMPLEX_UNIT_PX makes the value count as raw pixels, with no sp scaling.
        welcomeMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, HeaderDimensions.getWelcomeTextSize(context));;

        proxySwitcher.setOnClickListener(this::onProxySwitcherClick);
        proxySwitcher.setTag("ACCESSIBILITY_HEADER_LAST_ITEM_COLLAPSED"); // Set accessibility focus order to be last in collapsed state
        patientImage.setOnClickListener(this::onPatientImageClick);

        //Announce the proxy switcher as a button
        AccessibilityUtil.setRole(proxySwitcher, AccessibilityUtil.Role.BUTTON);

        //Do special logic for our middle-layout to put the entire header behind the status bar
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the layout extend under the status bar.
            // The status bar is made transparent next so the header background shows through.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Initialize header view state
        applyCollapseProgress(collapseProgress);

        // Add on layout listener to perform various layout adjustments when the width of this view changes
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            onHeaderLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });

        //Update accessibility listener focus area
        topBar.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            // Starts at 0, so the first layout with a real height is always reported. Later
            // layouts report only when the height changes.
            private int lastHeight = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = bottom - top;
                if(lastHeight != height) {
                    //Update the header view listener
                    lastHeight = height;
                    if (headerListener != null) {
                        headerListener.onTopBarHeightChanged(height);
                    }
                }
            }
        });

        //Colorize the header with the organization's theme
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        // Without an organization context the default colors stay and isDarkHeader stays false.
        // bindUserContext passes that value when loading the brand logo.
        if(organizationContext != null && organizationContext.getOrganization() != null) {
            int[] colorList = new int[2];
            int headerBackgroundColor = organizationContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR);
            // colorList[0] is for the enabled state and colorList[1] for pressed. Alpha is
            // Math.round(alpha × 255): 0.10f gives 26 and 0.45f gives 115; 0.20f gives 51 and
            // 0.35f gives 89.
            colorList[0] = pickReadableTextColor(getContext(), headerBackgroundColor, .10f, .45f);
            colorList[1] = pickReadableTextColor(getContext(), headerBackgroundColor, .20f, .35f);
            int resolvedColor = ColorUtil.resolveColor(getContext(), headerBackgroundColor);

            final int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed}, // enabled
                    new int[] {android.R.attr.state_pressed}  // pressed
            };

            ColorStateList tintList = new ColorStateList(states, colorList);
            proxySwitcher.setBackgroundTintList(tintList);
            topBar.setBackgroundColor(headerBackgroundColor);


            int logoWhite = context.getResources().getColor(R.color.wp_White, null);
            int logoId = resolvedColor == logoWhite ? R.drawable.mychart_epiclogowhite : R.drawable.mychart_epiclogoblack;
            // isDarkHeader is true for any resolved color other than wp_White, which matches the
            // choice of the black logo above.
            isDarkHeader = resolvedColor != logoWhite;

            poweredByEpicLogo.setImageResource(logoId);
        }

        //Allow the epic logo to spin when it's tapped
        poweredByEpicLogo.setOnClickListener(this::spinPoweredByLogo);
    }

    private void onProxySwitcherClick(View v) {
        handleHeaderTap();
    }

    private void onPatientImageClick(View v) {
        handleHeaderTap();
    }

    private void onHeaderLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only width changes re-place the search bar and re-center the gradient; a relayout at the
        // same width does nothing here.
        if ((right - left) != (oldRight - oldLeft)) {
            updateSearchBarPlacement();
            backgroundView.setGradientLocationCenter(getHeaderLabelBottom() + HeaderDimensions.getVerticalMargin(getContext()));
            if (headerListener != null) {
                headerListener.onHeaderLabelChanged();
            }

            applyCollapseProgress(collapseProgress);
        }
    }

    /**
     * Turns the logo one full circle about its own center (pivots 0.5/0.5 relative to itself) in
     * 300 ms.
     */
    private void spinPoweredByLogo(View v) {
        //Spin logo around 360
        final Animation animation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
        animation.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        animation.setDuration(300);
        poweredByEpicLogo.startAnimation(animation);
    }

    /**
     * Called when the overlay behind the proxy selection window has been clicked.
     * Closes the proxy selection.
     *
     * @param v The view that was clicked
     */
    private void onOverlayClick(View v) {
        dismissProxySelection(null, true);
    }

    /**
     * quickLinksListener must be set before the menu button is tapped.
     */
    private void onQuickLinkMenuClick(IPEPerson person, MenuLinkItem menuItem, View v) {
        quickLinksListener.onMenuItemClicked(getContext(), person, menuItem);
    }

    private void onSettingsClick(IPEPerson person, View v) {
        quickLinksListener.onMenuItemClicked(getContext(), person, HomeMenuProvider.getSettingsItem());
    }

    /**
     * Call on listener when header is tapped
     */
    private void handleHeaderTap() {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        //Vibrate if the device supports vibrating
        if (vibrator.hasVibrator()) {
            // A 50 ms one-shot at the default amplitude; VibrationEffect needs API 26.
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        }

        if (proxySelectionWindow == null) { //If it's not showing, then show it
            //Check if the keyboard should hide
            boolean animateKeyboard = true;
            // When the keyboard was up, it is hidden here and slideIn is told not to animate the
            // keyboard.
            if (searchBarListener != null && searchBarListener.isKeyboardShowing()) {
                searchBarListener.setKeyboardShowing(false);
                animateKeyboard = false;
            }

            //Only open the proxy selection if headerListener.onHeaderPressed allows it
            if (headerListener != null && headerListener.onHeaderPressed()) {
                showProxySelection(animateKeyboard);
            }

        } else { //If it is showing, hide it, but only if its not animating
            // Taps while the window's own animation runs are ignored.
            if (proxySelectionWindow.getAnimation() == null || proxySelectionWindow.getAnimation().hasEnded()) {
                dismissProxySelection(null, true);
            }
        }
    }

    /**
     * Updates the search bar's placement to be in the top row or the bottom row based on the width available for the patient name to be on the top row
     */
    private void updateSearchBarPlacement() {
        // Does nothing without a search bar.
        if (searchBar != null) {
            // -1 means too narrow; the float width is truncated to int.
            int topRowWidth = (int) getTopRowSearchBarWidth();
            boolean shouldAnimateLayoutChanges = false;
            // searchBar is always in exactly one container: wideSearchContainer when
            // bottomRowSearchShown is false, bottomRowSearchContainer when it is true. It is removed
            // before being added because a View can have only one parent.
            if (topRowWidth != -1) {
                // Search bar should be placed in top row. Set the width of the top row search bar container, and animate container visibility, if it wasn't already in this top row
                wideSearchContainer.getLayoutParams().width = topRowWidth;
                if (bottomRowSearchShown) {
                    bottomRowSearchShown = false;
                    shouldAnimateLayoutChanges = true;
                    bottomRowSearchContainer.removeView(searchBar);
                    wideSearchContainer.addView(searchBar);
                }
            } else {
                if (!bottomRowSearchShown) {
                    // Search bar should be placed in bottom row, and animate layout changes, if it wasn't already in bottom row
                    shouldAnimateLayoutChanges = true;
                    bottomRowSearchShown = true;
                    wideSearchContainer.removeView(searchBar);
                    bottomRowSearchContainer.addView(searchBar);
                }
            }

            // Only manage the visibilities when the powered-by logo is visible and the proxy selection window isn't showing. Otherwise don't touch the visibilities at all.
            //However we can still kick off the layout changes so the bottom row height is accounted for when the switcher expands
            if (poweredByEpicLogo.getVisibility() == View.VISIBLE && proxySelectionWindow == null) {
                // On the bottom row, wideSearchContainer goes INVISIBLE rather than GONE, so it
                // keeps its space in the top row.
                bottomRowSearchContainer.setVisibility(bottomRowSearchShown ? View.VISIBLE : View.GONE);
                wideSearchContainer.setVisibility(bottomRowSearchShown ? View.INVISIBLE : View.VISIBLE);
                if (shouldAnimateLayoutChanges && headerListener != null) {
                    // Reported only when the bar switched rows.
                    headerListener.onTopBarHeightChanged(getTopBarHeight());
                }
            }
        }
    }

    /**
     * Create and show the proxy selection window
     * @param animateKeyboard Whether to animate the keyboard when tapping header
     */
    private void showProxySelection(boolean animateKeyboard) {
        // Create the proxy selection window
        proxySelectionWindow =
                new ProxySelectionWindow(getContext(), userContext, currentPerson, menuModel, this);
        // The window is assigned above, so isProxySelectionShowing is already true for the calls
        // below.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        //Hide the search bar
        animateSearchBarVisibility(false);

        // getTopBarHeight already adds the bottom row because the window is set, but
        // animateSearchBarVisibility just made that row GONE, so the height is subtracted again.
        // E.g. a 120 px bar plus a 56 px row gives 176; adding an 8 px offset gives 184;
        // subtracting 56 leaves 128.
        int topMargin = getTopBarHeight() + HeaderDimensions.getProxyWindowOffset(getContext());
        if(bottomRowSearchShown) {
            topMargin -= getBottomRowSearchBarAddedHeight();
        }
        overlayWindow.attachContent(proxySelectionWindow, params, topMargin);


        // For accessibility
        ViewCompat.setAccessibilityDelegate(proxySelectionWindow, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                // Link the proxy switcher into the accessibility traversal of this view
                info.setTraversalAfter(proxySwitcher);
            }
        });

        //Do the overlay window second
        int fadeColor = Color.argb(175, 250, 250, 250);
        // headerListener is non-null here, because both callers check it first. An alpha of 175 of
        // 255 is about 69% opacity over near-white.
        overlayWindow.showBlur(headerListener.getContentLayout(), 20f, fadeColor, this::onOverlayClick);

        //Finally inform the listener once the window has opened
        overlayWindow.slideIn(300, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                proxySelectionWindow.onOpened();
                if (headerListener != null) {
                    headerListener.onProxySelectionOpened();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }, animateKeyboard);
    }

    /**
     * Animates the search bar visibility
     * @param animateIn Whether search bar should animate in or not
     */
    private void animateSearchBarVisibility(boolean animateIn) {
        // Needs both the search bar and its listener; otherwise visibility and margins are left
        // alone.
        if (searchBar != null && searchBarListener != null) {
            //Update the search container visibilities
            bottomRowSearchContainer.setVisibility(animateIn && bottomRowSearchShown ? View.VISIBLE : View.GONE);
            wideSearchContainer.setVisibility(View.VISIBLE);

            //Reset the welcome message and background margins
            MarginLayoutParams welcomeMessageParams = (MarginLayoutParams) welcomeMessageHolder.getLayoutParams();
            welcomeMessageParams.topMargin = HeaderDimensions.getVerticalMargin(getContext());

            MarginLayoutParams backgroundParams = (MarginLayoutParams) backgroundView.getLayoutParams();
            backgroundParams.topMargin = 0;

            // When hiding with the bar on the bottom row, that row went GONE above, so its height
            // is added to both top margins instead.
            if (!animateIn && bottomRowSearchShown) {
                welcomeMessageParams.topMargin += getBottomRowSearchBarAddedHeight();
                backgroundParams.topMargin += getBottomRowSearchBarAddedHeight();
            }

            // Starts from the current alpha, so a reversed call mid-fade continues from where the
            // fade is.
            ObjectAnimator anim = ObjectAnimator.ofFloat(searchBar, "alpha", searchBar.getAlpha(), animateIn ? 1 : 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // wideSearchContainer turns INVISIBLE after a fade-out, and after a fade-in
                    // when the bar sits in bottomRowSearchContainer. It keeps its space either way.
                    if (!animateIn ||
                            bottomRowSearchShown) {
                        wideSearchContainer.setVisibility(View.INVISIBLE);
                    }
                }
            });
            anim.start();
        }
    }

    /**
     * person must be non-null, since its color tints the button. The click listener captures it,
     * so each rebind replaces the listener.
     */
    private void updateMenuButton(IPEPerson person) {
        if (menuButton == null) {
            return;
        }
        String personName = null;
        PatientContext context = null;

        // Get the patient context if the person is a patient
        if (person instanceof IPEPatient) {
            context = ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient) person);
        }
        // A proxy name is used only when the context marks a proxy and has a patient. Non-patients
        // and missing contexts fall through to the self wording.
        if (context != null && context.isPatientProxy() && context.getPatient() != null) {
            personName = context.getPatient().getNickname(getContext(), true);
        }

        //Describe the menu button based on whose chart is shown
        if (!StringUtils.isNullOrEmpty(personName)) {
            menuButton.setContentDescription(getResources().getString(R.string.wp_homepage_accessibility_view_all_menu_options_proxy, personName));
        } else {
            // More than one person gives the self-with-proxies wording; a null list or a single
            // person gives the plain one.
            if (userContext.getPersonList() != null && userContext.getPersonList().size() > 1) {
                menuButton.setContentDescription(getResources().getString(R.string.wp_homepage_accessibility_view_all_menu_options_self_with_proxies));
            } else {
                menuButton.setContentDescription(getResources().getString(R.string.wp_homepage_accessibility_view_all_menu_options));
            }
        }

        // Add color tint to match the patient's color scheme
        menuButton.setToneColorOverride(person.getColor(getContext()));

        MenuLinkItem item = HomeMenuProvider.getMenuButtonItem(getContext());

        //Load the icon
        IImageDataSource profileIcon = item.getIcon(getContext());
        if (profileIcon != null) {
            menuButton.setImage(profileIcon, true, null);
        }
        menuButton.setOnClickListener((view)->onQuickLinkMenuClick(person, item, view));
    }

    /**
     * person must be non-null. context stays null for non-patients and is passed on as is. With no
     * HomePage API, the description is left unchanged.
     */
    private void updateSettingsButton(IPEPerson person) {
        PatientContext context = null;

        // Get the patient context if the person is a patient
        if (person instanceof IPEPatient) {
            context = ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient) person);
        }

        //Ask the home page component for the settings button description
        HomePageComponentAPI homepageAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.HomePage, HomePageComponentAPI.class);
        if(homepageAPI != null) {
            settingsButton.setContentDescription(homepageAPI.getSettingsDescription(context, getContext()));
        }

        //Tint the icon with the person's color
        settingsButton.setIconColorOverride(person.getColor(getContext()));
        settingsButton.setOnClickListener((view)->onSettingsClick(person, view));
    }

    /**
     * A null person, or any non-proxy context, greets the user by nickname; a proxy context greets
     * the patient. An empty name in either case gives the plain welcome.
     */
    private void updateWelcomeMessage(@Nullable IPEPerson person) {
        PatientContext context = null;

        // Get the patient context if the person is a patient
        if (person instanceof IPEPatient) {
            context = ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient) person);
        }

        if (context != null && context.isPatientProxy()) {
            String personName = null;
            if(context.getPatient() != null) {
                personName = context.getPatient().getNickname(getContext(), true);
            }
            if (StringUtils.isNullOrEmpty(personName)) {
                welcomeMessage.setText(R.string.wp_home_header_welcome);
            } else {
                welcomeMessage.setText(getResources().getString(R.string.wp_home_header_welcome_with_proxy, personName));
            }
        } else {
            String personName = null;
            if(userContext != null && userContext.getUser() != null) {
                personName = userContext.getUser().getNickname(getContext(), true);
            }

            if (StringUtils.isNullOrEmpty(personName)) {
                welcomeMessage.setText(R.string.wp_home_header_welcome);
            } else {
                welcomeMessage.setText(getResources().getString(R.string.wp_home_header_welcome_with_name, personName));
            }
        }
        // The label height can change with the text, so the gradient center is recomputed and the
        // listener is told.
        backgroundView.setGradientLocationCenter(getHeaderLabelBottom() + HeaderDimensions.getVerticalMargin(getContext()));
        if (headerListener != null) {
            headerListener.onHeaderLabelChanged();
        }
    }

    /**
     * Get the background collapsed height in pixels
     */
    private int getBackgroundCollapsedHeight() {
        return HeaderCollapseHelper.valueOrDefault(backgroundCollapsedHeightOverride,
                HeaderDimensions.getCollapsedHeight(getContext()));
    }

    /**
     * @return The height added to the top bar when the search bar is shown on the bottom row
     */
    private int getBottomRowSearchBarAddedHeight() {
        // E.g. a 16 px vertical margin plus a 48 px search bar height adds 64 px.
        return HeaderDimensions.getVerticalMargin(getContext()) + getContext().getResources().getDimensionPixelSize(R.dimen.wp_header_search_bar_height);
    }

    /**
     * Gets the width of the top row search bar based on the width available for the patient name and search icon
     * @return The calculated width, -1 if available width not wide enough for the top row search bar (won't show patient name)
     */
    private float getTopRowSearchBarWidth() {
        // -1 is the sentinel for "too narrow"; updateSearchBarPlacement casts the result to int
        // and compares it to -1.
        float topRowSearchBarWidth = -1;

        boolean isAnyWidthAvailable = false;

        int proxyNameRightPos;
        int generalMargin = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        // The limit is 4 general margins inside the logo's near edge: its left edge in LTR, its
        // right edge in RTL.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            proxyNameRightPos = poweredByEpicLogo.getRight() + (4 * generalMargin);
        } else {
            proxyNameRightPos = poweredByEpicLogo.getLeft() - (4 * generalMargin);
        }
        // Center of the wide container. The available width is twice the distance from this center
        // to the limit, so a bar centered here stays clear of it. E.g. center 200 and limit 340
        // give 2 × 140 = 280.
        float currProxyNameLeftPos = wideSearchContainer.getLeft() + (wideSearchContainer.getWidth() / 2);
        float availableWidth = Math.abs(proxyNameRightPos - currProxyNameLeftPos) * 2;

        float desiredWidth = getResources().getDimensionPixelSize(R.dimen.wp_header_min_search_bar_width);

        if (availableWidth < desiredWidth) {
            return topRowSearchBarWidth;
        }

        // Six step positions across the measured width; the first and last are dropped below.
        HeaderDimensions.Steps searchBarSteps = HeaderDimensions.getSteps(getContext(), getMeasuredWidth(), 6);
        float stepSize = searchBarSteps.getStepSize();
        float[] steps = searchBarSteps.getPositions();
        // Ignore the first and last steps
        steps = Arrays.copyOfRange(steps, 1, steps.length - 1);

        // For a step right of center, stepAmount + stepCenter equals step + stepSize, so the
        // candidate is twice the distance from center to the step's far end. If that exceeds the
        // available width, twice the distance to the step's middle is used. E.g. center 200, step
        // 260, step size 80: 2 × 140 = 280; with 250 available, 2 × 100 = 200.
        for (float step : steps) {
            boolean stepIsToRight = step > currProxyNameLeftPos;
            if (stepIsToRight) {
                float stepAmount = stepSize / 2;
                float stepCenter = step + stepAmount;
                float diffWithCurrStep = Math.abs(stepAmount + stepCenter - currProxyNameLeftPos) * 2;
                if (diffWithCurrStep > availableWidth) {
                    diffWithCurrStep = Math.abs(stepCenter - currProxyNameLeftPos) * 2;
                }
                // desiredWidth only grows, so the widest candidate above the minimum and below the
                // available width wins. With no candidate, the full available width is used.
                if (diffWithCurrStep > desiredWidth && diffWithCurrStep < availableWidth) {
                    isAnyWidthAvailable = true;
                    desiredWidth = diffWithCurrStep;
                }
            }
        }

        if (isAnyWidthAvailable) {
            topRowSearchBarWidth = desiredWidth;
        } else {
            topRowSearchBarWidth = availableWidth;
        }
        return topRowSearchBarWidth;
    }

    /**
     * Adds a person image view (to be used for animations) to the top layer. Allows animations
     * to be done that go over top of the menu
     *
     * @param person The person to get the image for
     */
    @NonNull
    private CollapsiblePersonImageView addPersonImageView(IPEPerson person) {
        // Starts transparent. It is added after the patient image's siblings with the same params,
        // so it draws over the image at the same spot. The caller must remove it.
        CollapsiblePersonImageView overlayImage = new CollapsiblePersonImageView(getContext());
        overlayImage.setPerson(person);
        overlayImage.setAlpha(0);

        ViewGroup.LayoutParams lp = patientImage.getLayoutParams();
        ViewGroup parent = (ViewGroup) patientImage.getParent();
        parent.addView(overlayImage, lp);

        return overlayImage;
    }

    /**
     * Package-level access for PersonSwapListener.
     */
    static CollapsiblePersonImageView createPersonImage(HeaderView view, IPEPerson person) {
        return view.addPersonImageView(person);
    }

    static CoreButton getMenuButton(HeaderView view) {
        return view.menuButton;
    }

    static HeaderViewListener getHeaderListener(HeaderView view) {
        return view.headerListener;
    }

    private void setPersonName(IPEPerson person) {
        // A null person list falls to the multi-person wording.
        if (userContext.getPersonList() != null && userContext.getPersonList().size() == 1) {
            //Only one person available
            proxySwitcher.setContentDescription(getResources().getString(R.string.wp_homepage_accessibility_viewing_chart_single, person.getNickname(getContext(), true)));
        } else {
            proxySwitcher.setContentDescription(getResources().getString(R.string.wp_homepage_accessibility_viewing_chart, person.getNickname(getContext(), true)));
        }
    }

    private void applyTopMargin(View view) {
        // Apply a top margin relative to the header top to the specified view
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        params.topMargin = HeaderDimensions.getTopMargin(getContext());
        // setLayoutParams requests a new layout.
        view.setLayoutParams(params);
    }

    /**
     * Resizes the header background based on the collapse percentage. In
     * addition, fades the gradient and the welcome message based on the collapse percentage.
     * @param percent The percentage to collapse the header by
     */
    public void applyCollapseProgress(float percent) {
        // Cancel any other on-going animations we may have
        if (currentAnimation != null) {
            // Cancelling a fade jumps it to its end: onAnimationCancel sets the end alpha, and
            // cancel also delivers onAnimationEnd, which sets the final visibility.
            currentAnimation.cancel();
        }

        // At 0 the background has the full headerHeight; at 1 it has the collapsed height.
        collapseProgress = percent;

        // How much the background shrinks when fully collapsed
        int shrinkageHeight = headerHeight - getBackgroundCollapsedHeight();

        // Update the view
        ViewGroup.LayoutParams params = backgroundView.getLayoutParams();
        // E.g. headerHeight 300, collapsed height 100, percent 0.5: 300 − (int)(200 × 0.5) = 200.
        params.height = headerHeight - (int) (shrinkageHeight * percent);
        backgroundView.setCollapseHeight(params.height);
        backgroundView.setLayoutParams(params);

        // Apply a top margin relative to the header top.
        applyTopMargin(proxySwitcher);

        // Fade out the gradient
        //The 1.333 is used to totally remove the gradient when we still have 25% of the height left to collapse
        backgroundView.setGradientAlpha(1 - percent * 1.33333333f);

        // Fade the welcome message while neither the proxy selection nor the search keyboard is showing
        if (!isProxySelectionShowing() && ((searchBarListener == null) || !searchBarListener.isKeyboardShowing())) {
            // Reaches 0 at percent 0.2; 0.1 gives 0.5. While the proxy window or keyboard is
            // showing, the alpha keeps its last value.
            welcomeMessageHolder.setAlpha(1 - (percent * 5));
        }
    }

    //region public methods

    @Override
    public void onPersonAction(Context context, IPEPerson person, String actionKey, String actionValue) {
        // The selection is closed before the listener acts, though that close may itself return
        // early. headerListener must be set.
        dismissProxySelection(null, true);
        headerListener.openDeepLink(context, person, actionKey, actionValue);
    }

    /**
     * Closes the proxy selection menu if it's open. If it's not open, does nothing.
     *
     * @return Whether proxy selection menu was open and then closed. True if it was open and not hidden, false if the proxy selection menu wasn't open.
     */
    public boolean closeProxySelectionIfOpen() {
        // The result reflects only that the window existed; the dismissal can still return early
        // in animateProxySelectionOut.
        if (proxySelectionWindow != null) {
            dismissProxySelection(null, true);
            return true;
        }
        return false;
    }

    /**
     * Opens the proxy selection menu if it's closed, and opening is allowed by the header listener.  If it's open, does nothing.
     *
     * @return Whether proxy selection menu was closed and is now open
     */
    public boolean showPersonSelection() {
        if (proxySelectionWindow == null) {
            //Check if the keyboard should hide
            boolean animateKeyboard = true;
            // The keyboard is hidden even if onHeaderPressed then refuses.
            if (searchBarListener != null && searchBarListener.isKeyboardShowing()) {
                searchBarListener.setKeyboardShowing(false);
                animateKeyboard = false;
            }

            //Only open the proxy selection if headerListener.onHeaderPressed allows it
            if (headerListener != null && headerListener.onHeaderPressed()) {
                showProxySelection(animateKeyboard);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDismissRequested() {
        dismissProxySelection(null, true);
    }

    /**
     * Hide the proxy selection window. Does nothing if proxy selection window is already hidden.
     * @param animated Whether the dismissal is animated; if false it happens without animation duration.
     */
    public void hideProxySelection(boolean animated) {
        if (proxySelectionWindow != null) {
            dismissProxySelection(null, animated);
        }
    }

    /**
     * @return true if proxy selection should be showing; false otherwise
     */
    public boolean isProxySelectionShowing() {
        // Stays true during the slide-out, until its end callback clears the window.
        return proxySelectionWindow != null;
    }

    @Override
    public void onMenuItemClicked(Context context, final IPEPerson person, final MenuLinkItem menuItem) {
        // The person check is skipped only for the item whose launch URI matches the unrestricted
        // item, ignoring case, so getLaunchUri must be non-null. The listener is told of the click
        // even if the close returned early.
        animateProxySelectionOut(null, menuItem.getLaunchUri().equalsIgnoreCase(HomeMenuProvider.getUnrestrictedItem(getContext()).getLaunchUri()), true);
        headerListener.onMenuItemClicked(context, person, menuItem);
    }

    public void bindPerson(IPEPerson person) {
        currentPerson = person;
        patientImage.setPerson(currentPerson);
        setPersonName(currentPerson);
        updateSettingsButton(currentPerson);
        updateWelcomeMessage(currentPerson);
        // With a search bar, the menu button was removed from the top bar, so the person goes to
        // the bar.
        if (searchBar != null) {
            searchBar.bind(currentPerson);
        } else {
            updateMenuButton(currentPerson);
        }
    }

    /**
     * Marks the menu button as active while the full menu is open.
     */
    public void setMenuActive(boolean active) {
        if (menuButton != null) {
            menuButton.setSelected(active);
        }
    }

    public void focusForAccessibility() {
        if(searchBar != null) {
            AccessibilityUtil.requestAccessibilityFocus(actionBarLogo);
        } else {
            AccessibilityUtil.requestAccessibilityFocus(menuButton);
        }
    }

    /**
     * Call setSearchBarListener before this, because the listener is handed to the search bar only
     * when it is created here.
     */
    public void bindUserContext(UserContext userContext, IPEPerson person) {
        this.userContext = userContext;
        currentPerson = person;

        //Hide the logo until the brand image has loaded
        actionBarLogo.setVisibility(View.INVISIBLE);
        if (userContext != null && userContext.getOrganization() != null) {
            IPEOrganization organization = userContext.getOrganization();
            actionBarLogo.setContentDescription(organization.getMyChartBrandName());
            IImageLoaderListener brandLogoListener = new IImageLoaderListener() {
                @Override
                public void onImageLoaded(@Nullable BitmapDrawable loadedBitmap, @NonNull IImageDataSource dataSource) {
                    actionBarLogo.setVisibility(View.VISIBLE);
                    actionBarLogo.setImageDrawable(loadedBitmap);
                }

                // On failure the logo stays INVISIBLE.
                @Override
                public void onImageLoadFailed(@NonNull IImageDataSource dataSource) {
                }
            };
            // isDarkHeader was set in initViews from the theme color.
            organization.getBrandLogo(getContext(), brandLogoListener, isDarkHeader);

            if (organization.isFeatureAvailable(SupportedFeature.MYCHART_SEARCH)) {
                //Replace the menu button with the search bar
                topBar.removeView(menuButton);
                // The bar takes the current searchBarListener; later setSearchBarListener calls do
                // not reach it.
                searchBar = new SearchBarView(getContext());
                searchBar.setSearchBarListener(searchBarListener);
                wideSearchContainer.addView(searchBar);
            } else {
                // Without search, searchBar stays null, so updateSearchBarPlacement and
                // animateSearchBarVisibility do nothing.
                topBar.removeView(bottomRowSearchContainer);
                topBar.removeView(wideSearchContainer);

                ConstraintSet validSearchChangeCS = new ConstraintSet();
                validSearchChangeCS.clone(topBar);
                validSearchChangeCS.clear(R.id.wp_actionbar_logo, ConstraintSet.START);
                validSearchChangeCS.connect(R.id.wp_actionbar_logo, ConstraintSet.START, R.id.wp_menu_spacer, ConstraintSet.END);
                validSearchChangeCS.applyTo(topBar);
            }
        }

        // With no person, only the welcome message is set, using the user's name.
        if (currentPerson != null) {
            bindPerson(person);
        } else {
            updateWelcomeMessage(null);
        }
    }

    public void setBottomRowVisible(boolean animateIn, int durationInMS) {
        int visibility = animateIn ? View.VISIBLE : View.INVISIBLE;
        float startAlpha = animateIn ? 0 : 1;
        float endAlpha = animateIn ? 1 : 0;

        // Captured once. The welcome message fades with the background only while not fully
        // collapsed, and the callbacks use the same value.
        boolean isHittingBottomFade = collapseProgress < 1;

        if (currentAnimation != null) {
            currentAnimation.cancel();
        }
        currentAnimation = new AnimatorSet();

        ArrayList<Animator> propertyAnimations = new ArrayList<>();

        ObjectAnimator backgroundFade = ObjectAnimator.ofFloat(backgroundView, "alpha", startAlpha, endAlpha);
        propertyAnimations.add(backgroundFade);

        if (isHittingBottomFade) {
            ObjectAnimator welcomeMessageFade = ObjectAnimator.ofFloat(welcomeMessageHolder, "alpha", startAlpha, endAlpha);
            propertyAnimations.add(welcomeMessageFade);
        }

        currentAnimation.playTogether(propertyAnimations);
        currentAnimation.setDuration(durationInMS);
        currentAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Forced visible at the start so a fade-in from 0 can be seen.
                backgroundView.setVisibility(View.VISIBLE);

                if (isHittingBottomFade) {
                    welcomeMessageHolder.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                backgroundView.setVisibility(visibility);

                if (isHittingBottomFade) {
                    welcomeMessageHolder.setVisibility(visibility);
                }
                currentAnimation = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // The views jump to the end alpha; onAnimationEnd then sets the final visibility.
                backgroundView.setAlpha(endAlpha);

                if (isHittingBottomFade) {
                    welcomeMessageHolder.setAlpha(endAlpha);
                }
            }
        });

        currentAnimation.start();
    }

    /**
     * Sets whether the header should be hidden or not
     * @param setHidden Set hidden
     * @param isAnimated Animate the changes, or change them immediately
     */
    public void setOverlayMode(boolean setHidden, boolean isAnimated) {
        // menuButton stays in this list even after bindUserContext removed it from the top bar.
        final View[] hiddenViews = new View[]{ menuButton, wideSearchContainer,
                poweredByEpicLogo, proxySwitcher, welcomeMessageHolder, backgroundView };

        if (!isAnimated) {
            for (final View view : hiddenViews) {
                view.setVisibility(setHidden ? View.INVISIBLE : View.VISIBLE);
            }
            // The bottom row is shown only when the header is visible and the bar lives there;
            // otherwise it is GONE so it adds no height.
            bottomRowSearchContainer.setVisibility(!setHidden && bottomRowSearchShown ? View.VISIBLE : View.GONE);

            if (headerListener != null) {
                headerListener.onTopBarHeightChanged(getTopBarHeight());
            }
        } else {
            // Blocks proxy dismissal and person selection for the 500 ms fade; cleared in
            // onAnimationEnd.
            overlayWindow.isAnimating = true;

            // These are alpha values: hiding fades 1 → 0, showing fades 0 → 1.
            float startAlpha = setHidden ? 1 : 0;
            float endAlpha = setHidden ? 0 : 1;

            ArrayList<Animator> propertyAnimations = new ArrayList<>();

            for (final View view : hiddenViews) {
                // All views are made visible first so the fade can be seen; the final visibility
                // is set when it ends.
                view.setVisibility(View.VISIBLE);
                view.setAlpha(startAlpha);
                propertyAnimations.add(ObjectAnimator.ofFloat(view, "alpha", startAlpha, endAlpha));
            }

            if (bottomRowSearchShown) {
                bottomRowSearchContainer.setVisibility(View.VISIBLE);
                bottomRowSearchContainer.setAlpha(startAlpha);
                propertyAnimations.add(ObjectAnimator.ofFloat(bottomRowSearchContainer, "alpha", startAlpha, endAlpha));
            }

            // Reported at the start and again at the end, once visibility is final.
            if (headerListener != null) {
                headerListener.onTopBarHeightChanged(getTopBarHeight());
            }

            AnimatorSet animation = new AnimatorSet();
            animation.playTogether(propertyAnimations);
            animation.setDuration(500);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    for (final View view : hiddenViews) {
                        view.setVisibility(setHidden ? View.INVISIBLE : View.VISIBLE);
                    }
                    bottomRowSearchContainer.setVisibility(!setHidden && bottomRowSearchShown ? View.VISIBLE : View.GONE);

                    if (headerListener != null) {
                        headerListener.onTopBarHeightChanged(getTopBarHeight());
                    }

                    overlayWindow.isAnimating = false;
                }
            });
            animation.start();
        }

        ConstraintSet validSearchChangeCS = new ConstraintSet();
        validSearchChangeCS.clone(topBar);
        validSearchChangeCS.clear(R.id.wp_actionbar_logo, ConstraintSet.START);
        validSearchChangeCS.clear(R.id.wp_actionbar_logo, ConstraintSet.END);

        if (setHidden) {
            validSearchChangeCS.connect(R.id.wp_actionbar_logo, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            validSearchChangeCS.connect(R.id.wp_actionbar_logo, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        } else if (searchBar != null) {
            //Align the logo to the start of the top bar
            validSearchChangeCS.connect(R.id.wp_actionbar_logo, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        } else {
            //Place the logo after the menu spacer
            validSearchChangeCS.connect(R.id.wp_actionbar_logo, ConstraintSet.START, R.id.wp_menu_spacer, ConstraintSet.END);
        }

        if (isAnimated) {
            // beginDelayedTransition animates only changes made after it, so it must precede the
            // ConstraintSet call below.
            TransitionSet validSearchChange = new AutoTransition().setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
            TransitionManager.beginDelayedTransition(topBar, validSearchChange);
        }
        validSearchChangeCS.applyTo(topBar);
    }

    /**
     * Sets the height of the header. Any modifications to the height,
     * such as based on the collapse percentage, are applied.
     *
     * @param height The new height
     * @param applySmooth Whether or not the height change is to be applied smoothly.
     */
    public void setHeaderHeight(int height, boolean applySmooth) {
        // Compared after resolving, so inputs that resolve to the current height change nothing.
        height = HeaderDimensions.resolveHeaderHeight(getContext(), height);
        if (headerHeight == height) {
            return; //No change in header height, so nothing to update!
        }

        headerHeight = height;
        // Only the background is updated here; applyCollapseProgress uses the new headerHeight on
        // its next call.
        backgroundView.setHeaderHeight(height, applySmooth);
    }


    /**
     * Returns the expanded height of the header.
     * @return The header's expanded height.
     */
    public int getExpandedHeight() {
        // E.g. a 300 px header plus a 120 px top bar gives 420.
        return headerHeight + getTopBarHeight();
    }

    /**
     *
     * @return This header label bottom (padding below the label), including margins
     */
    public int getHeaderLabelBottom() {
        // Measured directly so it works before layout, with width at most this view's measured
        // width and height unbounded. E.g. 48 px of text plus 2 × 16 px of margin returns 80.
        welcomeMessageHolder.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        return welcomeMessageHolder.getMeasuredHeight() + getResources().getDimensionPixelSize(R.dimen.wp_general_margin) * 2;
    }

    /**
     * Get the patient image
     * @return The patient image
     */
    public View getPatientImage() {
        return patientImage;
    }

    /**
     *
     * @return This header top bar height, including the bottom row search bar while the proxy selection is showing
     */
    public int getTopBarHeight() {
        // The top margin is applied first so it counts in the measurement. measure(0, 0) passes
        // UNSPECIFIED for both sides, giving the natural size.
        applyTopMargin(proxySwitcher);
        topBar.measure(0, 0);
        int topBarHeight = topBar.getMeasuredHeight();

        // The bottom row is GONE while the window shows, so its height is added back.
        if (isProxySelectionShowing() && bottomRowSearchShown) {
            topBarHeight += getBottomRowSearchBarAddedHeight();
        }
        return topBarHeight;
    }

    @Override
    public void onPersonSelected(IPEPerson newPerson) {
        // Ignored while setOverlayMode animates.
        if (overlayWindow.isAnimating) {
            return;
        }
        // Unlike the closing check, a missing list lets the person through.
        if (userContext != null && userContext.getPersonList() != null) {
            boolean personStillExists = false;
            String patientIdentifier = newPerson.getIdentifier();
            for (IPEPerson searchPatient : userContext.getPersonList()) {
                if (searchPatient.getIdentifier().equals(patientIdentifier)) {
                    personStillExists = true;
                    break;
                }
            }
            if (!personStillExists) {
                Toast.makeText(getContext(), getContext().getString(R.string.wp_home_remote_proxies_lost_access_toast, newPerson.getNickname()), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (newPerson.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
            ToastUtil.makeText(getContext(), getResources().getString(R.string.wp_home_remote_proxies_connection_error, newPerson.getNickname()), Toast.LENGTH_SHORT).show();
            return;
        }
        // Computed before currentPerson is replaced. The dismissal below re-checks currentPerson,
        // which is now the new person that just passed the same checks.
        boolean patientChanged = !newPerson.equals(currentPerson);
        currentPerson = newPerson;
        setPersonName(newPerson);
        // headerListener must be set.
        headerListener.onPersonSelected(newPerson);

        updateWelcomeMessage(newPerson);

        // PersonSwapListener starts the overlay swap only after the window has slid out.
        dismissProxySelection(new PersonSwapListener(this, currentPerson, patientChanged), true);
    }

    public void setBackgroundCollapseHeightOverride(int backgroundCollapsedHeightOverride) {
        this.backgroundCollapsedHeightOverride = backgroundCollapsedHeightOverride;
        // Re-applied at once so the new collapsed height takes effect.
        applyCollapseProgress(collapseProgress);
    }

    /**
     * Set the collapse percentage and apply the collapse to the header.
     *
     * @param percent The percentage to collapse the header
     */
    @Keep
    public void setCollapse(float percent) {
        // @Keep keeps this setter when code is shrunk.
        applyCollapseProgress(percent);
    }

    /**
     * Set the listener to be invoked when the header is interacted with
     *
     * @param listener The listener to set
     */
    public void setHeaderListener(HeaderViewListener listener) {
        headerListener = listener;
    }

    /**
     * Store the menu model used by the proxy selection window
     *
     * @param menuModel The menu model
     */
    public void setMenu(MenusLiveModel menuModel) {
        this.menuModel = menuModel;
    }

    public void setQuickLinksListener(QuickLinkListener quickLinksListener) {
        this.quickLinksListener = quickLinksListener;
    }

    public void setSearchBarListener(SearchBarListener searchBarListener) {
        this.searchBarListener = searchBarListener;
    }

    //endregion

    private static int pickReadableTextColor(Context context, int backgroundColor, float lowAlpha, float highAlpha) {
        // Returns white at lowAlpha when whiteContrast exceeds 3.3, otherwise black at highAlpha.
        // Alpha is Math.round(alpha × 255), e.g. 0.10f gives 26.
        int whiteColor = context.getResources().getColor(R.color.wp_White, null);
        int blackColor = context.getResources().getColor(R.color.wp_Black, null);

        double whiteContrast = ColorUtils.calculateContrast(backgroundColor, whiteColor);

        int resultColor;
        //White is used when it contrasts well enough with the background
        if (whiteContrast > 3.3) {
            //White with the low alpha
            resultColor = ColorUtils.setAlphaComponent(whiteColor, Math.round(lowAlpha * 255));
        } else {
            //Black with the high alpha
            resultColor = ColorUtils.setAlphaComponent(blackColor, Math.round(highAlpha * 255));
        }
        return resultColor;
    }
}

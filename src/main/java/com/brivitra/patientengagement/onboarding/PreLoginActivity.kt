/*
 * Runs the pre-login onboarding as a swipeable sequence of pages and picks which steps to show
 * from stored progress flags and the authentication state. onCreate reads any pending org-select
 * extras and incoming link, then composes a pager over the step list. The pager composable saves
 * its state, context and coroutine scope in fields that later callbacks need. The EULA result,
 * both permission results and the org-selection button each lead into advanceOrFinish, which
 * scrolls to the next page or hands off to finishOnboarding. finishOnboarding does its work at
 * most once: it closes the activity and then replays a pending org-select deep link.
 */
package com.brivitra.patientengagement.onboarding

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.utilities.UiUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.util.OnboardingStateUtil
import com.brivitra.patientengagement.onboarding.views.OnboardingEulaContentsView
import com.brivitra.patientengagement.onboarding.views.OnboardingView
import com.brivitra.patientengagement.onboarding.views.WelcomeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hosts the pre-login onboarding steps in a horizontal pager.
 */
@SuppressLint("CustomSplashScreen")
internal class PreLoginActivity : AppCompatActivity() {
    /**
     * Resolved once, when the activity is constructed, and it may be null. Every use goes through
     * a safe call, so a missing component makes each step count as not yet viewed.
     */
    private val myChartRefApi = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
    /**
     * Launchers are registered as field initializers because registerForActivityResult must run
     * before the activity reaches STARTED. Registering them later from a click handler would
     * throw.
     */
    private val notificationPermissionLauncher = registerForActivityResult(RequestMultiplePermissions()) {
        onNotificationPermissionResult(it)
    }
    private val locationPermissionLauncher = registerForActivityResult(RequestMultiplePermissions()) {
        onLocationPermissionResult(it)
    }
    /** The EULA opened from the welcome page; accepting it moves on. */
    private val eulaLauncher = registerForActivityResult(StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) advanceOrFinish()
    }
    /**
     * Set by finishOnboarding so that a second call on the same instance does nothing. This
     * matters because several callbacks can each reach finishOnboarding.
     */
    private var finishedOnboarding = false
    /**
     * Assigned inside setContent from rememberSaveable, so it is uninitialized until the first
     * composition. It keeps the same order after recreation even if the stored flags have changed
     * since.
     */
    private lateinit var steps: ArrayList<IOnboardingComponentAPI.PreLoginOnboardingStep>
    /**
     * The steps that get a progress dot, which is every step except WELCOME.
     */
    private lateinit var progressDots: List<IOnboardingComponentAPI.PreLoginOnboardingStep>
    /**
     * pagerContext, pagerState and coroutineScope are only set in showPager. Calling
     * advanceOrFinish or finishOnboarding before the first composition would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var pagerContext: Context
    private lateinit var pagerState: PagerState
    private lateinit var coroutineScope: CoroutineScope
    /**
     * Both values are read once in onCreate from the launching intent. They are consumed only by
     * finishOnboarding and advanceOrFinish.
     */
    private var hasPendingOrgSelect = false
    private var pendingOrgId: String? = null

    @OptIn(ExperimentalFoundationApi::class, ExperimentalMaterialApi::class)
    @SuppressLint("AutoboxingStateCreation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiUtils.configureSystemColors(this, PEThemeProvider.getTheme())
        // Without this extra, pendingOrgId stays null and the org-select handoff in
        // finishOnboarding is skipped.
        hasPendingOrgSelect = intent.getBooleanExtra("PendingOrgSelectDeeplink", false)
        if (hasPendingOrgSelect) {
            pendingOrgId = intent.getStringExtra("IAuthenticationComponentAPI#EXTRA_ORG_SELECT_ORG_ID")
        }
        // A link of the app's launch scheme opens now, or once the user has logged in.
        intent.data?.takeIf { it.scheme == myChartRefApi?.getLaunchScheme(this) }?.let {
            // The whole URI is passed as a string to the deep link component, and this happens
            // before any onboarding UI is composed.
            ComponentAPIProvider.getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)?.handleDeepLink(this, it.toString())
        }

        setContent {
            // An ArrayList of enum values is Serializable, so rememberSaveable can store it in the
            // saved-instance Bundle. The list therefore survives rotation and process recreation
            // without being rebuilt.
            steps = rememberSaveable {
                buildOnboardingSteps()
            }
            progressDots = steps.filter { it != IOnboardingComponentAPI.PreLoginOnboardingStep.WELCOME }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                content = {
                    showPager()
                }
            )
        }
    }

    /**
     * Builds the step list in a fixed order: WELCOME, NOTIFICATIONS, LOCATION, ORG_SELECTION. Each
     * step is added unless its check returns exactly true, so a null myChartRefApi includes the
     * first three. For example, if onboarding is complete, notifications have been viewed and
     * location has not, and the user is not fully authenticated, the result is [LOCATION,
     * ORG_SELECTION].
     */
    private fun buildOnboardingSteps(): ArrayList<IOnboardingComponentAPI.PreLoginOnboardingStep> {
        val applicationAPI = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        val steps = ArrayList<IOnboardingComponentAPI.PreLoginOnboardingStep>()
        if (myChartRefApi?.isOnboardingComplete(this) != true) {
            steps.add(IOnboardingComponentAPI.PreLoginOnboardingStep.WELCOME)
        }
        if (myChartRefApi?.hasUserViewedNotificationsOnboarding() != true) {
            steps.add(IOnboardingComponentAPI.PreLoginOnboardingStep.NOTIFICATIONS)
        }
        if (myChartRefApi?.hasUserViewedLocationOnboarding() != true) {
            steps.add(IOnboardingComponentAPI.PreLoginOnboardingStep.LOCATION)
        }
        // A null applicationAPI leaves ORG_SELECTION out. With a pending org-select deep link it
        // stays last, and advanceOrFinish finishes before it, since that org is selected then.
        if (applicationAPI != null && !applicationAPI.isUserFullyAuthenticated) {
            steps.add(IOnboardingComponentAPI.PreLoginOnboardingStep.ORG_SELECTION)
        }
        return steps
    }

    @OptIn(ExperimentalFoundationApi::class)
    @SuppressLint("CoroutineCreationDuringComposition")
    @Composable
    fun showPager() {
        // rememberPagerState returns the same state on each recomposition, so reassigning the
        // field keeps pointing at one state. The page count lambda reads steps.size.
        pagerState = rememberPagerState { steps.size }
        pagerContext = LocalContext.current
        coroutineScope = rememberCoroutineScope()

        // Queried on every composition. A page is treated as current for accessibility only when
        // both the service and touch exploration are enabled.
        val localAccessibilityManager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val accessibilityEnabled = localAccessibilityManager.isEnabled && localAccessibilityManager.isTouchExplorationEnabled

        HorizontalPager(
            state = pagerState,
        ) { pageAt ->
            showPage(
                steps[pageAt],
                pagerState.currentPage == pageAt && accessibilityEnabled
            )
        }
    }

    @OptIn(ExperimentalFoundationApi::class, ExperimentalMaterialApi::class)
    @Composable
    fun showPage(step: IOnboardingComponentAPI.PreLoginOnboardingStep?, isCurrent: Boolean = false) {
        if (step == null) {
            // No step for this page, so leave it blank
            Spacer(modifier = Modifier.fillMaxWidth())
        } else {
            when (step) {
                IOnboardingComponentAPI.PreLoginOnboardingStep.WELCOME -> {
                    WelcomeView(
                        onGetStarted = {
                            acknowledgeWelcome()
                        }
                    )
                }

                IOnboardingComponentAPI.PreLoginOnboardingStep.NOTIFICATIONS -> {
                    showNotificationsView(isCurrent)
                }

                IOnboardingComponentAPI.PreLoginOnboardingStep.LOCATION -> {
                    showLocationView(isCurrent)
                }

                IOnboardingComponentAPI.PreLoginOnboardingStep.ORG_SELECTION -> {
                    showOrgSelectionView(isCurrent)
                }

                else -> {
                    Spacer(modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }

    @OptIn(ExperimentalFoundationApi::class)
    private fun advanceOrFinish() {
        val deepLinkComponentAPI = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)
        if (pagerState.currentPage + 1 < pagerState.pageCount) {
            if (pagerState.currentPage + 2 >= pagerState.pageCount) {
                if (hasPendingOrgSelect) {
                    finishOnboarding()
                    return
                } else if (!deepLinkComponentAPI?.pendingDeepLinkUrl.isNullOrBlank()) {
                    finishOnboarding()
                    return
                }
            }
            // The scroll runs in the composition's scope, and currentPage is read when the
            // coroutine runs. It is not captured at the call site.
            coroutineScope.launch {
                pagerState.animateScrollToPage(pagerState.currentPage + 1)
            }
            // Closes any permission-request bracket opened by beginPermissionRequest. The WELCOME
            // and org-selection paths reach this line without having opened one.
            OnboardingStateUtil.endPermissionRequest(this@PreLoginActivity)
        } else {
            finishOnboarding()
        }
    }

    private fun finishOnboarding() {
        val applicationAPI = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        // When the Application component is null, nothing happens and the flag stays false, so a
        // later call can still finish.
        if (!finishedOnboarding && applicationAPI != null) {
            finishedOnboarding = true
            if (applicationAPI.isUserFullyAuthenticated) {
                // Already logged in: announce that onboarding is complete
                BroadcastManager.sendBroadcast(
                    this@PreLoginActivity,
                    "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_ONBOARDING_COMPLETE_LAUNCH_PRE_LOGIN_EXTENSIBILITY"
                )
            }
            (pagerContext as? Activity)?.finish()

            // The org-select deep link runs after finish() has been requested, using this activity
            // as the context. pendingOrgId may still be null here.
            if (hasPendingOrgSelect) {
                ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)
                    ?.executeOrgSelectDeeplink(this, pendingOrgId)
            }
        }
    }

    /**
     * Opens the permission-request bracket in OnboardingStateUtil before the system dialog
     * appears. The matching end call is made in onLocationPermissionResult.
     */
    private fun requestLocationPermission(context: Context) {
        OnboardingStateUtil.beginPermissionRequest(context)
        PermissionUtil.requestPermissions(this, PermissionGroup.LOCATION, locationPermissionLauncher)
    }

    /**
     * The grant map is ignored. The prompt is marked as shown and onboarding advances whether the
     * permission was granted or denied.
     */
    private fun onLocationPermissionResult(permissions: Map<String, Boolean>) {
        OnboardingStateUtil.endPermissionRequest(this)
        myChartRefApi?.markLocationPromptShown()
        advanceOrFinish()
    }

    private fun requestNotificationPermission(context: Context) {
        OnboardingStateUtil.beginPermissionRequest(context)
        PermissionUtil.requestPermissions(this, PermissionGroup.NOTIFICATION, notificationPermissionLauncher)
    }

    /**
     * Mirrors the location handler: it ends the bracket, records the prompt as shown regardless of
     * the result, and advances.
     */
    private fun onNotificationPermissionResult(permissions: Map<String, Boolean>) {
        OnboardingStateUtil.endPermissionRequest(this)
        myChartRefApi?.markNotificationPromptShown()
        advanceOrFinish()
    }

    /** The EULA is accepted (OnboardingEulaContentsView records it) before onboarding goes on. */
    private fun acknowledgeWelcome() {
        // If the EULA was already accepted, the EULA screen is skipped and onboarding advances
        // straight away.
        if (myChartRefApi?.hasAcceptedEula(this) == true) {
            advanceOrFinish()
        } else {
            eulaLauncher.launch(Intent(this, OnboardingEulaContentsView::class.java))
        }
    }

    @Composable
    fun showLocationView(isCurrent: Boolean = false) {
        val context = LocalContext.current
        // The app name fills a format argument in the body text. If the Application component is
        // null, the value passed is null.
        val applicationAPI = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        OnboardingView(
            details = IOnboardingComponentAPI.OnboardingDetails(
                onboardingStep = IOnboardingComponentAPI.PreLoginOnboardingStep.LOCATION,
                headerTitle = context.getString(R.string.wp_onboarding_location),
                headerImage = R.drawable.globe_with_pin,
                bodyCaption = context.getString(R.string.wp_onboarding_location_title),
                bodyContent = context.getString(R.string.wp_onboarding_location_content, applicationAPI?.getAppName(context)),
                positiveButtonText = context.getString(R.string.wp_core_generic_continue),
                positiveButtonAction = {
                    requestLocationPermission(context)
                },
                isDynamicToolbarTitle = true,
                isScrollable = true,
                preLoginStepDots = progressDots
            ),
            isCurrent
        )
    }

    @Composable
    fun showNotificationsView(isCurrent: Boolean = false) {
        val context = LocalContext.current
        OnboardingView(
            details = IOnboardingComponentAPI.OnboardingDetails(
                onboardingStep = IOnboardingComponentAPI.PreLoginOnboardingStep.NOTIFICATIONS,
                headerTitle = context.getString(R.string.wp_onboarding_notifications),
                headerImage = R.drawable.phone_with_bell,
                bodyCaption = context.getString(R.string.wp_onboarding_notifications_title),
                bodyContent = context.getString(R.string.wp_onboarding_notifications_content),
                positiveButtonText = context.getString(R.string.wp_core_generic_continue),
                positiveButtonAction = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestNotificationPermission(context)
                    }
                },
                isDynamicToolbarTitle = true,
                isScrollable = true,
                preLoginStepDots = progressDots
            ),
            isCurrent
        )
    }

    @Composable
    fun showOrgSelectionView(isCurrent: Boolean = false) {
        val context = LocalContext.current
        // These strings come from the activity's getString rather than from the composition
        // context used by the other two views.
        OnboardingView(
            details = IOnboardingComponentAPI.OnboardingDetails(
                onboardingStep = IOnboardingComponentAPI.PreLoginOnboardingStep.ORG_SELECTION,
                headerTitle = getString(R.string.wp_onboarding_org_select_title),
                headerImage = R.drawable.wp_globe_hospitalbuilding,
                bodyCaption = getString(R.string.wp_onboarding_org_select_body_caption),
                bodyContent = "${getString(R.string.wp_onboarding_org_select_body_line_1)}\n\n${getString(R.string.wp_onboarding_org_select_body_line_2)}",
                positiveButtonText = getString(R.string.wp_onboarding_org_select_positive_button_text),
                positiveButtonContentDescription = getString(R.string.wp_org_selection_scan_qr_code),
                isDynamicToolbarTitle = true,
                isScrollable = true,
                positiveButtonPriority = ButtonPriority.SECONDARY,
                preLoginStepDots = progressDots,
                positiveButtonAction = {
                    advanceOrFinish()

                    ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)?.also {
                        startActivity(it.getOrgSelectionIntent(context))
                    }
                },
                qrCodeImageCallback = {
                    ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)?.showScanQrCodeDialog(context)
                }
            ),
            isCurrent
        )
    }

}

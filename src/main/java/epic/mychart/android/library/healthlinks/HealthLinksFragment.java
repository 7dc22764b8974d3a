/*
 * Shows and manages the link between the signed-in patient and one external health data source,
 * Health Connect or Google Fit, chosen in onCreate and possibly switched later by
 * setPlatformAndBroadcast. Account info loads asynchronously through two listeners that meet in
 * loadDataIfReady, which leads to refreshConnectionState. That method builds the data-type rows
 * and the sign-in client, then dispatches on sourceWorkflow into the link flow. Sign-in,
 * permission and activity results all converge on applySourceState, which draws the connected or
 * disconnected state, fetches or drops the server link id and writes resultIntent. The
 * selectedRowIds and disabledRowIds sets, together with linkedId and the tokens, feed
 * buildSyncJobBundle for the background job and syncNow for an immediate sync.
 */
package epic.mychart.android.library.healthlinks;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.Record;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.ui.buttons.CoreButtonSet;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastUtilKt;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CustomObject;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.fragments.BaseFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.healthlinks.HealthLinksActivity.SourceWorkflow;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.HealthLinkUtils;
import epic.mychart.android.library.utilities.PreferenceReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.reflect.KClass;

/**
 * The fragment that prompts a user to link a health data source (Health Connect or Google Fit) and shows the data type rows.
 */
public class HealthLinksFragment extends BaseFragment {
    //region Fields

    // State
    private HealthConnectClient healthConnectClient;

    /**
     * Built by buildGoogleSignInClient during refreshConnectionState from the scopes of allRowIds.
     * The Google Fit sign-out and sign-in paths call it, so they must run after that refresh.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Mirrors the button state rather than the stored link. updateConnectionButtons writes it, and
     * onCreateOptionsMenu and updateHelpText read it, so it can be true while a workflow is still
     * linking.
     */
    private boolean isConnected = false;
    /**
     * Set while syncNow runs so a second sync is refused; cleared in onSyncFailed or performSync.
     * The accessibility delegate also reads it to pick the container description.
     */
    private boolean isSyncing = false;
    /**
     * Set true once a new link id is fetched and cleared when a sync finishes or fails;
     * isReloadFinishing reports it.
     */
    private boolean finishAfterSync = false;
    // Source Switch State
    private boolean pendingSourceSwitch = false;
    // User Info
    private String linkedId;
    /**
     * Google account display name, shown as the source text when connected; resetSyncState empties
     * it.
     */
    private String accountDisplayName = "";
    // Activity Results
    private final Intent resultIntent = new Intent();
    /**
     * Kept next to the launcher because HealthConnectSupport.launchPermissionRequest takes both.
     */
    private ActivityResultCallback<Set<String>> permissionCallback;
    /**
     * Registered in onCreate. HealthConnectSupport.launchPermissionRequest uses it to ask for read
     * permissions, and the granted set comes back to onPermissionsResult.
     */
    private ActivityResultLauncher<Set<String>> permissionLauncher;
    // Client Info
    private String refreshToken = "";
    /**
     * Client id and secret come from HealthLinksSync in onCreate. clientId is also passed to
     * requestServerAuthCode, so a Google sign-in returns an auth code for that client.
     */
    private String clientId = "";
    private String clientSecret = "";
    private String orgId = "";
    private String wprId = "";
    // Sync Info
    private String serverToken = "";
    /**
     * Token and timestamp from a successful authorize call. applySourceState saves them with the
     * link id only when serverToken is not blank.
     */
    private long syncTimestamp = 0;
    // Rows
    private final Map<Integer, TextView> rowSubtitles = new HashMap<>();
    private final Map<Integer, SwitchCompat> rowSwitches = new HashMap<>();
    /**
     * Every row id the account info offers, filled by loadRowSelections. The permission request
     * and scope building both iterate over it.
     */
    private final Set<Integer> allRowIds = new HashSet<>();

    /**
     * Rows to sync. Every select and deselect path moves an id between this set and
     * disabledRowIds, so the two stay disjoint.
     */
    private final Set<Integer> selectedRowIds = new HashSet<>();

    /**
     * Rows turned off by the user or lacking a scope or permission; they go to the job as the
     * disabled list.
     */
    private final Set<Integer> disabledRowIds = new HashSet<>();
    /**
     * Google scopes remembered from an earlier sign-in. onGoogleAccountAvailable compares them
     * with the new account's scopes to re-enable rows whose scope was granted again.
     */
    private final Set<Scope> grantedScopes = new HashSet<>();

    // Flags
    private boolean wifiOnly;
    // Models
    private HealthConnectSettings healthConnectSettings;
    // Source
    private FlowsheetReadingExternalSource externalSource;
    /**
     * Why the screen was opened, read from the arguments in onCreate. refreshConnectionState
     * dispatches on it, and one-shot workflows are reset to OTHER once handled.
     */
    private SourceWorkflow sourceWorkflow = SourceWorkflow.OTHER;
    //endregion

    //region Methods
    //region Static Creation

    /**
     * Creates an instance of the HealthLinksFragment
     * @param workflow The {@link SourceWorkflow} for the source flow
     * @return Returns instance of fragment
     */
    public static HealthLinksFragment newInstance(@NonNull SourceWorkflow workflow) {
        // The workflow travels as a string in the arguments bundle so it is available again if the
        // fragment is recreated; onCreate reads it back with SourceWorkflow.getEnum.
        HealthLinksFragment fragment = new HealthLinksFragment();
        Bundle args = new Bundle();
        args.putString("extras_health_links_source_workflow", workflow.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which is where the sync-now item is added.
        setHasOptionsMenu(true);
        permissionCallback = this::onPermissionsResult;
        // Registration happens in onCreate, before the fragment starts, as the AndroidX result API
        // requires. The callback field keeps this same method reference so it can also be handed
        // to HealthConnectSupport.
        permissionLauncher = registerForActivityResult(PermissionController.createRequestPermissionResultContract(), permissionCallback);

        Bundle args = getArguments();
        // Without arguments the workflow stays OTHER.
        if (args != null) {
            sourceWorkflow = SourceWorkflow.getEnum(args.getString("extras_health_links_source_workflow"));
        }
        Context context = getContext();
        // Without a context none of the settings or loads below run, and the fields keep their
        // defaults.
        if (context == null) {
            return;
        }
        clientId = HealthLinksSync.getClientId(context);
        clientSecret = HealthLinksSync.getClientSecret(context);
        orgId = CustomStrings.getOrgId();
        MyChartPerson user = WPUser.getCurrentPerson();
        // wprId stays empty when no person is signed in. It is later joined to orgId as the stored
        // linked-user value.
        if (user != null) {
            wprId = user.accountId;
        }

        healthConnectSettings = new HealthConnectSettings(context);
        wifiOnly = healthConnectSettings.isWifiOnly();
        // The linked state and wifi flag come from stored settings, so the screen starts from what
        // was saved earlier.
        isConnected = healthConnectSettings.isLinked();

        // Picks the active source from stored settings. Cached account info for that source lets
        // loadInitialData skip its network load.
        externalSource = HealthConnectSupport.resolveSource(context, healthConnectSettings);
        ExternalAccountInfo info = ExternalAccountInfo.forSource(externalSource);
        // hasExternalAccount decides whether onCreateView shows the loading view and whether
        // onViewCreated refreshes straight away.
        hasExternalAccount = info != null;

        // Starts the asynchronous account loads unless the account info is already cached.
        loadInitialData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_health_links, container, false);
        loadingContainer = root.findViewById(R.id.wp_health_links_loading_view);
        loadingMessage = loadingContainer.findViewById(R.id.wp_loading_message);
        loadingProgress = loadingContainer.findViewById(R.id.Loading_Progress);
        contentRoot = root.findViewById(R.id.wp_health_links_root);
        // The loading view stays up until loadDataIfReady reaches refreshConnectionState or a load
        // error replaces it.
        if (!hasExternalAccount) {
            showLoading();
        }
        googleFitContainer = root.findViewById(R.id.wp_google_fit_connection_container);
        helpTextView = root.findViewById(R.id.wp_health_links_help_text_view);
        linkHealthConnectButton = root.findViewById(R.id.wp_link_health_connect_button);
        connectedButtonSet = root.findViewById(R.id.wp_health_links_connected_button_set);
        launchHealthConnectButton = root.findViewById(R.id.wp_launch_health_connect_button);
        disconnectButton = root.findViewById(R.id.wp_health_links_disconnect_button);
        deviceImage = root.findViewById(R.id.wp_health_links_device);
        connectingImage = root.findViewById(R.id.wp_google_mychart_connecting);
        syncSourceText = root.findViewById(R.id.wp_health_data_sync_source);
        // The Google Fit container and the Health Connect link button both lead to
        // maybeConfirmExistingConnection.
        googleFitContainer.setOnClickListener(this::onGoogleFitClick);
        linkHealthConnectButton.setOnClickListener(this::onLinkHealthConnectClick);
        launchHealthConnectButton.setOnClickListener(this::onLaunchHealthConnectClick);
        disconnectButton.setOnClickListener(this::onDisconnectClick);
        // In right-to-left layouts the connecting arrow is flipped on both axes.
        if (LocaleUtil.isRightToLeft(getContext())) {
            connectingImage.setScaleX(-1);
            connectingImage.setScaleY(-1);
        }
        TextView patientNickname = root.findViewById(R.id.wp_patient_nickname);
        // Falls back to a new WPUser when no person is signed in, so getNickname always has an
        // object to be called on.
        MyChartPerson person = Optional.ofNullable(WPUser.getCurrentPerson()).orElse(new WPUser());
        patientNickname.setText(person.getNickname());

        dataSwitchRoot = root.findViewById(R.id.wp_data_switch_root);
        View dataSwitchContainer = root.findViewById(R.id.wp_data_switch_container);
        dataSwitch = root.findViewById(R.id.wp_data_switch);
        // The switch shows the stored wifi-only flag. Clicks go to the container, which toggles
        // the switch in onDataSwitchClick.
        dataSwitch.setChecked(wifiOnly);

        dataSwitchContainer.setOnClickListener(this::onDataSwitchClick);

        onboardingBanner = root.findViewById(R.id.wp_health_connect_onboarding_banner);
        CoreButton launchOnboarding = root.findViewById(R.id.wp_health_links_launch_onboarding_button);
        launchOnboarding.setOnClickListener(this::onOnboardingClick);
        TextView title = root.findViewById(R.id.wp_health_connect_onboarding_banner_title);
        title.setText(getString(R.string.wp_health_connect_onboarding_banner_title, MyChartManager.getApplicationName(getContext())));

        availableRowsRoot = root.findViewById(R.id.wp_health_links_available_rows_root);
        availableRowsHeader = root.findViewById(R.id.wp_health_links_available_rows_header);
        availableRows = root.findViewById(R.id.wp_health_links_available_rows);
        checkPermissionsHelp = root.findViewById(R.id.wp_health_links_check_permissions_help_text);
        checkPermissionsHelp.setText(getString(R.string.wp_health_links_check_permissions_help_text, MyChartManager.getApplicationName(getContext()), getString(R.string.wp_health_connect_name)));

        lastSyncText = root.findViewById(R.id.wp_health_links_last_sync);
        linkedDevicesRoot = root.findViewById(R.id.wp_health_links_linked_devices_root);
        linkedDevicesHeader = root.findViewById(R.id.wp_health_links_linked_devices_header);
        IPETheme pETheme = ContextProvider.getCurrentTheme();
        // Branded colors are applied only when a theme is available; otherwise the layout's own
        // colors remain.
        if (pETheme != null) {
            root.setBackgroundColor(pETheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

            availableRowsHeader.setTextColor(pETheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            linkedDevicesHeader.setTextColor(pETheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            onboardingBanner.setBackgroundColor(pETheme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));

        }
        // Accessibility: Description of this container will change depending on the state of running sync now.
        View linkContainer = root.findViewById(R.id.wp_health_links_link_container);
        linkContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The delegate builds the description each time accessibility asks for node info, so it
        // follows isSyncing without being updated anywhere else.
        ViewCompat.setAccessibilityDelegate(linkContainer, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                Context context = getContext();
                // Returns before getString, which throws on a fragment with no attached context.
                if (context == null) {
                    return;
                }
                if (isSyncing) {
                    String label = getString(R.string.wp_health_links_acc_healthapp_is_syncing, MyChartManager.getApplicationName(context), getSourceName());
                    info.setContentDescription(label);
                } else {
                    @SuppressLint("StringFormatInvalid") String label = getString(R.string.wp_health_links_acc_healthapp_sync, MyChartManager.getApplicationName(context), getSourceName());
                    info.setContentDescription(label);
                }
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (!hasExternalAccount) {
            // Wait until load to update this state.
            return;
        }
        // With account info already cached, the screen can be drawn right away.
        refreshConnectionState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // 1979 is the request code startLinkFlow uses for the Google sign-in intent; the returned
        // intent is read as a sign-in task.
        if (requestCode == 1979) {
            handleSignInResult(activity, GoogleSignIn.getSignedInAccountFromIntent(data));
        } else if (requestCode == 2023) {
            // 2023 comes back from the Play Store intent. The buttons reset, and the permission
            // request starts only if the SDK is now available.
            updateConnectionButtons(activity, false);
            if (HealthConnectClient.getSdkStatus(activity) == HealthConnectClient.SDK_AVAILABLE) {
                healthConnectClient = HealthConnectSettings.getClient(activity);
                requestHealthConnectPermissions();
            }
        } else if (requestCode == 2024) {
            requestHealthConnectPermissions();
        } else if (requestCode == 9791) {
            if (resultCode == Activity.RESULT_OK) {
                sourceWorkflow = SourceWorkflow.HEALTH_CONNECT_ONBOARDING;
                refreshConnectionState();
            } else {
                checkTrackMyHealthLink(activity);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // The menu can be built more than once. The findItem check keeps the sync item from being
        // added twice, and the item appears only while isConnected is true.
        if (isConnected && menu.findItem(R.id.wp_health_links_sync_now) == null) {
            inflater.inflate(R.menu.wp_health_links_sync, menu);
        }
        IPETheme pETheme = ContextProvider.getCurrentTheme();
        UiUtil.colorMenuItems(getContext(), menu, pETheme);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The menu's sync keeps the screen open afterwards, so closeAfterSync is false.
        if (item.getItemId() == R.id.wp_health_links_sync_now) {
            syncNow(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Source Flow

    private void startSourceFlow(Activity activity, FlowsheetReadingExternalSource source) {
        // Google Fit must sign out first, and its reset then happens in onGoogleFitRequestResult.
        // Other sources reset at once.
        if (source == FlowsheetReadingExternalSource.GOOGLE_FIT) {
            startGoogleFitFlow(activity);
        } else {
            resetSourceState(activity, source);
        }
    }

    private void restartSourceFlow(@NonNull Activity activity) {
        // Restarts the flow for whichever source is active. It runs after the disconnect
        // confirmation and when a sync reports BAD_VERSION or DISCONNECTED.
        startSourceFlow(activity, externalSource);
    }

    private void startSourceSwitch(Activity activity) {
        // The stored source is read before clearLink runs. pendingSourceSwitch then makes
        // resetSourceState continue into startLinkFlow, and meanwhile makes applySourceState leave
        // the buttons as they are.
        FlowsheetReadingExternalSource newSource = healthConnectSettings.getSource();
        healthConnectSettings.clearLink();
        pendingSourceSwitch = true;
        startSourceFlow(activity, newSource);
    }
    //endregion

    //region Google Fit Handling

    private void startGoogleFitFlow(@NonNull Activity activity) {
        // Needs googleSignInClient built by refreshConnectionState. The listener is bound to the
        // activity, so it is removed if the activity stops.
        googleSignInClient.signOut().addOnCompleteListener(activity, task -> onGoogleFitRequestResult(activity, task));
    }

    private void startLinkFlow(@NonNull Activity activity) {
        if (isHealthConnectSource()) {
            // A required provider update offers the download prompt. Any other status creates
            // the client and asks for permissions.
            int status = HealthConnectClient.getSdkStatus(activity);
            if (status == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
                promptDownloadHealthConnect(activity);
            } else {
                healthConnectClient = HealthConnectSettings.getClient(activity);
                requestHealthConnectPermissions();
            }
        } else {
            // Google Fit reuses the last signed-in account only when such an account exists, the
            // link is stored and a refresh token is saved. triggerUpdate false skips a new token
            // exchange.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            boolean isLinked = healthConnectSettings.isLinked();
            boolean hasRefreshToken = !StringUtils.isNullOrWhiteSpace(healthConnectSettings.getRefreshToken());
            if (account != null && isLinked && hasRefreshToken) {
                onGoogleAccountAvailable(activity, account, false);
            } else {
                // Otherwise a fresh sign-in runs and comes back through onActivityResult with code
                // 1979.
                startActivityForResult(googleSignInClient.getSignInIntent(), 1979);
            }
        }
    }

    private void resetSourceState(@NonNull Activity activity, @NonNull FlowsheetReadingExternalSource source) {
        // Draws the disconnected state for the source first. The flag is cleared before
        // startLinkFlow, so that the link flow's own applySourceState call updates the buttons
        // again.
        applySourceState(activity, false, false, source);
        if (pendingSourceSwitch) {
            pendingSourceSwitch = false;
            startLinkFlow(activity);
        }
    }
    //endregion

    //region Sync Flow
    private void resetSyncState() {
        // Forgets the tokens and display name, so the next link obtains new ones instead of
        // reusing those of the previous account.
        accountDisplayName = "";
        refreshToken = "";
        serverToken = "";
        syncTimestamp = 0;
    }

    //endregion

    //region Row Management

    private void selectRow(int rowId) {
        // The three blood pressure row ids work as one group, so toggling any one of them toggles
        // all three.
        if (TrackMyHealthUtil.isBloodPressureRow(rowId)) {
            selectBloodPressureRows();
        } else {
            selectedRowIds.add(rowId);
            disabledRowIds.remove(rowId);
        }
        // Each change reschedules the background job with the new row lists.
        refreshSyncSettings();
    }

    private void deselectRow(int rowId) {
        boolean isBpRow = TrackMyHealthUtil.isBloodPressureRow(rowId);
        if (isBpRow) {
            deselectBloodPressureRows();
        } else {
            selectedRowIds.remove(rowId);
            disabledRowIds.add(rowId);
        }
        refreshSyncSettings();
    }

    private void selectBloodPressureRows() {
        // Adds the grouped ids to the selected set and removes them from the disabled one, keeping
        // the sets disjoint; deselectBloodPressureRows does the reverse.
        selectedRowIds.add(32007);
        selectedRowIds.add(32008);
        selectedRowIds.add(32105);
        disabledRowIds.remove(32007);
        disabledRowIds.remove(32008);
        disabledRowIds.remove(32105);
    }

    private void deselectBloodPressureRows() {
        selectedRowIds.remove(32007);
        selectedRowIds.remove(32008);
        selectedRowIds.remove(32105);
        disabledRowIds.add(32007);
        disabledRowIds.add(32008);
        disabledRowIds.add(32105);
    }

    /**
     * Returns null rather than an empty array for an empty set, and callers check for null.
     * Elements are cast to Integer, so the set may hold only Integers.
     */
    private int[] toIntArray(Set set) {
        if (set.isEmpty()) {
            return null;
        }
        int[] result = new int[set.size()];
        int i = 0;
        for (Object id : set) {
            result[i++] = (Integer) id;
        }
        return result;
    }

    private int[] getSelectedRowIds() {
        return toIntArray(selectedRowIds);
    }

    private int[] getDisabledRowIds() {
        return toIntArray(disabledRowIds);
    }

    private void updateRowLatestTimes() {
        if (getContext() == null) {
            return;
        }

        // Only rows that have a subtitle view are updated; buildDataTypeRows creates those views.
        int[] rowIds = getRowIdsFromInfo();

        for (int rowId : rowIds) {
            TextView subtitle = rowSubtitles.get(rowId);
            if (subtitle == null) {
                continue;
            }
            // A timestamp of zero or less means no reading yet, and the subtitle keeps whatever
            // text it already had.
            long rowLastSync = SyncTimestamps.getLatestTimestamp(linkedId, rowId);
            if (rowLastSync > 0) {
                String dateText = DateUtil.formatDate(getContext(), new Date(rowLastSync), DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME);
                @SuppressLint("StringFormatInvalid") String rowLatestText = getString(R.string.wp_health_links_enabled_row_text_latest_reading_date_time, dateText);
                subtitle.setText(rowLatestText);
            }
        }
    }

    private void updateLastSyncText() {
        if (getContext() == null) {
            return;
        }
        long lastSync = SyncTimestamps.getLastSync(linkedId);
        // The line is hidden when no sync has been recorded for linkedId.
        if (lastSync > 0) {
            String dateText = DateUtil.formatDate(getContext(), new Date(lastSync), DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME);
            @SuppressLint("StringFormatInvalid") String lastSyncText = getString(R.string.wp_health_links_last_sync_date_time_text, dateText);
            this.lastSyncText.setText(lastSyncText);
            this.lastSyncText.setVisibility(View.VISIBLE);
        } else {
            lastSyncText.setVisibility(View.GONE);
        }
    }

    private void refreshLastSyncTimes() {
        updateRowLatestTimes();
        updateLastSyncText();
    }
    //endregion

    //region Sync Configuration
    private void refreshSyncSettings() {
        // Only non-Health Connect sources need a refresh token, and a blank one is filled from
        // settings. A blank linkedId is filled the same way before the job is built from both.
        if (!isHealthConnectSource() && StringUtils.isNullOrWhiteSpace(refreshToken)) {
            refreshToken = healthConnectSettings.getRefreshToken();
        }
        if (StringUtils.isNullOrWhiteSpace(linkedId)) {
            linkedId = healthConnectSettings.getLinkedId();
        }
        scheduleBackgroundSync();
    }

    private void scheduleBackgroundSync() {
        ExternalAccountInfo info = ExternalAccountInfo.forSource(externalSource);
        // Without account info for the source there are no sync-day limits or units, so no job is
        // scheduled.
        if (info == null) {
            return;
        }
        PersistableBundle sync = buildSyncJobBundle(info);
        healthConnectSettings.scheduleJob(sync);
    }

    private PersistableBundle buildSyncJobBundle(@NonNull ExternalAccountInfo info) {
        PersistableBundle sync = new PersistableBundle();

        // The keys are fixed strings shared with the job scheduler that reads this bundle.
        sync.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", MyChartManager.getUrlForWebServices());
        sync.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid", linkedId);
        // The refresh token is added only for non-Health Connect sources.
        if (!isHealthConnectSource()) {
            sync.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken", refreshToken);
        }
        sync.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid", clientId);
        sync.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret", clientSecret);
        sync.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", info.getMaxSyncDays());

        // Row lists are left out entirely when empty, since toIntArray returns null for an empty
        // set.
        int[] enabledRowIds = getSelectedRowIds();
        if (enabledRowIds != null && enabledRowIds.length > 0) {
            sync.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows", enabledRowIds);
        }
        int[] disabledRowIds = getDisabledRowIds();
        if (disabledRowIds != null && disabledRowIds.length > 0) {
            sync.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows", disabledRowIds);
        }

        // Stored as 1 for wifi-only and 0 otherwise.
        sync.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", wifiOnly ? 1 : 0);
        sync.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit", encodeUnits(info));
        sync.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", orgId);
        sync.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid", wprId);

        // The source is stored by its int value, so the job knows which source the bundle is for.
        sync.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#externalsource", externalSource.getValue());

        return sync;
    }

    /**
     * Flattens the unit map into one colon-separated string of id and unit pairs. For example,
     * entries 5 to "a" and 7 to "b" give "5:a:7:b", in HashMap iteration order. An empty map gives
     * an empty string.
     */
    private String encodeUnits(@NonNull ExternalAccountInfo info) {
        StringBuilder builder = new StringBuilder();
        HashMap<Integer, String> units = info.getUnits();
        boolean first = true;
        for (Object key : units.keySet()) {
            int rowId = (Integer) key;
            if (first) {
                first = false;
            } else {
                builder.append(":");
            }
            builder.append(rowId);
            builder.append(":");
            builder.append(units.get(rowId));
        }
        return builder.toString();
    }
    //endregion

    //region Token Flow & Authentication

    private void promptDownloadHealthConnect(@NonNull Activity activity) {
        WebServer instance = WebServer.currentServer;
        // No dialog is shown without a current server, because its brand name is part of the
        // message.
        if (instance == null) {
            return;
        }
        DialogUtil.showConfirmDialog(activity, null,
                getString(R.string.wp_download_health_connect_alert, instance.getMyChartBrandName()),
                getString(R.string.wp_generic_continue), getString(R.string.wp_generic_cancel), new DialogUtil.ConfirmDialogListener() {
                    @Override
                    public void onPositive(DialogInterface dialog, int which) {
                        // onPositive goes through startSourceFlow to resetSourceState for Health
                        // Connect. onNegative opens the Play Store intent, whose return with code
                        // 2023 onActivityResult handles.
                        startSourceFlow(activity, FlowsheetReadingExternalSource.HEALTH_CONNECT);
                    }

                    @Override
                    public void onNegative(DialogInterface dialog, int which) {
                        startActivityForResult(HealthConnectSupport.createPlayStoreIntent(), 2023);
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    void signInToSwitchAccount(@NonNull Activity activity) {
        // Only a linked account is switched. If no scopes are remembered yet, those of the last
        // sign-in are captured before sign-out, so onGoogleAccountAvailable can compare old scopes
        // with new ones.
        if (!healthConnectSettings.isLinked()) {
            return;
        }
        if (grantedScopes.isEmpty()) {
            GoogleSignInAccount lastSignIn = GoogleSignIn.getLastSignedInAccount(activity);
            if (lastSignIn != null) {
                grantedScopes.addAll(lastSignIn.getGrantedScopes());
            }
        }
        // After sign-out there is no cached account, so the link flow that follows has to run a
        // new sign-in.
        googleSignInClient.signOut().addOnCompleteListener(activity, task -> onSignInForSwitchResult(activity, task));
    }

    private void buildGoogleSignInClient(@NonNull Context context) {
        Set<GoogleFitScope> scopes = new HashSet<>();
        // Collects one Google scope per row that has a scope. Rows without one add nothing, and
        // the set drops duplicates.
        for (Integer rowId : allRowIds) {
            GoogleFitScope scope = HealthDataTypes.getScope(rowId);
            if (scope != null) {
                scopes.add(scope);
            }
        }
        Scope primaryScope = null;
        // GoogleSignInOptions takes one scope plus varargs, so the first scope becomes primary and
        // the rest fill this array. With three scopes the array has two slots. With none, Math.max
        // keeps the size at zero and requestScopes is skipped.
        Scope[] additionalScopes = new Scope[Math.max(scopes.size() - 1, 0)];
        int i = 0;
        for (GoogleFitScope scope : scopes) {
            if (primaryScope == null) {
                primaryScope = scope.getScope();
            } else {
                additionalScopes[i++] = scope.getScope();
            }
        }
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        if (primaryScope != null) {
            builder.requestScopes(primaryScope, additionalScopes);
        }
        // Asks for the email and a server auth code with forceCodeForRefreshToken true.
        // HealthLinksSync.authorize later exchanges that code for tokens.
        GoogleSignInOptions options = builder
                .requestEmail()
                .requestServerAuthCode(clientId, true)
                .build();
        googleSignInClient = GoogleSignIn.getClient(context, options);
    }

    private void onLinkHealthConnectClick(View view) {
        maybeConfirmExistingConnection(getActivity());
    }

    private void onLaunchHealthConnectClick(View view) {
        // Opens the Health Connect settings screen with code 2024, so returning from it requests
        // permissions again.
        Intent intent = new Intent(HealthConnectClient.getHealthConnectSettingsAction());
        startActivityForResult(intent, 2024);
    }

    private void requestHealthConnectPermissions() {
        // The client is created in startLinkFlow or on return from the Play Store; without it
        // nothing is requested.
        if (healthConnectClient == null) {
            return;
        }
        Set<Integer> missingPermissions = new HashSet<>();
        // Asks only for rows with no decision yet. For example, with all rows {1, 2, 3}, row 1
        // selected and row 2 disabled, only row 3 is requested.
        for (Integer rowId : allRowIds) {
            // Skip already selected or disabled
            if (selectedRowIds.contains(rowId) || disabledRowIds.contains(rowId)) {
                continue;
            }
            missingPermissions.add(rowId);
        }
        HealthConnectSupport.launchPermissionRequest(missingPermissions, healthConnectClient, this, permissionLauncher, permissionCallback);
    }

    private void onPermissionsResult(@NonNull Set<String> result) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // An empty grant while not linked means nothing was allowed. The alert is shown, and the
        // same empty result is applied when it closes. A linked account applies even an empty
        // result straight away.
        if (result.isEmpty() && !healthConnectSettings.isLinked()) {
            DialogUtil.showTitledAlert(activity,
                    getString(R.string.wp_health_links_permissions_denied_title, getSourceName()),
                    getString(R.string.wp_health_links_permissions_denied_message, getSourceName(), getString(R.string.wp_launch_health_connect_button)),
                    null, new PermissionsDismissListener(this, result, activity));
        } else {
            applyPermissionsResultState(result, activity);
        }
    }

    private void handleSignInResult(@NonNull Activity activity, Task<GoogleSignInAccount> result) {
        try {
            // getResult throws a failed sign-in as ApiException.
            GoogleSignInAccount account = result.getResult(ApiException.class);
            // triggerUpdate is true, so the new server auth code is exchanged for tokens.
            onGoogleAccountAvailable(activity, account, true);
        } catch (ApiException e) {
            ErrorLogger.logError(activity, e, orgId);
            // A failed sign-in is logged, and the screen shows Google Fit as not connected.
            applySourceState(activity, false, false, FlowsheetReadingExternalSource.GOOGLE_FIT);
        }
    }

    private void maybeConfirmExistingConnection(@NonNull Activity activity) {
        // Nothing happens without a current server, since its website name is part of the message.
        if (WebServer.currentServer == null) {
            return;
        }
        MyChartPerson currentPerson = WPUser.getCurrentPerson();
        // The dialog is needed only when a person is signed in, this source is not linked, and
        // another stored account exists; otherwise linking starts directly.
        if (currentPerson == null || healthConnectSettings.isLinked() || !healthConnectSettings.hasStoredAccount()) {
            startLinkFlow(activity);
            return;
        }
        String body = getString(R.string.wp_health_links_existing_connection_title);
        String message = getString(R.string.wp_health_links_existing_connection_message, MyChartManager.getApplicationName(activity), getSourceName(),
                getString((healthConnectSettings.getSource() == FlowsheetReadingExternalSource.HEALTH_CONNECT ? R.string.wp_health_connect_name : R.string.wp_google_fit_name)),
                currentPerson.getFullname(), WebServer.currentServer.getWebsiteName());
        String positive = getString(R.string.wp_health_links_override_existing_connection_button);
        String negative = getString(R.string.wp_health_links_leave_as_is_button);
        DialogUtil.showConfirmDialog(activity, body, message, positive, negative, new DialogUtil.ConfirmDialogListener() {
            @Override
            public void onPositive(DialogInterface dialog, int which) {

            }

            @Override
            public void onNegative(DialogInterface dialog, int which) {
                // onNegative switches to the stored source and relinks. onPositive and dismissal
                // leave the connection as it is.
                startSourceSwitch(activity);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    private void confirmDisconnectAccount(@NonNull Activity activity) {
        MyChartPerson currentPerson = WPUser.getCurrentPerson();
        // Both a server and a person are required, because their names fill the message.
        if (WebServer.currentServer == null || currentPerson == null) {
            return;
        }
        String title = getString(R.string.wp_health_links_disconnect_current_account_title);
        String message = getString(R.string.wp_health_links_disconnect_current_account_message, MyChartManager.getApplicationName(activity), getSourceName(),
                currentPerson.getFullname(), WebServer.currentServer.getWebsiteName());
        String positive = getString(R.string.wp_health_links_disconnect_current_account_button);
        String negative = getString(R.string.wp_health_links_leave_as_is_button);
        DialogUtil.showConfirmDialog(activity, title, message, positive, negative, new DialogUtil.ConfirmDialogListener() {
            @Override
            public void onPositive(DialogInterface dialog, int which) {

            }

            @Override
            public void onNegative(DialogInterface dialog, int which) {
                // onNegative restarts the active source's flow: Google Fit signs out and resets,
                // and other sources reset to disconnected. The other callbacks do nothing.
                restartSourceFlow(activity);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    private void onGoogleAccountAvailable(@NonNull Activity activity, @NonNull GoogleSignInAccount account, boolean triggerUpdate) {
        // An account whose getAccount() is null is shown as unlinked Google Fit.
        if (account.getAccount() == null) {
            applySourceState(activity, false, false, FlowsheetReadingExternalSource.GOOGLE_FIT);
        } else {
            // Reconciles rows with scopes. When earlier scopes are remembered, any disabled row
            // whose scope was missing before but is granted now is re-enabled.
            Set<Scope> scopes = account.getGrantedScopes();
            if (!grantedScopes.isEmpty()) {
                Set<Integer> rowsToEnable = new HashSet<>();
                for (Integer rowId : disabledRowIds) {
                    GoogleFitScope neededScope = HealthDataTypes.getScope(rowId);
                    if (neededScope == null) {
                        continue;
                    }
                    Scope scope = neededScope.getScope();
                    if (!grantedScopes.contains(scope)) {
                        if (scopes.contains(scope)) {
                            // Scope was granted
                            rowsToEnable.add(rowId);
                        }
                    }
                }
                // Enable the rows granted again from previously disabled rows
                for (Integer rowId : rowsToEnable) {
                    selectedRowIds.add(rowId);
                    disabledRowIds.remove(rowId);
                }
                // The remembered scopes are replaced by those of the new account.
                grantedScopes.clear();
            }
            grantedScopes.addAll(scopes);
            // Any selected row that has no scope mapping, or whose scope is not granted, moves to
            // the disabled set.
            Set<Integer> rowsToDisable = new HashSet<>();
            for (Integer rowId : selectedRowIds) {
                GoogleFitScope neededScope = HealthDataTypes.getScope(rowId);
                if (neededScope == null) {
                    rowsToDisable.add(rowId);
                    continue;
                }
                Scope scope = neededScope.getScope();
                if (!grantedScopes.contains(scope)) {
                    rowsToDisable.add(rowId);
                }
            }
            // Disable the rows for scopes that were revoked
            for (Integer rowId : rowsToDisable) {
                selectedRowIds.remove(rowId);
                disabledRowIds.add(rowId);
            }
            // The switches are set to match the reconciled sets before the connected state is
            // drawn.
            syncSwitchStates();

            accountDisplayName = account.getDisplayName();
            String authCode = account.getServerAuthCode();
            // Tokens are exchanged only on a fresh sign-in that supplied an auth code. Otherwise
            // the connected state is shown with the stored tokens, and the job is not rescheduled.
            if (triggerUpdate && !StringUtils.isNullOrWhiteSpace(authCode)) {
                HealthLinksSync.authorize(activity, orgId, clientId, clientSecret, authCode, new HealthLinksSync.TokenListener() {
                    @Override
                    public void onError() {
                        // An authorization failure shows a server error and closes the activity
                        // once the alert is dismissed.
                        DialogUtil.showAlertWithListener(getContext(), 0, R.string.wp_generic_servererror, 0, new DialogUtil.AlertDismissListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                activity.finish();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(TokenResult result) {
                        // The tokens are kept for the link save and the job bundle, and notifyJob
                        // true reschedules the background sync.
                        refreshToken = result.getRefreshToken();
                        serverToken = result.getServerToken();
                        syncTimestamp = result.getTimestamp();

                        applySourceState(activity, true, true, FlowsheetReadingExternalSource.GOOGLE_FIT);
                    }
                });
            } else {
                applySourceState(activity, true, false, FlowsheetReadingExternalSource.GOOGLE_FIT);
            }
        }
    }

    //endregion

    //region Source State Logic

    private void applySourceState(@NonNull Activity activity, boolean isConnected, boolean notifyJob, FlowsheetReadingExternalSource source) {
        // While a source switch is pending, the buttons are left unchanged until the link flow
        // reports its own result.
        if (!pendingSourceSwitch) {
            // Fall back to Health Connect when Google Fit is not connected and Health Connect is available.
            boolean googleFitNotConnected = !isConnected && source == FlowsheetReadingExternalSource.GOOGLE_FIT;
            boolean healthConnectInfoExists = HealthConnectSupport.isHealthConnectEligible(activity)
                    && ExternalAccountInfo.forSource(FlowsheetReadingExternalSource.HEALTH_CONNECT) != null;
            // The fallback changes externalSource through setPlatformAndBroadcast, so buttons and
            // labels are redrawn for Health Connect. The rest of this method still uses the source
            // argument.
            if (googleFitNotConnected && healthConnectInfoExists) {
                setPlatformAndBroadcast(activity, FlowsheetReadingExternalSource.HEALTH_CONNECT);
                updateConnectionButtons(activity, isConnected);
                updateSourceLabels();
            } else {
                updateConnectionButtons(activity, isConnected);
            }
        }
        updateHelpText();
        // The content becomes visible even when the info lookup below finds nothing.
        contentRoot.setVisibility(View.VISIBLE);
        ExternalAccountInfo info = ExternalAccountInfo.forSource(source);
        // Without account info for this source only the buttons and help text change; the menu and
        // activity result are not updated.
        if (info == null) {
            return;
        }
        // Key under which orgId joined with wprId marks this source as linked for this user; it is
        // removed on disconnect.
        String sourceKey = TrackMyHealthUtil.getLinkedUserKey(source);
        if (isConnected) {
            connectingImage.setImageResource(R.drawable.wp_health_links_arrow);
            if (!StringUtils.isNullOrWhiteSpace(accountDisplayName)) {
                syncSourceText.setText(accountDisplayName);
            }
            dataSwitchRoot.setVisibility(View.VISIBLE);

            // When sync is ready and enabled, the stored linked id is reused, and the job is
            // rescheduled only if notifyJob is set.
            if (info.getSyncStatus().isSyncReady() && info.getSyncStatus().isEnabled()) {
                if (StringUtils.isNullOrWhiteSpace(linkedId)) {
                    linkedId = healthConnectSettings.getLinkedId();
                }
                if (!StringUtils.isNullOrWhiteSpace(linkedId)) {
                    refreshLastSyncTimes();
                    HealthLinkUtils.putString(sourceKey, orgId + wprId);
                    if (notifyJob) {
                        scheduleBackgroundSync();
                    }
                    availableRowsRoot.setVisibility(View.VISIBLE);

                    // The onboarding workflow shows its own message once and then drops back to
                    // OTHER; otherwise the first-time prompt may show.
                    if (sourceWorkflow == SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
                        sourceWorkflow = SourceWorkflow.OTHER;
                        DialogUtil.showMessage(getContext(), R.string.wp_health_connect_app_permissions_google_fit_message);
                    } else {
                        showFirstTimePrompt();
                    }
                }
            }

            // A linked id that is still blank must be fetched from the server. The rows are
            // INVISIBLE rather than GONE, so the layout keeps their space while waiting.
            if (StringUtils.isNullOrWhiteSpace(linkedId)) {
                availableRowsRoot.setVisibility(View.INVISIBLE);

                HealthLinksSync.fetchLinkId(source, new HealthLinksSync.ResultListener() {
                    @Override
                    public void onError(CustomObject e) {
                        // On failure the rows come back and the shared error handling runs.
                        availableRowsRoot.setVisibility(View.VISIBLE);
                        onWebServiceTaskFailed(e, true);
                    }

                    @Override
                    public void onSuccess(String result) {
                        // A newly fetched link marks the data changed, sets skipinitialsync,
                        // stores the linked-user key, and flips the sync status to ready and
                        // enabled.
                        linkedId = result;
                        ((HealthLinksActivity) activity).setDataChanged(true);
                        refreshLastSyncTimes();
                        HealthLinkUtils.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", true);
                        HealthLinkUtils.putString(sourceKey, orgId + wprId);

                        info.getSyncStatus().setSyncReady(true);
                        info.getSyncStatus().setEnabled(true);
                        // Connection status 1 tells the caller that a link was made.
                        // finishAfterSync is then reported by isReloadFinishing.
                        resultIntent.putExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_CONNECTION_STATUS", 1);
                        activity.setResult(Activity.RESULT_OK, resultIntent);
                        finishAfterSync = true;
                        try {
                            // The server token is saved with the link only if authorize supplied
                            // one. A failure to save is logged and the steps after it still run.
                            if (!StringUtils.isNullOrWhiteSpace(serverToken)) {
                                HealthLinksSync.saveLink(linkedId, serverToken, syncTimestamp);
                            }
                        } catch (Exception e) {
                            Optional.ofNullable(getContext()).ifPresent(ErrorLogger::logContextError);
                        }

                        scheduleBackgroundSync();
                        availableRowsRoot.setVisibility(View.VISIBLE);

                        if (sourceWorkflow == SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
                            sourceWorkflow = SourceWorkflow.OTHER;
                            DialogUtil.showMessage(getContext(), R.string.wp_health_connect_app_permissions_google_fit_message);
                        } else {
                            showFirstTimePrompt();
                        }
                    }
                });
            }
        } else {
            // Disconnected: the stored link and the linked-user key are cleared, and the rows are
            // rebuilt except during onboarding.
            healthConnectSettings.clearLink();
            HealthLinkUtils.remove(sourceKey);

            if (sourceWorkflow != SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
                refreshRows(activity);
            }

            connectingImage.setImageResource(R.drawable.wp_health_links_arrow_dotted);
            syncSourceText.setText(getSourceName());
            dataSwitchRoot.setVisibility(View.GONE);
            // During onboarding the old link is dropped locally and unlinked on the server without
            // waiting for a result. Otherwise the server unlink runs only when a linked id exists,
            // and local state changes only on success.
            if (sourceWorkflow == SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
                linkedId = null;
                HealthLinksSync.unlink(PreferenceReader.getUserIdentifier(), source, null);
            } else if (!StringUtils.isNullOrWhiteSpace(linkedId)) {
                HealthLinksSync.unlink(PreferenceReader.getUserIdentifier(), source, new HealthLinksSync.ResultListener() {
                    @Override
                    public void onError(CustomObject e) {
                        onWebServiceTaskFailed(e, true);
                    }

                    @Override
                    public void onSuccess(String result) {
                        linkedId = null;
                        ((HealthLinksActivity) activity).setDataChanged(true);
                        info.getSyncStatus().setSyncReady(false);
                        info.getSyncStatus().setEnabled(false);
                        // Status -1 tells the caller that the link was removed.
                        resultIntent.putExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_CONNECTION_STATUS", -1);
                        activity.setResult(Activity.RESULT_OK, resultIntent);
                    }
                });
            }
            availableRowsRoot.setVisibility(View.GONE);
        }
        // Rebuilds the options menu so the sync item follows isConnected, then posts resultIntent
        // with whatever extras it holds so far.
        activity.invalidateOptionsMenu();
        activity.setResult(Activity.RESULT_OK, resultIntent);
    }
    //endregion

    //region Sync Now

    public void syncNow(boolean closeAfterSync) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        WebServer webServer = WebServer.currentServer;
        if (webServer == null) {
            return;
        }
        // A call made while a sync is running is ignored.
        if (isSyncing) {
            return;
        }
        isSyncing = true;
        // Clears the skipinitialsync flag that a new link sets.
        HealthLinkUtils.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);

        showSyncing();
        // Replaces the GONE set by showSyncing with INVISIBLE, so the content keeps its space
        // behind the loading view.
        contentRoot.setVisibility(View.INVISIBLE);

        if (!isHealthConnectSource() && StringUtils.isNullOrWhiteSpace(refreshToken)) {
            refreshToken = healthConnectSettings.getRefreshToken();
        }
        // The root is captured now so the later messages can attach to it; it is null if the view
        // is already gone.
        View root = getView();
        ExternalAccountInfo info = ExternalAccountInfo.forSource(externalSource);
        if (info == null) {
            // With no account info the sync is abandoned and the content shown again.
            isSyncing = false;
            showContent();
            return;
        }
        String application = webServer.getMyChartBrandName();
        // The sync runs in two steps. Source readings arrive in onDataReady and are sent with
        // fetchSyncData, and the entries that come back go to performSync.
        SyncTimestamps.SyncCallback syncCallback = new SyncTimestamps.SyncCallback() {
            @Override
            public void onDataReady(Map readings, Map unitMap) {
                HealthLinksSync.fetchSyncData(MyChartManager.getUrlForWebServices(), PreferenceReader.getUserIdentifier(), linkedId, readings, wifiOnly, joinSelectedRows(), true, externalSource,
                        entries -> performSync(activity, closeAfterSync, unitMap, application, root, entries));
            }

            @Override
            public void onSyncFailed(boolean noNewData) {
                // Failure resets both flags. When closing, the content is not shown again, because
                // the activity finishes below.
                isSyncing = false;
                finishAfterSync = false;
                if (!closeAfterSync) {
                    showContent();
                    if (noNewData) {
                        refreshLastSyncTimes();
                    }
                }

                @SuppressLint("StringFormatInvalid") String msg = getString(noNewData ? R.string.wp_health_links_sync_now_no_new_data_message : R.string.wp_health_links_sync_now_error_message, getSourceName());
                // A Toast is used when closing, or when there is no root view to attach a Snackbar
                // to.
                if (closeAfterSync || root == null) {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(root, msg, Snackbar.LENGTH_SHORT).show();
                }

                if (closeAfterSync) {
                    activity.finish();
                }
            }
        };
        // Both paths pass the max sync days, the selected rows and the units from the account
        // info; only Google Fit also needs the tokens and client credentials.
        if (isHealthConnectSource()) {
            SyncTimestamps.syncHealthConnect(activity, orgId, linkedId, info.getMaxSyncDays(), getSelectedRowIds(), info.getUnits(), null, syncCallback);
        } else {
            SyncTimestamps.syncGoogleFit(activity, orgId, linkedId, refreshToken, clientId, clientSecret, info.getMaxSyncDays(), getSelectedRowIds(), info.getUnits(), null, syncCallback);
        }
    }

    private void performSync(@NonNull final Activity activity, final boolean closeAfterSync, Map unitMap, final String application, View root, Map entries) {
        // isSyncing is cleared first, so a later sync can start whatever the result.
        isSyncing = false;
        ((HealthLinksActivity) activity).setDataChanged(true);
        if (!closeAfterSync) {
            showContent();
        }
        final String applicationName = MyChartManager.getApplicationName(activity);
        // Readings are applied locally before the timestamps refresh, so the subtitles show the
        // newest values.
        FlowsheetReadingsSyncResult syncResult = HealthDataSyncService.syncReadings(entries, unitMap, linkedId, externalSource);
        refreshLastSyncTimes();

        // Success asks the caller to reload readings through KEY_RELOAD_READINGS.
        if (syncResult == FlowsheetReadingsSyncResult.SUCCESS) {
            resultIntent.putExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_RELOAD_READINGS", true);
            activity.setResult(Activity.RESULT_OK, resultIntent);
            @SuppressLint("StringFormatInvalid") String syncedMessage = getString(R.string.wp_health_links_sync_now_message, getSourceName(), application);
            if (!closeAfterSync && root != null) {
                Snackbar.make(root, syncedMessage, Snackbar.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, syncedMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            // msg starts empty and stays empty for any result the switch does not name.
            String msg = "";
            switch (syncResult) {
                case FAILURE:
                    msg = getString(R.string.wp_background_sync_failure_message, applicationName);
                    break;
                case TIMEOUT:
                    msg = getString(R.string.wp_background_sync_network_error_message, applicationName);
                    break;
                case BAD_VERSION:
                    // BAD_VERSION and DISCONNECTED also restart the source flow, so the user can
                    // link again.
                    restartSourceFlow(activity);
                    msg = getString(R.string.wp_background_sync_upgrade_message, applicationName);
                    break;
                case DISCONNECTED:
                    restartSourceFlow(activity);
                    @SuppressLint("StringFormatInvalid") String disconnectedMessage = getString(R.string.wp_health_links_disconnected_another_device, getSourceName(), application);
                    msg = disconnectedMessage;
                    break;
                case INVALID_DATA:
                    msg = getString(R.string.wp_background_sync_invalid_data_message, applicationName);
                    break;
                case PARTIAL_SUCCESS:
                    msg = getString(R.string.wp_background_sync_partial_success_message, applicationName);
                    break;
            }

            // Errors show as a Toast when closing and as an alert otherwise.
            if (closeAfterSync) {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            } else {
                DialogUtil.showAlert(activity, msg);
            }
        }
        finishAfterSync = false;
        if (closeAfterSync) {
            activity.finish();
        }
    }

    /**
     * Maps each row to its Health Connect record type and read permission; rows without a record
     * type are skipped.
     */
    public void applyGrantedPermissions(@NonNull Set<String> grantedPermissions, boolean restoreDisabled) {
        boolean changed = false;
        for (Integer rowId : allRowIds) {
            KClass<? extends Record> cls = HealthDataTypes.getRecordType(rowId);
            if (cls == null) {
                continue;
            }
            String permission = HealthPermission.Companion.getReadPermission(cls);

            if (grantedPermissions.contains(permission)) {
                // The non-short-circuit | runs both the add and the remove, so a granted row is
                // always selected and taken out of the disabled set. changed becomes true if
                // either set changed.
                if (selectedRowIds.add(rowId) | disabledRowIds.remove(rowId)) {
                    changed = true;
                }
            } else {
                // A missing permission disables a row only when restoreDisabled is true and the
                // row is not selected; a selected row keeps its selection.
                if (!restoreDisabled || selectedRowIds.contains(rowId)) {
                    continue;
                }
                if (disabledRowIds.add(rowId)) {
                    changed = true;
                }
            }
        }
        // The job is rescheduled only if something changed and the account is linked.
        if (changed && healthConnectSettings.isLinked()) {
            refreshSyncSettings();
        }
    }

    //endregion

    //region Data Rows & Switches

    private void buildDataTypeRows(@NonNull Activity activity) {
        // The old maps and views are cleared, so a rebuild keeps no stale rows or view references.
        rowSubtitles.clear();
        rowSwitches.clear();
        availableRows.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();
        int[] rowIds = getRowIdsFromInfo();
        rowIds = HealthConnectSupport.sortDataTypes(activity, rowIds);
        for (int rowId : rowIds) {
            int icon = HealthDataTypes.getIconRes(rowId);
            // Rows without an icon are not shown.
            if (icon == 0) {
                continue;
            }

            LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.wp_health_links_data_type_cell, availableRows, false);
            ImageView iconImage = rowView.findViewById(R.id.wp_health_links_data_type_image);
            iconImage.setImageResource(icon);
            TextView label = rowView.findViewById(R.id.wp_health_links_data_type_title);
            String name = HealthDataTypes.getDisplayName(rowId, activity);
            // The first grouped blood pressure id carries the combined blood pressure name for the
            // whole group.
            if (rowId == 32007) {
                name = activity.getString(R.string.wp_trackmyhealth_link_row_name_blood_pressure);
            }
            label.setText(name);
            TextView subtitle = rowView.findViewById(R.id.wp_health_links_data_type_subtitle);
            rowSubtitles.put(rowId, subtitle);
            SwitchCompat dataSwitch = rowView.findViewById(R.id.wp_health_links_data_type_switch);
            // Health Connect rows have no switch and no click handler, because permissions decide
            // their state; this leaves them out of rowSwitches.
            if (isHealthConnectSource()) {
                dataSwitch.setVisibility(View.GONE);
            } else {
                dataSwitch.setChecked(selectedRowIds.contains(rowId));
                rowSwitches.put(rowId, dataSwitch);
                rowView.setOnClickListener(view -> onRowSwitchClicked(rowId, activity, dataSwitch, view));
            }
            // A row with no reading keeps the subtitle text from the layout.
            long lastSyncNumber = SyncTimestamps.getLatestTimestamp(linkedId, rowId);
            if (lastSyncNumber > 0) {
                String lastSyncTime = DateUtil.formatDate(activity, new Date(lastSyncNumber), DateUtil.DateFormatType.DATETIME);
                String lastSyncText = getString(R.string.wp_health_links_enabled_row_text_latest_reading_date_time, lastSyncTime);
                subtitle.setText(lastSyncText);
            }
            availableRows.addView(rowView);
        }
    }

    private void refreshRows(@NonNull Activity activity) {
        // Selections are loaded before the rows are built, so each switch starts in its saved
        // state.
        loadRowSelections();
        buildDataTypeRows(activity);
    }

    private void loadRowSelections() {
        ExternalAccountInfo info = ExternalAccountInfo.forSource(externalSource);
        if (info == null) {
            return;
        }
        int[] entries = info.getRowIds();
        if (entries == null || entries.length == 0) {
            // No authorized rows
            return;
        }
        allRowIds.clear();
        selectedRowIds.clear();
        disabledRowIds.clear();
        allRowIds.addAll(Arrays.stream(entries).boxed().collect(Collectors.toSet()));
        // During onboarding the stored enabled ids are ignored, so Health Connect rows start
        // unselected until permissions are applied.
        int[] enabledRowIds = sourceWorkflow == SourceWorkflow.HEALTH_CONNECT_ONBOARDING ? null : healthConnectSettings.getStoredEnabledRowIds();
        int[] disabledRowIds = healthConnectSettings.getStoredDisabledRowIds();
        if (healthConnectSettings.isLinked()) {
            for (int rowId : entries) {
                // Disabled row ids always have priority
                if (ArrayUtils.contains(disabledRowIds, rowId)) {
                    this.disabledRowIds.add(rowId);
                }
                // If not Health Connect all rows should be enabled
                else if (!isHealthConnectSource() || ArrayUtils.contains(enabledRowIds, rowId)) {
                    selectedRowIds.add(rowId);
                }
            }
        } else {
            // When not linked, Google Fit starts with every row selected and Health Connect with
            // none.
            for (int rowId : entries) {
                if (isHealthConnectSource()) {
                    continue;
                }
                selectedRowIds.add(rowId);
            }
        }
    }

    /**
     * Reports whether a newly linked account is waiting for its first sync; applySourceState sets
     * this and the sync paths clear it.
     */
    public boolean isReloadFinishing() {
        return finishAfterSync;
    }

    private void syncSwitchStates() {
        // Only switches held in rowSwitches are updated, which leaves out Health Connect rows.
        for (Object rawId : rowSwitches.keySet()) {
            int rowId = (Integer) rawId;
            SwitchCompat dataSwitchEntry = rowSwitches.get(rowId);
            if (dataSwitchEntry != null) {
                dataSwitchEntry.setChecked(selectedRowIds.contains(rowId));
            }
        }
    }

    private int[] getRowIdsFromInfo() {
        ExternalAccountInfo info = ExternalAccountInfo.forSource(externalSource);
        if (info == null) {
            // Returns empty arrays rather than null, so callers can loop without a check.
            return new int[0];
        }
        int[] entries = info.getRowIds();
        if (entries == null || entries.length == 0) {
            return new int[0];
        }
        return TrackMyHealthUtil.filterSupportedRows(entries);
    }

    private String joinSelectedRows() {
        // Produces a list separated by comma and space, for example "5, 7", in HashSet order; an
        // empty set gives "".
        if (selectedRowIds.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object id : selectedRowIds) {
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }
            builder.append(id);
        }
        return builder.toString();
    }
    //endregion

    //region Linked Devices

    private void populateLinkedDevices(@NonNull Activity activity) {
        ExternalAccountInfo info = ExternalAccountInfo.forSource(externalSource);
        if (info == null) {
            return;
        }
        final List<LinkedDevice> linkedDevices = info.getLinkedDevices();
        // With no devices the section keeps whatever visibility the layout gave it.
        if (linkedDevices.isEmpty()) {
            return;
        }

        linkedDevicesRoot.setVisibility(View.VISIBLE);
        // Cells from an earlier call are replaced, not added to.
        for (int i = linkedDevicesRoot.getChildCount() - 1; i >= 0; i--) {
            // Walks backwards, so removing a child does not shift the ones still to be checked.
            // Only the header is kept.
            if (linkedDevicesRoot.getChildAt(i) != linkedDevicesHeader) {
                linkedDevicesRoot.removeViewAt(i);
            }
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        // Devices are added in reverse list order, so the last device in the list appears first
        // under the header.
        for (int i = linkedDevices.size() - 1; i >= 0; i--) {
            LinkedDevice linkedDevice = linkedDevices.get(i);
            LinearLayout deviceCellLayout = (LinearLayout) inflater.inflate(R.layout.wp_health_links_device_cell, linkedDevicesRoot, false);
            ImageView image = deviceCellLayout.findViewById(R.id.wp_health_links_device_image);
            // Non-Android devices get the iOS image and, when present, a subtitle; Android devices
            // keep the layout's image.
            if (!linkedDevice.isAndroid()) {
                image.setImageResource(R.drawable.wp_health_links_ios_device);
            }
            TextView textView = deviceCellLayout.findViewById(R.id.wp_health_links_device_title);

            textView.setText(linkedDevice.getName());
            String deviceSubtitle = linkedDevice.getSubtitle();
            if (!linkedDevice.isAndroid() && !StringUtils.isNullOrWhiteSpace(deviceSubtitle)) {
                TextView subtitleView = deviceCellLayout.findViewById(R.id.wp_health_links_device_subtitle);
                subtitleView.setText(deviceSubtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
            ImageButton deleteButton = deviceCellLayout.findViewById(R.id.wp_health_links_unlink_device_button);
            // Each delete button captures its own device and cell for the confirm dialog.
            deleteButton.setOnClickListener((View view) -> confirmDisconnectDevice(linkedDevice, activity, deviceCellLayout, view));
            linkedDevicesRoot.addView(deviceCellLayout);
        }
    }

    private void confirmDisconnectDevice(@NonNull LinkedDevice linkedDevice, @NonNull Activity activity, @NonNull LinearLayout deviceCellLayout, View view) {
        String title = getString(R.string.wp_health_links_disconnect_other_connection_title);
        String message = getString(R.string.wp_health_links_disconnect_other_connection_message, linkedDevice.getName());
        String positive = getString(R.string.wp_health_links_disconnect_other_connection_positive);
        String negative = getString(R.string.wp_health_links_disconnect_other_connection_negative);
        // DisconnectDeviceListener calls disconnectDevice from onNegative.
        DialogUtil.showConfirmDialog(getContext(), title, message, positive, negative, new DisconnectDeviceListener(this, activity, linkedDevice, deviceCellLayout));
    }

    void disconnectDevice(@NonNull Activity activity, @NonNull LinkedDevice unlinkedDevice, @NonNull LinearLayout deviceCellLayout) {
        ExternalAccountInfo info = ExternalAccountInfo.forSource(externalSource);
        // With no account info the list starts empty, so onSuccess can still write a result.
        final List<LinkedDevice> linkedDevices = info != null ? info.getLinkedDevices() : new ArrayList<>();
        // The server unlink uses the device's own id. Errors are ignored, and the cell still
        // slides away.
        HealthLinksSync.unlink(unlinkedDevice.getId(), externalSource, new HealthLinksSync.ResultListener() {
            @Override
            public void onError(CustomObject e) {
                return;
            }

            @Override
            public void onSuccess(String result) {
                // On success the device leaves the list and the remaining devices go back into
                // resultIntent. An empty list hides the header and marks the data changed.
                linkedDevices.remove(unlinkedDevice);
                resultIntent.putParcelableArrayListExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_OTHER_CONNECTIONS", new ArrayList<>(linkedDevices));
                activity.setResult(Activity.RESULT_OK, resultIntent);
                if (linkedDevices.isEmpty()) {
                    linkedDevicesHeader.setVisibility(View.GONE);
                    ((HealthLinksActivity) activity).setDataChanged(true);
                }
            }
        });

        // The slide-out starts at once rather than after the server answers. It moves the cell
        // left by its own width over 500 ms and removes it when the animation ends.
        deviceCellLayout.animate().translationXBy(-deviceCellLayout.getWidth())
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        linkedDevicesRoot.removeView(deviceCellLayout);
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {

                    }

                    @Override
                    public void onAnimationStart(final Animator animation) {

                    }
                });
    }

    //endregion

    //region Helpers

    private Boolean isHealthConnectSource() {
        return externalSource == FlowsheetReadingExternalSource.HEALTH_CONNECT;
    }

    /**
     * Applies the permission result with restoreDisabled true, then shows Health Connect as
     * connected with notifyJob false. Any job update comes from applyGrantedPermissions when rows
     * changed on a linked account.
     */
    void applyPermissionsResultState(Set result, @NonNull Activity activity) {
        applyGrantedPermissions(result, true);
        applySourceState(activity, true, false, FlowsheetReadingExternalSource.HEALTH_CONNECT);
    }

    private String getSourceName() {
        // Returns an empty name when detached, so labels built from it do not call getString
        // without a context.
        if (getContext() == null) {
            return "";
        }
        return HealthConnectSupport.getSourceName(getContext(), externalSource);
    }

    private void refreshConnectionState() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (sourceWorkflow == SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
            // Switch to Health Connect
            setPlatformAndBroadcast(activity, FlowsheetReadingExternalSource.HEALTH_CONNECT);
        }
        // This local value is the stored link; the field of the same name is set through
        // updateConnectionButtons below.
        boolean isConnected = healthConnectSettings.isLinked();
        boolean needsHealthConnectUpdate = isHealthConnectSource() && HealthConnectClient.getSdkStatus(activity) == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED;

        // Rows come first, because buildGoogleSignInClient takes its scopes from allRowIds, which
        // refreshRows fills.
        refreshRows(activity);
        buildGoogleSignInClient(activity);
        populateLinkedDevices(activity);
        updateSourceLabels();

        // Buttons show as active when linked or in any special workflow, unless Health Connect
        // reports that a provider update is required.
        updateConnectionButtons(activity, (isConnected || sourceWorkflow != SourceWorkflow.OTHER) && !needsHealthConnectUpdate);

        updateHelpText();
        switch (sourceWorkflow) {
            case HEALTH_CONNECT_ONBOARDING:
                // Onboarding with an existing link switches to the stored source. Without one, the
                // Google Fit linked-user key is removed and linking starts.
                if (isConnected) {
                    startSourceSwitch(activity);
                } else {
                    HealthLinkUtils.remove("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");
                    startLinkFlow(activity);
                }
                break;
            case JOB_SCHEDULER_DISCONNECT:
                // These workflows run once: they are reset to OTHER before acting, so a later
                // refresh takes the default path.
                sourceWorkflow = SourceWorkflow.OTHER;
                HealthLinkUtils.remove(TrackMyHealthUtil.getLinkedUserKey(externalSource));
                startLinkFlow(activity);
                break;
            case NEW_PERMISSIONS_REQUIRED:
                sourceWorkflow = SourceWorkflow.OTHER;
                signInToSwitchAccount(activity);
                break;
            default:
                // A linked account runs the link flow again to reload the account and permission
                // state.
                if (isConnected) {
                    startLinkFlow(activity);
                }
                break;
        }
        // Shows the content whichever path ran above.
        showContent();
    }

    private void setPlatformAndBroadcast(@NonNull Context context, @NonNull FlowsheetReadingExternalSource source) {
        // Changes the active source and announces it by broadcast, with the source's int value
        // sent as a string.
        externalSource = source;
        Intent intent = new Intent(BroadcastUtilKt.appendPackageIdToActionName("UPDATE_DEVICE_PLATFORM"));
        intent.putExtra("devicePlatform", String.valueOf(externalSource.getValue()));
        BroadcastManager.sendBroadcast(context, intent);
    }

    private void checkTrackMyHealthLink(@NonNull Activity activity) {
        // When isTrackMyHealthLinked reports a link for this source, a dialog comes first. The
        // refresh happens in onDismiss, and onNegative sets JOB_SCHEDULER_DISCONNECT so that
        // refresh starts linking.
        if (healthConnectSettings.isTrackMyHealthLinked(externalSource)) {
            TrackMyHealthUtil.showLinkedSourceDialog(activity, externalSource, new DialogUtil.ConfirmDialogListener() {
                @Override
                public void onPositive(DialogInterface dialog, int which) {
                    HealthLinkUtils.remove(TrackMyHealthUtil.getLinkedUserKey(externalSource));
                }

                @Override
                public void onNegative(DialogInterface dialog, int which) {
                    sourceWorkflow = SourceWorkflow.JOB_SCHEDULER_DISCONNECT;
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    refreshConnectionState();
                }
            });
        } else {
            refreshConnectionState();
        }
    }

    private void updateConnectionButtons(@NonNull Activity activity, boolean isActive) {
        // Writes the isConnected field, which onCreateOptionsMenu and updateHelpText read.
        isConnected = isActive;
        if (isActive) {
            connectedButtonSet.setVisibility(View.VISIBLE);
            disconnectButton.setText(getString(R.string.wp_health_links_unlink_account_button, getSourceName()));
            if (isHealthConnectSource()) {
                linkHealthConnectButton.setVisibility(View.GONE);
                launchHealthConnectButton.setVisibility(View.VISIBLE);
            } else {
                googleFitContainer.setVisibility(View.GONE);
                launchHealthConnectButton.setVisibility(View.GONE);
            }
        } else {
            connectedButtonSet.setVisibility(View.GONE);
            if (isHealthConnectSource()) {
                linkHealthConnectButton.setVisibility(View.VISIBLE);
                int status = HealthConnectClient.getSdkStatus(activity);
                // A required provider update shows the download label instead of the link label.
                if (status == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
                    linkHealthConnectButton.setText(R.string.wp_download_health_connect_button);
                } else {
                    linkHealthConnectButton.setText(getString(R.string.wp_health_links_link_account_button, getString(R.string.wp_health_connect_name)));
                }
            } else {
                googleFitContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showContent() {
        contentRoot.setVisibility(View.VISIBLE);
        loadingContainer.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        loadingMessage.setText(R.string.wp_generic_loading_message);
        loadingContainer.setVisibility(View.VISIBLE);
        contentRoot.setVisibility(View.GONE);
    }

    private void showLoadError() {
        // A load error replaces the spinner with a message and keeps the content hidden; nothing
        // here retries.
        loadingProgress.setVisibility(View.GONE);
        loadingMessage.setText(R.string.wp_generic_data_cannot_be_loaded_message);
        loadingContainer.setVisibility(View.VISIBLE);
        contentRoot.setVisibility(View.GONE);
    }

    private void showSyncing() {
        loadingProgress.setVisibility(View.VISIBLE);
        loadingMessage.setText(getString(R.string.wp_health_links_syncing, getSourceName()));
        loadingContainer.setVisibility(View.VISIBLE);
        contentRoot.setVisibility(View.GONE);
    }

    private void updateSourceLabels() {
        // Health Connect shows its button set and the permissions help. Google Fit shows its
        // container and may show the onboarding banner.
        syncSourceText.setText(getSourceName());
        availableRowsHeader.setText(getString(R.string.wp_health_links_enabled_rows_header, getSourceName()));
        if (isHealthConnectSource()) {
            connectedButtonSet.setVisibility(View.VISIBLE);
            googleFitContainer.setVisibility(View.GONE);
            deviceImage.setImageResource(R.drawable.wp_health_connect_device);
            checkPermissionsHelp.setVisibility(View.VISIBLE);
            onboardingBanner.setVisibility(View.GONE);
        } else {
            googleFitContainer.setVisibility(View.VISIBLE);
            connectedButtonSet.setVisibility(View.GONE);
            deviceImage.setImageResource(R.drawable.wp_gft_device);
            checkPermissionsHelp.setVisibility(View.GONE);

            // Show the onboarding banner when Health Connect account info is valid
            ExternalAccountInfo healthConnectInfo = ExternalAccountInfo.forSource(FlowsheetReadingExternalSource.HEALTH_CONNECT);
            if (healthConnectInfo != null && healthConnectInfo.isValid()) {
                onboardingBanner.setVisibility(View.VISIBLE);
            }
        }
    }
    //endregion

    //region UI Handlers

    private void onDataSwitchClick(View view) {
        // The container takes the click, so the switch is toggled by hand. The new flag reaches
        // the job through refreshSyncSettings.
        boolean newValue = !dataSwitch.isChecked();
        wifiOnly = newValue;
        dataSwitch.setChecked(newValue);
        refreshSyncSettings();
    }

    private void onDisconnectClick(View view) {
        confirmDisconnectAccount(getActivity());
    }

    private void onGoogleFitClick(View view) {
        maybeConfirmExistingConnection(getActivity());
    }

    private void onOnboardingClick(View view) {
        openOnboardingDeepLink();
    }

    private void onRowSwitchClicked(int rowId, @NonNull Activity activity, SwitchCompat dataSwitch, View view) {
        // Clicks are ignored for rows without a Google scope, or when no account is signed in.
        GoogleFitScope neededScope = HealthDataTypes.getScope(rowId);
        if (neededScope == null) {
            return;
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            return;
        }
        // The switch flips before the scope check. If the scope is missing, the row is not
        // selected yet, and MissingPermissionsListener may flip the switch back.
        boolean enabled = !dataSwitch.isChecked();
        dataSwitch.setChecked(enabled);
        if (enabled) {
            if (!GoogleSignIn.hasPermissions(account, neededScope.getScope())) {
                String title = activity.getString(R.string.wp_google_fit_missing_permissions_title);
                String message = activity.getString(R.string.wp_google_fit_missing_permissions_message, MyChartManager.getApplicationName(activity), HealthDataTypes.getDisplayName(rowId, activity), WebServer.getSelectedServer().getMyChartBrandName());
                DialogUtil.showConfirmDialog(activity, title, message,
                        null, null, new MissingPermissionsListener(this, activity, dataSwitch));
            } else {
                selectRow(rowId);
            }
        } else {
            deselectRow(rowId);
        }
    }

    private void onGoogleFitRequestResult(@NonNull Activity activity, Task<Void> task) {
        ApiException error = task.getException() instanceof ApiException ? (ApiException) task.getException() : null;
        // Sign-out counts as done when it succeeds, fails without an ApiException, or reports
        // SIGN_IN_REQUIRED; then the tokens are cleared and the source reset. Any other error only
        // shows the content.
        if (task.isSuccessful() || error == null || error.getStatus().getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
            resetSyncState();
            resetSourceState(activity, FlowsheetReadingExternalSource.GOOGLE_FIT);
            return;
        }
        contentRoot.setVisibility(View.VISIBLE);
    }

    private void onSignInForSwitchResult(@NonNull Activity activity, Task<Void> task) {
        // The task result is not checked. linkedId is read from settings before clearLink, and
        // then linking starts again.
        resetSyncState();
        linkedId = healthConnectSettings.getLinkedId();
        healthConnectSettings.clearLink();
        startLinkFlow(activity);
    }

    private void openOnboardingDeepLink() {
        DeepLink deepLink = DeepLinkManager.createDeepLink("epichttp://",
                DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING, null);
        // Comes back through onActivityResult with code 9791.
        DeepLinkManager.launchDeepLink(requireContext(), deepLink, 9791, this);
    }

    //endregion

    //region Alerts and Notifications
    private void showFirstTimePrompt() {
        // Two keys gate the prompt. The first is set false before anything else, so the prompt
        // shows at most once per key prefix. A false second key is removed and also suppresses the
        // prompt.
        String gfPromptKey = HealthLinkUtils.getKeyPrefix() + "epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_SHOW_FIRST_TIME_PROMPT";
        boolean shouldShow = HealthLinkUtils.getBoolean(gfPromptKey, true);
        if (!shouldShow) {
            return;
        }
        HealthLinkUtils.putBoolean(gfPromptKey, false);
        String promptKey = HealthLinkUtils.getKeyPrefix() + "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#ARG_FIRST_TIME_PROMPT";
        shouldShow = HealthLinkUtils.getBoolean(promptKey, true);
        if (!shouldShow) {
            HealthLinkUtils.remove(promptKey);
            return;
        }
        @SuppressLint("StringFormatInvalid") String promptText = getString(R.string.wp_health_links_sync_enabled, getString(R.string.wp_health_links_data_switch_text), getSourceName());
        DialogUtil.showAlert(getContext(), promptText);
    }

    private void updateHelpText() {
        // Reads the isConnected field; the help text is hidden while connected.
        if (isConnected) {
            helpTextView.setVisibility(View.GONE);
        } else {
            Context context = getContext();
            ExternalAccountInfo info = ExternalAccountInfo.forSource(externalSource);
            if (context == null || info == null) {
                return;
            }
            String appName = MyChartManager.getApplicationName(getContext());
            // Accounts with blood pressure get a separate help text.
            int resId = info.hasBloodPressure() ? R.string.wp_health_links_blood_pressure_help_text : R.string.wp_health_links_help_text;
            String text = getString(resId, appName, getSourceName());
            helpTextView.setText(text);
            helpTextView.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region View References
    private boolean hasExternalAccount = false;
    private LinearLayout linkedDevicesRoot;
    private TextView linkedDevicesHeader;
    private TextView lastSyncText;
    private TextView helpTextView;
    private TextView checkPermissionsHelp;
    private ProgressBar loadingProgress;
    private TextView loadingMessage;
    private View loadingContainer;
    private View googleFitContainer;
    private CoreButton linkHealthConnectButton;
    private CoreButton launchHealthConnectButton;
    private CoreButtonSet connectedButtonSet;
    private CoreButton disconnectButton;
    private View dataSwitchRoot;
    private SwitchCompat dataSwitch;
    private View contentRoot;
    private LinearLayout availableRows;
    private LinearLayout availableRowsRoot;
    private TextView availableRowsHeader;
    private TextView syncSourceText;
    private ImageView connectingImage;
    private ImageView deviceImage;
    private LinearLayout onboardingBanner;
    //endregion

    private boolean healthConnectLoaded = true;
    /**
     * Load of Health Connect account info. Success or error sets healthConnectLoaded so
     * loadDataIfReady can go on.
     */
    private HealthLinksSync.SyncListener healthConnectLoadListener = new HealthLinksSync.SyncListener() {
        @Override
        public void onLoaded() {
            healthConnectLoaded = true;
            loadDataIfReady();
        }

        @Override
        public void onError(CustomObject e) {
            // Continue loading even if this source fails
            onLoaded();
        }
    };

    /**
     * Loads the active source's account info. Success sets hasExternalAccount and tries to
     * continue; an error shows the load error and stops there.
     */
    private HealthLinksSync.SyncListener syncLoadListener = new HealthLinksSync.SyncListener() {
        @Override
        public void onLoaded() {
            hasExternalAccount = true;
            loadDataIfReady();
        }

        @Override
        public void onError(CustomObject e) {
            showLoadError();
        }
    };

    private void loadDataIfReady() {
        // Both loads must finish, in either order: hasExternalAccount comes from syncLoadListener
        // and healthConnectLoaded from healthConnectLoadListener.
        if (hasExternalAccount && healthConnectLoaded) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The account info is saved to settings and its sync info loaded before validity is
            // checked.
            ExternalAccountInfo info = ExternalAccountInfo.forSource(externalSource);
            if (info == null) {
                return;
            }
            healthConnectSettings.saveInfo(info);
            healthConnectSettings.loadSyncInfo(info, HealthLinksFragment.this, null);
            if (!info.isValid()) {
                showLoadError();
                return;
            }

            // A linked Google Fit user with valid Health Connect info is sent to onboarding when
            // HealthConnectSupport says it should be shown. That result returns with code 9791.
            if (externalSource == FlowsheetReadingExternalSource.GOOGLE_FIT && (healthConnectSettings.isLinked() || healthConnectSettings.isTrackMyHealthLinked(externalSource))) {
                ExternalAccountInfo phoneSourceInfo = ExternalAccountInfo.forSource(FlowsheetReadingExternalSource.HEALTH_CONNECT);
                if (phoneSourceInfo != null && phoneSourceInfo.isValid()
                        && HealthConnectSupport.shouldShowOnboarding(activity)) {
                    // User can be prompted to connect Health Connect and link the accounts.
                    openOnboardingDeepLink();
                    return;
                }
            }

            // Otherwise the linked-elsewhere check runs, and it ends in refreshConnectionState.
            checkTrackMyHealthLink(activity);

        }

    }

    private void loadInitialData() {
        if (hasExternalAccount) {
            // Account info is already loaded
            return;
        }
        // Loads account info for the current source, using the stored linked id.
        HealthLinksSync.loadLinkedData(healthConnectSettings.getLinkedId(), externalSource, syncLoadListener);

        // healthConnectLoaded drops to false only when a second load starts, so a single load is
        // gated by hasExternalAccount alone.
        if (externalSource == FlowsheetReadingExternalSource.GOOGLE_FIT && HealthConnectSupport.isHealthConnectEligible(getContext())) {
            // Also load Health Connect account info
            healthConnectLoaded = false;
            HealthLinksSync.loadLinkedData("", FlowsheetReadingExternalSource.HEALTH_CONNECT, healthConnectLoadListener);
        }
    }

    //endregion
}

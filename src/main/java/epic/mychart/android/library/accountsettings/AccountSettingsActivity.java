/*
 * Runs the account settings screen. onCreate starts three loads: devices, contact details and
 * two-step verification state. A shared countdown shows the fragment only after all three report
 * back, failed loads included. The fragment then reads the loaded state through the listener
 * getters. Each row's action either updates mDevices and asks the fragment to refresh, toggles a
 * local preference, or opens another screen. A successful passcode setup feeds back into
 * registering this device.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.CustomObject;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.locales.LocaleHelper;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.HealthLinkUtils;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.PreferenceReader;
import epic.mychart.android.library.utilities.PreferenceUtils;

/**
 * The Account Settings screen: hosts AccountSettingsFragment with the account's devices, contact
 * details and two-step verification state loaded from the server, and carries out its rows.
 */
public class AccountSettingsActivity extends AppCompatActivity implements AccountSettingsFragment.AccountSettingsListener {
    /**
     * Preference key holding the default person's id; getDefaultPerson reads it and
     * setDefaultPersonId writes it.
     */
    private static final String KEY_DEFAULT_PERSON = "Preference_DefaultPersonId";
    /**
     * Key for the stored COVID status toggle; it reads as false until first set.
     */
    private static final String KEY_COVID_STATUS = "Preference_PreloginCovidStatus";

    /**
     * Every device the server listed. loadDevices replaces its contents, and the remove callbacks
     * shrink it. This device is found in it by uid.
     */
    private final List<Device> mDevices = new ArrayList<>();
    /**
     * Null until the preferences load finishes, and also when that load fails.
     */
    private GetPatientPreferencesResponse mPreferences;
    /**
     * Null when the authentication component is absent or its load fails.
     */
    private IAuthenticationComponentAPI.ITwoFactorInformation mTwoFactorInformation;
    /**
     * Loads still outstanding from onCreate. Each of the three calls onLoaded exactly once,
     * whether it succeeds or fails.
     */
    private int mPendingLoads;
    /**
     * The launcher is registered as a field so it exists before the activity starts, as the
     * Activity Result API requires. Passcode setup or change ending with RESULT_OK registers this
     * device.
     */
    private final ActivityResultLauncher<Intent> mPasscodeSetup = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    registerThisDevice();
                }
            });

    public static Intent makeIntent(Context context) {
        return new Intent(context, AccountSettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wp_account_settings_title);
        // On recreation the fragment manager restores the fragment itself, so no loads are started
        // again.
        if (savedInstanceState != null) {
            return;
        }
        // Set before any request starts, since each request's callback counts it down.
        mPendingLoads = 3;
        loadDevices(this::onLoaded);
        AccountSettingsManager.getPatientPreferences(preferences -> {
            mPreferences = preferences;
            onLoaded();
        });
        IAuthenticationComponentAPI authentication = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authentication != null) {
            // A failed two-factor load still counts down, leaving mTwoFactorInformation null.
            authentication.loadTwoFactorInformation(WPUser.getUserContext(), info -> {
                mTwoFactorInformation = info;
                onLoaded();
            }, e -> onLoaded());
        } else {
            // Without the authentication component, its share of the count is settled at once.
            onLoaded();
        }
    }

    private void onLoaded() {
        // Pre-decrement means the third report brings 3 to 0 and shows the fragment. isFinishing
        // skips the transaction when the screen is already closing. commitNow adds the fragment
        // immediately, so getFragment finds it right away.
        if (--mPendingLoads == 0 && !isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, AccountSettingsFragment.newInstance())
                    .commitNow();
        }
    }

    private AccountSettingsFragment getFragment() {
        // Returns null until all three loads have finished.
        return (AccountSettingsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Shows one page of the portal for the user. */
    private void openPage(String activity) {
        // Opens the named portal page for the signed-in user and active patient, with a close
        // button.
        MyChartWebArgs args = new MyChartWebArgs(WPUser.getUserContext(), WPUser.getActivePatientContext(), activity, null);
        startActivity(ComponentActivity.makeIntent(this, MyChartWebViewFragment.newInstance(args, null, null, MyChartWebViewFragment.ButtonStyle.CLOSE)));
    }

    /** Registers this device with the server, then shows it as this device. */
    private void registerThisDevice() {
        // The empty name makes the manager fall back to the device model. The flag sends whether
        // biometric login is currently on.
        AccountSettingsManager.registerDevice(WPUser.getCurrentUserOrNew().getUsername(), "", PreferenceReader.isBiometricLoginEnabled(),
                new AccountSettingsManager.AddDeviceCallback() {
                    @Override
                    public void onResponse(String response) {
                        // Reloads the list so the newly registered device shows up as this device.
                        loadDevices(AccountSettingsActivity.this::updateDeviceState);
                    }

                    @Override
                    public void onError(CustomObject customObject) {
                        // Even when registration fails, the fragment refreshes from the device
                        // list it already has.
                        updateDeviceState();
                    }
                });
    }

    /** Loads the account's devices from the server, then runs {@code then} (also when the request fails). */
    private void loadDevices(Runnable then) {
        AccountSettingsManager.getDevices(new AccountSettingsManager.DevicesCallback() {
            @Override
            public void onDevices(List<Device> devices) {
                // The contents are replaced in place, so the field always refers to the same list.
                mDevices.clear();
                mDevices.addAll(devices);
                then.run();
            }

            @Override
            public void onError(CustomObject customObject) {
                then.run();
            }
        });
    }

    private void updateDeviceState() {
        AccountSettingsFragment fragment = getFragment();
        if (fragment != null) {
            fragment.updateDeviceState();
        }
    }

    // ---- what the fragment shows ----

    @Override
    public Device getCurrentDevice() {
        // This device is the one whose uid equals the stored device identifier. The result is null
        // when it isn't registered or the list is empty.
        String deviceId = PreferenceReader.getDeviceIdentifier();
        for (Device device : mDevices) {
            if (deviceId.equals(device.getUid())) {
                return device;
            }
        }
        return null;
    }

    @Override
    public List getDeviceList() {
        // Works on a copy, so taking out this device leaves mDevices intact.
        List<Device> others = new ArrayList<>(mDevices);
        others.remove(getCurrentDevice());
        return others;
    }

    @Override
    public GetPatientPreferencesResponse getPatientPreferences() {
        return mPreferences;
    }

    @Override
    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInformation() {
        return mTwoFactorInformation;
    }

    @Override
    public IPEPerson getDefaultPerson() {
        // A missing id means no default person.
        String id = PreferenceUtils.getString(KEY_DEFAULT_PERSON, null);
        return id != null ? WPUser.getPersonById(id) : null;
    }

    @Override
    public void setDefaultPersonId(String defaultPersonId) {
        PreferenceUtils.putString(KEY_DEFAULT_PERSON, defaultPersonId);
    }

    // ---- devices ----

    @Override
    public void onRemoveDeviceClick(Device device) {
        AccountSettingsManager.removeDevice(device.getUid(), new AccountSettingsManager.SaveCallback() {
            @Override
            public void OnServerError(CustomObject customObject) {
            }

            @Override
            public void onFailSave() {
            }

            @Override
            public void onSave() {
                // Checked before the removal, because afterwards getCurrentDevice can no longer
                // find the device.
                boolean wasThisDevice = device == getCurrentDevice();
                mDevices.remove(device);
                if (wasThisDevice) {
                    // Removing this device also resets this phone's secondary login state.
                    PreferenceReader.resetSecondaryLoginState(AccountSettingsActivity.this);
                }
                AccountSettingsFragment fragment = getFragment();
                if (fragment != null) {
                    // Drops just the one row instead of reloading the whole list.
                    fragment.removeDeviceRow(device.getUid());
                }
            }
        });
    }

    @Override
    public void onRemoveAllLoginsClick() {
        AccountSettingsManager.removeAllDevices(new AccountSettingsManager.SaveCallback() {
            @Override
            public void OnServerError(CustomObject customObject) {
            }

            @Override
            public void onFailSave() {
            }

            @Override
            public void onSave() {
                // Every device is gone, this one included, so this phone's secondary login state
                // is reset too.
                mDevices.clear();
                PreferenceReader.resetSecondaryLoginState(AccountSettingsActivity.this);
                AccountSettingsFragment fragment = getFragment();
                if (fragment != null) {
                    fragment.reloadDeviceList();
                }
            }
        });
    }

    // ---- this device's logins ----

    @Override
    public void onPasscodeContainerClick() {
        // With a passcode set on a registered device, the tap turns passcode login off. Otherwise
        // it opens passcode setup, and a RESULT_OK from that registers the device through
        // mPasscodeSetup.
        if (PreferenceReader.getPasscode() != null && getCurrentDevice() != null) {
            WebServer server = WebServer.currentServer;
            // With no current server, nothing is cleared, but the device state still refreshes.
            if (server != null) {
                server.clearPasscodeLogin(this);
            }
            updateDeviceState();
        } else {
            mPasscodeSetup.launch(PasscodeSettingActivity.makeIntent(this, true));
        }
    }

    @Override
    public void onPasscodeChangeClick() {
        // Uses the same launcher as setup, so a successful change also registers this device
        // again.
        mPasscodeSetup.launch(PasscodeSettingActivity.makeIntent(this, false));
    }

    @Override
    public void onBiometricToggled() {
        // Turning biometrics off only changes the local flag.
        if (PreferenceReader.isBiometricLoginEnabled()) {
            PreferenceReader.setBiometricLoginEnabled(false);
            updateDeviceState();
            return;
        }
        IMyChartRefComponentAPI ref = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // Without the component, the toggle does nothing.
        if (ref == null) {
            return;
        }
        // Set before enabling starts, and rolled back in onFailed.
        PreferenceReader.setBiometricLoginEnabled(true);
        ref.enableBiometrics(new IOnboardingComponentAPI.IOnEnableBiometricsListener() {
            @Override
            public void onSucceeded() {
                // Reloads the devices so the registration made while enabling shows up.
                loadDevices(AccountSettingsActivity.this::updateDeviceState);
            }

            @Override
            public void onFailed() {
                PreferenceReader.setBiometricLoginEnabled(false);
                updateDeviceState();
            }
        });
    }

    @Override
    public void onPushToggled() {
        Device device = getCurrentDevice();
        if (device != null) {
            // Flips only the in-memory Device, so a status that is null or OFF becomes ON, and ON
            // becomes OFF.
            device.setPushStatus(device.getPushStatus() == Device.PnStatus.ON ? Device.PnStatus.OFF : Device.PnStatus.ON);
        }
        updateDeviceState();
    }

    @Override
    public void onCovidToggled() {
        // Starts from false, so the first tap turns the status on.
        boolean enabled = !HealthLinkUtils.getBoolean(KEY_COVID_STATUS, false);
        HealthLinkUtils.setBoolean(KEY_COVID_STATUS, enabled);
        AccountSettingsFragment fragment = getFragment();
        if (fragment != null) {
            fragment.setCovidChecked(enabled);
        }
    }

    @Override
    public void onArrivalSettingClick() {
        // Reads the current arrival setting, stores its opposite, and shows the new value.
        boolean enabled = !LocationUtil.isArrivalEnabled(this);
        LocationUtil.setArrivalEnabled(this, enabled);
        AccountSettingsFragment fragment = getFragment();
        if (fragment != null) {
            fragment.setArrivalEnabled(enabled);
        }
    }

    // ---- rows that open other screens ----

    @Override
    public void onPasswordChangeClick() {
        startActivity(PasswordChangeActivity.makeIntent(this, PasswordChangeActivity.PasswordChangeType.Change));
    }

    @Override
    public void onLanguageChange() {
        UserContext userContext = WPUser.getUserContext();
        startActivity(ComponentActivity.makeIntent(this, LocaleHelper.newInstance(userContext)));
    }

    @Override
    public void onCommunityAccountsClick() {
        startActivity(CommunityUtil.getManageMyAccountIntent(this, IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT));
    }

    @Override
    public void onPersonalizeClick() {
        openPage("personalize");
    }

    @Override
    public void onContactInfoClick() {
        openPage("contactinfo");
    }

    @Override
    public void onCommunicationPrefsClick() {
        openPage("communicationpreferences");
    }

    @Override
    public void onFamilyAccessClick() {
        openPage("familyaccess");
    }

    @Override
    public void onTwoFactorOptInClick() {
        // Both this row and the description row open the same twofactor page.
        openPage("twofactor");
    }

    @Override
    public void onTotpOptInClick() {
        openPage("twofactortotp");
    }

    @Override
    public void onTwoFactorDescriptionClick() {
        openPage("twofactor");
    }

    @Override
    public void onDeactivateClick() {
        openPage("deactivateaccount");
    }

    @Override
    public void onCopyrightClick() {
        openPage("copyright");
    }
}

package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.fragments.AlertDialogFragment;
import epic.mychart.android.library.fragments.BaseFragment;
import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.personalize.PersonalizeUtil;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.ColorHelper;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.LoginStateHelper;
import epic.mychart.android.library.utilities.PersonColorUtils;
import epic.mychart.android.library.utilities.PreferenceReader;
import epic.mychart.android.library.utilities.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A Fragment which provides a presentation for Account Settings.
 */
public class AccountSettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * An interface which should be implemented by Activities which want to host this fragment.
     */
    public interface AccountSettingsListener {
        /**
         * Handles behavior when an arrival setting is clicked.
         */
        void onArrivalSettingClick();

        /**
         * Handles behavior when a personalize row is clicked.
         */
        void onPersonalizeClick();

        /**
         * Handles behavior when the password change row is clicked.
         */
        void onPasswordChangeClick();

        /**
         * Handles behavior when the language change row is clicked.
         */
        void onLanguageChange();

        /**
         * Handles behavior when the communication preferences row is clicked.
         */
        void onCommunicationPrefsClick();

        /**
         * Handles behavior when the contact info row is clicked.
         */
        void onContactInfoClick();

        /**
         * Handles behavior when the push notifications toggle is clicked.
         */
        void onPushToggled();

        /**
         * Handles behavior when the covid toggle is clicked.
         */
        void onCovidToggled();

        /**
         * Handles behavior when the remove all logins button is clicked.
         */
        void onRemoveAllLoginsClick();

        /**
         * Handles behavior when the passcode change button is clicked.
         */
        void onPasscodeChangeClick();

        /**
         * Handles behavior when the passcode row is clicked.
         */
        void onPasscodeContainerClick();

        /**
         * Handles behavior when the biometric toggle is clicked.
         */
        void onBiometricToggled();

        /**
         * Handles behavior when the community manage my accounts row is clicked.
         */
        void onCommunityAccountsClick();

        /**
         * Handles behavior when family access button is clicked.
         */
        void onFamilyAccessClick();

        /**
         * Handles behavior when a remove device button is clicked.
         *
         * @param holder The device associated with the clicked button.
         */
        void onRemoveDeviceClick(Device holder);

        /**
         * Handles behavior when enable/disable 2FA is clicked.
         */
        void onTwoFactorOptInClick();

        /**
         * Handles behavior when setup TOTP is clicked.
         */
        void onTotpOptInClick();

        /**
         * Handles behavior 2FA description is clicked.
         */
        void onTwoFactorDescriptionClick();

        /**
         * Handles deactivation of the user's current account.
         */
        void onDeactivateClick();

        /**
         * Handles behavior when the copyright row is clicked.
         */
        void onCopyrightClick();

        /**
         * Returns the device representing this device.
         *
         * @return A device representing this device.
         */
        Device getCurrentDevice();

        /**
         * Returns the current list of devices.
         *
         * @return A list of devices.
         */
        List getDeviceList();

        /**
         * Returns the patient preferences response object.
         *
         * @return The patient preferences response object.
         */
        GetPatientPreferencesResponse getPatientPreferences();

        /**
         * Returns two factor status information
         *
         * @return a two factor information interface
         */
        IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInformation();

        /**
         * Returns the currently selected default person, if there is one.
         */
        IPEPerson getDefaultPerson();

        /**
         * Sets the default person id. Can set to null.
         */
        void setDefaultPersonId(String defaultPersonId);
    }

    //region Instance method
    private AccountSettingsListener listener;

    private ViewGroup deviceContainer;
    private ViewGroup settingsContainer;
    private View thisDeviceRow;
    private View pushRow;
    private View deleteAllRow;
    private MyChartTextView thisDeviceHeader;
    private MyChartTextView otherDevicesHeader;
    private View contactInfoRow;
    private View communityAccountsRow;
    private View familyAccessRow;
    private View defaultPersonRow;

    private final List<View> deviceRows = new ArrayList<>();

    private SwitchCompat pushSwitch;
    private SwitchCompat covidSwitch;
    private SwitchCompat arrivalSwitch;
    private ImageView arrivalIcon;
    private MyChartTextView passcodeChangeView;
    private SwitchCompat passcodeSwitch;
    private SwitchCompat biometricSwitch;

    /**
     * Required empty public constructor
     */
    public AccountSettingsFragment() {
    }

    /**
     * Updates the UI for biometrics.
     *
     * @param isChecked True if the biometric toggle should be turned on.
     */
    private void setBiometricChecked(boolean isChecked) {
        if (biometricSwitch != null) {
            biometricSwitch.setChecked(isChecked);
        }
    }

    /**
     * Updates the "default person" row
     */
    private void updateDefaultPersonRow() {
        // The row exists only when canShowProxySettings allowed it to be added.
        if (defaultPersonRow == null) {
            return;
        }

        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUserOrNull());

        // With no logged-in user the row is left as inflated, without a label or subtitle.
        if (userContext == null || userContext.getUser() == null) {
            // No default person if no one is logged in.
            return;
        }

        IPEPerson defaultPerson = listener.getDefaultPerson();
        MyChartTextView rowLabel = (MyChartTextView) defaultPersonRow.findViewById(R.id.wp_default_person_rowlabel);
        MyChartTextView defaultPersonLabel = (MyChartTextView) defaultPersonRow.findViewById(R.id.wp_default_person_subtitle);

        if (defaultPerson != null) {
            // Users with a patient get the configurable patient wording. Otherwise the account
            // wording string is used.
            if (userContext.getUser().getPatient() != null) {
                rowLabel.setText(CustomStrings.getString(getContext(), CustomStrings.StringType.CHANGE_DEFAULT_PATIENT));
            } else {
                rowLabel.setText(R.string.wp_account_settings_change_default_person_setting_title_account);
            }

            defaultPersonLabel.setText(getString(
                    R.string.wp_account_settings_current_default_person_setting_text,
                    defaultPerson.getNickname(getContext(), true)));
            defaultPersonLabel.setVisibility(View.VISIBLE);
        } else {
            if (userContext.getUser().getPatient() != null) {
                rowLabel.setText(CustomStrings.getString(getContext(), CustomStrings.StringType.CHOOSE_DEFAULT_PATIENT));
            } else {
                rowLabel.setText(R.string.wp_account_settings_choose_default_person_setting_title_account);
            }
            // With no default person the subtitle is cleared and hidden, so no stale name remains.
            defaultPersonLabel.setText("");
            defaultPersonLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the UI for passcodes. Changes both the checked state of the toggle and the visibility of the change button.
     *
     * @param isEnabled True to show the row in the enabled state, false to show in the disabled state.
     */
    private void setPasscodeState(boolean isEnabled) {
        if (passcodeSwitch != null) {
            passcodeSwitch.setChecked(isEnabled);
        }
        if (passcodeChangeView == null) {
            // No change passcode button to show or hide
            return;
        }

        // The change-passcode button is visible only while the passcode is on.
        if (isEnabled) {
            // Show the change passcode button
            passcodeChangeView.setVisibility(View.VISIBLE);
        } else {
            // Hide the change passcode button
            passcodeChangeView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the UI for the contact preview section.
     * @param textView The text view in which the text should be displayed
     * @param email The current user's email
     * @param phone The current user's phone
     */
    private void bindContactPreview(MyChartTextView textView, String email, String phone) {
        // The preview is hidden only when both email and phone are empty. If only one is empty, it
        // shows "---" for that field.
        if (UrlUtils.isNullOrEmpty(email) && UrlUtils.isNullOrEmpty(phone)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            setContactText(textView, email, phone);
        }
    }

    private void setContactText(MyChartTextView textView, String email, String phone) {
        String emailDisplay = email;
        String emailAccessibility = email;
        String phoneDisplay = phone;
        // The phone number gets a separate accessibility form for the content description. The
        // visible text uses the raw value.
        String phoneAccessibility = StringUtils.getPhoneNumberAccessibilityText(phone);

        // An empty field is displayed as "---". Its content description uses a spoken "empty"
        // string instead, so screen readers do not read the dashes.
        if (UrlUtils.isNullOrEmpty(email)) {
            emailDisplay = "---";
            emailAccessibility = getString(R.string.wp_account_settings_empty_field_accessibility_text);
        }

        if (UrlUtils.isNullOrEmpty(phone)) {
            phoneDisplay = "---";
            phoneAccessibility = getString(R.string.wp_account_settings_empty_field_accessibility_text);
        }

        textView.setText(getString(R.string.wp_notification_contact_display, emailDisplay, phoneDisplay));
        textView.setContentDescription(getString(R.string.wp_notification_contact_display,
                getString(R.string.wp_personalize_current_email_accessibility_label, emailAccessibility),
                getString(R.string.wp_personalize_current_phone_accessibility_label, phoneAccessibility)));
    }

    /**
     * Display a dialog allowing the user to select the default person.
     */
    private void showDefaultPersonDialog() {
        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUserOrNull());

        AlertDialogFragment alertFragment = AlertDialogFragment.newInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The builder is handed to the fragment before it is configured. Items and buttons are set
        // on the same builder afterwards.
        alertFragment.setBuilder(builder);
        builder.setTitle(R.string.wp_account_settings_default_person_alert_title);

        List<String> displayStrings = new ArrayList<>();
        for (int i = 0; i < userContext.getPersonList().size(); i++) {
            IPEPerson person = userContext.getPersonList().get(i);
            displayStrings.add(person.getNickname(getContext(), true));
        }
        // This trailing option must stay last, because onDefaultPersonSelected treats any index
        // past the person list as "remove".
        displayStrings.add(getString(R.string.wp_account_settings_default_person_remove_button));

        final CharSequence[] options = displayStrings.toArray(new CharSequence[0]);

        DialogInterface.OnClickListener clickListener = (dialog, which) -> onDefaultPersonSelected(userContext, dialog, which);
        builder.setItems(options, clickListener);
        builder.setNegativeButton(R.string.wp_generic_cancel, null);
        alertFragment.show(getFragmentManager(), null);
    }

    /**
     * Adds settings rows.
     *
     * @param inflater       The laying inflater which inflates the device views.
     * @param currentDevice  The current device.
     * @param deviceList     The list of devices.
     * @param userDevices    The number of devices for this user.
     * @param prefs          The patient preferences response object.
     * @param twoFactorInfo  The object contained two factor status information
     */
    private void addSettingsRows(LayoutInflater inflater, Device currentDevice, List deviceList, int userDevices,
                                 GetPatientPreferencesResponse prefs, IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo) {


        // Personalize
        if (PersonalizeUtil.isPersonalizeAvailable()) {
            addPersonalizeRow(inflater);
        }

        // Point of contact information row
        if (AccountSettingsUtil.isContactInfoAvailable()) {
            addContactRow(inflater, prefs);
        }

        // Communications Settings
        if (AccountSettingsUtil.isCommunicationPreferencesAvailable()) {
            addCommunicationRow(inflater, prefs);
        }
        // Language
        if (getContext() != null && LocaleUtil.isLanguageChangeAvailable(getContext())) {
            addLanguageRow(inflater);
        }

        // Password change row
        if (AccountSettingsUtil.isPasswordChangeAvailable()) {
            addPasswordRow(inflater);
        }

        // Default person row
        if (canShowProxySettings()) {
            addDefaultPersonRow(inflater);
        }

        // Passcode setting
        if (LoginStateHelper.isPasscodeAvailable()) {
            addPasscodeRow(inflater, currentDevice);
        }

        // Biometric auth setting
        if (LoginStateHelper.isBiometricLoginAvailable() && BiometricUtils.isBiometricAvailable(getContext())) {
            addBiometricRow(inflater, currentDevice);
        }

        // TWO FACTOR AUTHENTICATION
        IAuthenticationComponentAPI authComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication,
                IAuthenticationComponentAPI.class);
        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUserOrNull());
        // Even when opt-in is supported, addTwoFactorRows adds nothing unless the info allows at
        // least one kind of opt-in.
        if (authComponentAPI.supportsTwoFactorOptIn(userContext)) {
            addTwoFactorRows(inflater, twoFactorInfo);
        }

        // ARRIVAL
        AccessResult arrivalPermissionStatus = AppointmentLocationManager.getAccessResult(getContext());
        // The row also appears when the feature setting is off or the app permission is missing,
        // so the user can act on it. Any other access result hides it.
        if (arrivalPermissionStatus == AccessResult.ACCESS_ALLOWED || arrivalPermissionStatus == AccessResult.FEATURE_SETTING_DISABLED || arrivalPermissionStatus == AccessResult.MISSING_APP_PERMISSION) {
            addArrivalRow(inflater);
        }

        // COVID
        if (isInfectionControlAllowed()) {
            addCovidRow(inflater);
        }

        // PUSH
        if (AccountSettingsUtil.isPushNotificationAvailable()) {
            addPushRow(inflater, currentDevice);
        }

        // Separate Community Account row
        boolean isSplashScreenEnabled = userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE);
        if (CommunityUtil.isManageMyAccountsAvailable() && !isSplashScreenEnabled) {
            addCommunityAccountsRow(inflater);
        }

        // Add family access row
        if (BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled() && !isSplashScreenEnabled) {
            addFamilyAccessRow(inflater);
        }

        // This device
        boolean deviceOwnerExists = addThisDeviceRow(inflater, currentDevice);

        // Devices
        addDeviceRows(inflater, deviceList, deviceOwnerExists);

        // Delete all row
        if (userDevices > 1) {
            addDeleteAllRow(inflater);
        }

        // Deactivate Row
        if (BaseFeatureType.ACCOUNT_DEACTIVATION.isFeatureEnabled()) {
            addDeactivateRow(inflater);
        }

        if (WebServer.getCurrentServer().isCopyrightAvailable() && BaseFeatureType.COPYRIGHT.isFeatureEnabled()) {
            addCopyrightRow(inflater);
        }
    }

    /**
     * Add the appointment arrival setting row
     *
     * @param inflater The layout inflater
     */
    private void addArrivalRow(LayoutInflater inflater) {

        View arrivalRow = inflater.inflate(R.layout.wp_apt_arrival_preferences, settingsContainer, false);
        View arrivalSettings = arrivalRow.findViewById(R.id.wp_apt_arrival_setting_container);
        arrivalSettings.setOnClickListener(this);
        arrivalIcon = arrivalRow.findViewById(R.id.wp_apt_arrival_setting_switch_icon);
        arrivalSwitch = arrivalSettings.findViewById(R.id.wp_apt_arrival_setting_switch);
        setArrivalEnabled(LocationUtil.isArrivalEnabled(getContext()));
        final IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            UiUtil.setSwitchTint(arrivalSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        MyChartTextView descriptionRow = arrivalRow.findViewById(R.id.wp_appointment_arrival_setting_description);
        if (WebServer.getCurrentServer().isBluetoothArrivalEnabled()) {
            descriptionRow.setText(R.string.wp_appointment_arrival_setting_description_bluetooth);
        } else {
            descriptionRow.setText(R.string.wp_appointment_arrival_setting_description);
        }
        settingsContainer.addView(arrivalRow);
    }

    /**
     * Add the biometric setting row
     *
     * @param layoutInflater The layoutinflater
     * @param currentDevice  The current device
     */
    private void addBiometricRow(LayoutInflater layoutInflater, Device currentDevice) {
        View biometricRow = layoutInflater.inflate(R.layout.wp_act_biometric_row, settingsContainer, false);
        View clickRow = biometricRow.findViewById(R.id.wp_biometric_row);
        biometricSwitch = (SwitchCompat) biometricRow.findViewById(R.id.wp_biometric_toggle);
        // Style the toggle with the main tint color
        final IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            UiUtil.setSwitchTint(biometricSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        biometricSwitch.setChecked(isBiometricEnabled());
        clickRow.setOnClickListener(this);

        settingsContainer.addView(biometricRow);
    }

    /**
     * Adds the language row
     *
     * @param inflater The layout inflater
     */
    private void addLanguageRow(LayoutInflater inflater) {
        View languageRow = inflater.inflate(R.layout.wp_act_language_change_row, settingsContainer, false);
        View clickRow = languageRow.findViewById(R.id.wp_language_change_row);
        clickRow.setOnClickListener(this);
        MyChartTextView textView = languageRow.findViewById(R.id.wp_change_language_textview);
        textView.setText(getString(R.string.wp_language_picker_button_text));
        ImageView iconView = languageRow.findViewById(R.id.wp_change_language_icon);
        iconView.setColorFilter(ColorHelper.getColor(getContext(), R.color.wp_Black), PorterDuff.Mode.SRC_ATOP);
        settingsContainer.addView(languageRow);
    }

    /**
     * Adds the password row container to the layout.
     */
    private void addPasswordRow(LayoutInflater inflater) {
        View passwordRow = inflater.inflate(R.layout.wp_act_password_change_row, settingsContainer, false);
        View clickRow = passwordRow.findViewById(R.id.wp_password_change_row);
        clickRow.setOnClickListener(this);
        MyChartTextView textView = passwordRow.findViewById(R.id.wp_change_password_textview);
        textView.setText(CustomStrings.getString(getContext(), CustomStrings.StringType.PASSWORD_RESET_TITLE));
        ImageView iconView = passwordRow.findViewById(R.id.wp_change_password_icon);
        iconView.setColorFilter(ColorHelper.getColor(getContext(), R.color.wp_Black), PorterDuff.Mode.SRC_ATOP);
        settingsContainer.addView(passwordRow);
    }

    /**
     * Adds the communication settings row to the activity.
     */
    private void addCommunicationRow(LayoutInflater inflater, GetPatientPreferencesResponse prefs) {
        View communicationPreferences = inflater.inflate(R.layout.wp_act_communication_preferences, settingsContainer, false);

        communicationPreferences.findViewById(R.id.wp_communication_preferences).setOnClickListener(this);

        MyChartTextView textView = (MyChartTextView) communicationPreferences.findViewById(R.id.wp_communication_preferences_email_phone_preview);
        bindContactPreview(textView, prefs.getEmail(), prefs.getPhone());
        MyChartTextView commPreferenceTitle = (MyChartTextView) communicationPreferences.findViewById(R.id.wp_communication_preferences_textview);

        View marginBottom = communicationPreferences.findViewById(R.id.wp_margin_bottom);
        // The bottom margin is made visible only when no password row will follow this one.
        if (!AccountSettingsUtil.isPasswordChangeAvailable()) {
            marginBottom.setVisibility(View.VISIBLE);
        }

        final IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            marginBottom.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        settingsContainer.addView(communicationPreferences);
    }

    /**
     * Adds the contact container to the layout.
     *
     * @param inflater The layout inflater.
     * @param prefs The patient preferences response
     */
    private void addContactRow(LayoutInflater inflater, GetPatientPreferencesResponse prefs) {
        contactInfoRow = inflater.inflate(R.layout.wp_act_contact_information, settingsContainer, false);
        contactInfoRow .findViewById(R.id.wp_update_container).setOnClickListener(this);
        MyChartTextView textView = (MyChartTextView) contactInfoRow.findViewById(R.id.wp_update_email_and_phone_preview);
        setContactText(textView, prefs.getEmail(), prefs.getPhone());

        View marginBottom = contactInfoRow.findViewById(R.id.wp_margin_bottom);
        // The bottom margin is made visible only when no password row will follow this one.
        if(!AccountSettingsUtil.isPasswordChangeAvailable()) {
            marginBottom.setVisibility(View.VISIBLE);
        }

        final IPETheme theme = ContextProvider.getCurrentTheme();
        if(theme != null) {
            marginBottom.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        settingsContainer.addView(contactInfoRow);
    }

    /**
     * Add the copyright row to the settings screen
     *
     * @param layoutInflater The layout inflater
     */
    private void addCopyrightRow(LayoutInflater layoutInflater) {
        View row = layoutInflater.inflate(R.layout.wp_act_copyright, settingsContainer, false);
        row.findViewById(R.id.wp_copyright_row).setOnClickListener(this);
        settingsContainer.addView(row);
    }

    /**
     * Add the deactivate row to the screen
     *
     * @param layoutInflater The layout inflater
     */
    private void addDeactivateRow(LayoutInflater layoutInflater) {
        View row = layoutInflater.inflate(R.layout.wp_act_deactivate_button, settingsContainer,
                false);
        MyChartTextView button = (MyChartTextView) row.findViewById(R.id.wp_deactivate_act_button);
        button.setTextColor(ContextProvider.getCurrentTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR));
        button.setOnClickListener(this);
        settingsContainer.addView(row);
    }

    /**
     * Adds the row container to the layout.
     */
    private void addDefaultPersonRow(LayoutInflater inflater) {
        View defaultPersonRow = inflater.inflate(R.layout.wp_act_default_person_row, settingsContainer, false);
        this.defaultPersonRow = defaultPersonRow;

        View clickRow = defaultPersonRow.findViewById(R.id.wp_default_person_setting_container);
        clickRow.setOnClickListener(this);
        ImageView iconView = defaultPersonRow.findViewById(R.id.wp_default_person_icon);
        iconView.setColorFilter(ColorHelper.getColor(getContext(), R.color.wp_Black), PorterDuff.Mode.SRC_ATOP);
        settingsContainer.addView(defaultPersonRow);
        // This runs after the row is stored in the field, because updateDefaultPersonRow returns
        // early while the field is null.
        updateDefaultPersonRow();
    }

    /**
     * Displays an empty device message.
     */
    private void addEmptyDeviceMessage(LayoutInflater inflater) {
        // The message is shown only when push notifications are unavailable. Otherwise this call
        // does nothing.
        if (!AccountSettingsUtil.isPushNotificationAvailable()) {
            MyChartTextView emptyView = (MyChartTextView) inflater.inflate(R.layout.wp_empty_text_view, deviceContainer, false);
            emptyView.setText(R.string.wp_device_empty);
            deviceContainer.addView(emptyView);
        }
    }

    /**
     * Adds the family access row to the settings container
     */
    private void addFamilyAccessRow(LayoutInflater inflater) {
        View familyAccessRow = inflater.inflate(R.layout.wp_act_family_access_row,
                settingsContainer, false);
        MyChartTextView subtitleRow = familyAccessRow.findViewById(R.id.wp_family_access_subtitle_row);

        String brandName = !UrlUtils.isNullOrEmpty(WebServer.getCurrentServer().getMyChartBrandName()) ?
                WebServer.getCurrentServer().getMyChartBrandName() : getString(R.string.app_name);
        String subtitle = getString(R.string.wp_family_access_row_subtitle, brandName);
        subtitleRow.setText(subtitle);

        familyAccessRow.findViewById(R.id.wp_family_access_container).setOnClickListener(this);
        settingsContainer.addView(familyAccessRow);
        // The family access reference is kept so addThisDeviceRow can position itself after this
        // row.
        this.familyAccessRow = familyAccessRow;
    }

    /**
     * Adds a device row to the specified container.
     *
     * @param inflater  The layout inflater.
     * @param container The container which will contain the row.
     * @param device    The device to be displayed.
     * @param position  The position in the container to add the row.
     * @return The view added.
     */
    private View addDeviceRow(LayoutInflater inflater, ViewGroup container, Device device, int position) {
        View deviceRow = inflater.inflate(R.layout.wp_act_device_row, container, false);
        MyChartTextView deviceTitle = (MyChartTextView) deviceRow.findViewById(R.id.wp_MyDeviceRowTitle);
        ImageButton removeDeviceIcon = (ImageButton) deviceRow.findViewById(R.id.wp_RemoveDeviceButton);

        String deviceName = device.getName();
        // A null or empty name shows the generic unknown-device text.
        deviceTitle.setText(UrlUtils.isNullOrEmpty(deviceName) ? getString(R.string.wp_device_unknowndevice) : deviceName);

        // The remove button carries the Device itself under this key, which onClick reads back.
        // The row carries the UID so removeDeviceRow can find it by tag.
        removeDeviceIcon.setTag(R.id.wp_key_tag_device, device);
        removeDeviceIcon.setOnClickListener(this);
        deviceRow.setTag(device.getUid());

        container.addView(deviceRow, position);

        return deviceRow;
    }

    /**
     * Adds the community separate accounts row
     */
    private void addCommunityAccountsRow(LayoutInflater inflater) {
        View communityAccountsRow = inflater.inflate(R.layout.wp_act_community_manage_my_accounts,
                                                     settingsContainer, false);

        MyChartTextView subtitle = communityAccountsRow.findViewById(
                R.id.wp_community_manage_my_accounts_row_subtitle);
        subtitle.setText(R.string.wp_community_link_my_accounts_account_settings_row_subtitle);

        communityAccountsRow.findViewById(R.id.wp_community_manage_my_accounts_container).
                setOnClickListener(this);
        settingsContainer.addView(communityAccountsRow);
        // The community accounts reference is kept so addThisDeviceRow can position itself after
        // this row when there is no family access row.
        this.communityAccountsRow = communityAccountsRow;
    }

    /**
     * Adds device rows to the view.
     *
     * @param inflater          The layout inflater.
     * @param deviceList        A list of the other devices associated with this account.
     * @param thisDeviceAvailable True if this device exists, false otherwise.
     */
    private void addDeviceRows(LayoutInflater inflater, List deviceList, boolean thisDeviceAvailable) {

        if (deviceList != null) {
            boolean added = false;

            for (Object deviceObj : deviceList) {
                Device device = (Device) deviceObj;

                // The section header is added before the first device only, so an empty or null
                // list produces no header. Its text says "other devices" only when a "this device"
                // row already exists.
                if (!added) {
                    int stringId = thisDeviceAvailable ? R.string.wp_device_myotherdevices : R.string.wp_device_mydevices;
                    otherDevicesHeader = PersonColorUtils.addSectionHeader(inflater, settingsContainer, stringId);
                    added = true;
                }

                // Position -1 appends the row. Only these rows are tracked in deviceRows for later
                // clearing.
                deviceRows.add(addDeviceRow(inflater, settingsContainer, device, -1));
            }
        }

    }

    /**
     * Adds the passcode container to the layout.
     */
    private void addPasscodeRow(LayoutInflater inflater, Device currentDevice) {
        View passcodeRow = inflater.inflate(R.layout.wp_act_passcode_row, settingsContainer, false);
        passcodeChangeView = (MyChartTextView) passcodeRow.findViewById(R.id.wp_passcode_change);
        passcodeSwitch = (SwitchCompat) passcodeRow.findViewById(R.id.wp_passcode_toggle);

        // Style the toggle with the main tint color.
        final IPETheme theme = ContextProvider.getCurrentTheme();
        setPasscodeState(isPasscodeEnabled());
        passcodeRow.findViewById(R.id.wp_passcode_container).setOnClickListener(this);
        passcodeChangeView.setOnClickListener(this);
        if (theme != null) {
            UiUtil.setSwitchTint(passcodeSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        settingsContainer.addView(passcodeRow);
    }

    /**
     * Creates and adds the view for Personalize.
     *
     * @param inflater The laying inflater which inflates the device views.
     */
    private void addPersonalizeRow(LayoutInflater inflater) {
        View personalizeRow = inflater.inflate(R.layout.wp_act_personalize_row, settingsContainer, false);
        View clickRow = personalizeRow.findViewById(R.id.wp_personalize_row);
        clickRow.setOnClickListener(this);
        MyChartTextView textView = personalizeRow.findViewById(R.id.wp_personalize_textview);
        textView.setText(getString(R.string.wp_personalize_title));
        ImageView iconView = personalizeRow.findViewById(R.id.wp_personalize_icon);
        iconView.setColorFilter(ColorHelper.getColor(getContext(), R.color.wp_Black), PorterDuff.Mode.SRC_ATOP);
        settingsContainer.addView(personalizeRow);
    }

    /**
     * Creates and adds the view for Covid.
     *
     * @param inflater The laying inflater which inflates the device views.
     */
    private void addCovidRow(LayoutInflater inflater) {
        View covidRow = inflater.inflate(R.layout.wp_act_prelogin_covid, settingsContainer, false);
        View checkContainer = covidRow.findViewById(R.id.wp_prelogin_covid_checkcontainer);
        covidSwitch = (SwitchCompat) covidRow.findViewById(R.id.wp_prelogin_covid_check);
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef,
                                                                                    IMyChartRefComponentAPI.class);
        // Without the MyChartRef component, the row is never added to the container.
        if (myChartRefComponentAPI == null) {
            return;
        }
        setCovidChecked(myChartRefComponentAPI.hasPreloginCovidStatusTokenForCurrentUser());

        // Style the toggle with the main tint color.
        final IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            UiUtil.setSwitchTint(covidSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        checkContainer.setOnClickListener(this);

        settingsContainer.addView(covidRow);
    }

    /**
     * Creates and adds the view for Push Notifications.
     *
     * @param inflater      The laying inflater which inflates the device views.
     * @param currentDevice The current device, which may be null.
     */
    private void addPushRow(LayoutInflater inflater, Device currentDevice) {
        View pushNotificationsRow = inflater.inflate(R.layout.wp_act_push_notifications, settingsContainer, false);
        View checkContainer = pushNotificationsRow.findViewById(R.id.wp_push_checkcontainer);
        pushSwitch = (SwitchCompat) pushNotificationsRow.findViewById(R.id.wp_push_check);
        boolean initPush = isPushEnabled(currentDevice);
        pushSwitch.setChecked(initPush);

        // Style the toggle with the main tint color.
        final IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            UiUtil.setSwitchTint(pushSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        checkContainer.setOnClickListener(this);

        settingsContainer.addView(pushNotificationsRow);
        // The push row reference is kept so addThisDeviceRow can position itself after it when
        // neither the family nor the community row exists.
        pushRow = pushNotificationsRow;
    }

    /**
     * Creates and adds a "delete all" row to the view.
     *
     * @param inflater The laying inflater which inflates the device views.
     */
    private void addDeleteAllRow(LayoutInflater inflater) {
        deleteAllRow = inflater.inflate(R.layout.wp_act_delete_button, settingsContainer, false);
        deleteAllRow.setOnClickListener(this);
        MyChartTextView removeAllLoginsButton = (MyChartTextView)deleteAllRow.findViewById(R.id.wp_device_removeallloginstext);
        removeAllLoginsButton.setTextColor(ContextProvider.getCurrentTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR));
        settingsContainer.addView(deleteAllRow);
    }

    /**
     * Adds a headings for "this device", if necessary.
     *
     * @param inflater      The laying inflater which inflates the device views.
     * @param currentDevice The current device, which may be null.
     * @return True if a view was added, false otherwise.
     */
    private boolean addThisDeviceRow(LayoutInflater inflater, Device currentDevice) {
        boolean result = false;

        if (currentDevice != null) {
            // Check settings and add a "this device" header and row for this user.
            int position = -1;

            // Position after the family access row or the community accounts row if one exists.
            if (familyAccessRow != null) {
                // The "this device" header goes at the computed position and its row at position +
                // 1, so the pair always sits together. For example, if the family access row is at
                // index 5, position becomes 6, the header lands at 6 and the device row at 7.
                // Family access takes precedence over community accounts, which takes precedence
                // over the push row. This method reads those fields, so it must run after the rows
                // that set them have been added.
                position = settingsContainer.indexOfChild(familyAccessRow) + 1;
            } else if (communityAccountsRow != null) {
                position = settingsContainer.indexOfChild(communityAccountsRow) + 1;
            } else if (pushRow == null) {
                // Position before the "other devices" header.
                if (otherDevicesHeader != null) {
                    // Inserting at the other-devices header's index pushes that header down, which
                    // places "this device" above the other devices. During the first build this
                    // header is still null, because addDeviceRows runs after this method.
                    position = settingsContainer.indexOfChild(otherDevicesHeader);
                }
            } else {
                // Position after the push row.
                position = settingsContainer.indexOfChild(pushRow) + 1;
            }


            // Add the "This Device" header
            thisDeviceHeader = PersonColorUtils.insertSectionHeader(inflater, settingsContainer, R.string.wp_device_thisdevice, position);
            // A position of -1 means no anchor row was found, so both the header and the row are
            // appended at the end. The header is inserted at -1 as well, so appending the row
            // keeps it directly after the header.
            if (position < 0) {
                thisDeviceRow = addDeviceRow(inflater, settingsContainer, currentDevice, -1);
            } else {
                thisDeviceRow = addDeviceRow(inflater, settingsContainer, currentDevice, position + 1);
            }

            result = true;
        }

        return result;
    }

    /**
     * Adds the container for two factor authentication opt in
     *
     * @param inflater The layout inflater.
     * @param twoFactorInfo The object containing two factor status information
     */
    private void addTwoFactorRows(LayoutInflater inflater, IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo) {
        // Nothing is added if there is no info, or if neither email/SMS opt-in nor TOTP opt-in is
        // allowed. When only one is allowed, the other row is hidden inside its bind method.
        if (twoFactorInfo == null || (!twoFactorInfo.allowOptIn() && !twoFactorInfo.allowOptInTOTP())) {
            return;
        }

        View optInRows = inflater.inflate(R.layout.wp_act_two_factor_opt_in_rows, settingsContainer, false);

        // Set background color for the header
        final IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            View header = optInRows.findViewById(R.id.wp_two_factor_opt_in_setting_header);
            header.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        View optInRow = optInRows.findViewById(R.id.wp_two_factor_opt_in_setting_row);
        bindTwoFactorOptIn(optInRow, twoFactorInfo);

        View optInTOTPRow = optInRows.findViewById(R.id.wp_two_factor_opt_in_totp_setting_row);
        bindTotpOptIn(optInTOTPRow, twoFactorInfo);

        MyChartTextView optInDescription = optInRows.findViewById(R.id.wp_two_factor_opt_in_setting_description);
        setTwoFactorDescription(optInDescription);

        settingsContainer.addView(optInRows);
    }

    /**
     * Checks whether the logged in user matches the saved user and biometric login is enabled
     *
     * @return True if biometric is enabled, false otherwise
     */
    private boolean isBiometricEnabled() {
        // Check whether the current logged in user is associated with the saved biometric login
        String username = PreferenceReader.getSavedUsername();
        boolean biometricKeySaved = PreferenceReader.isBiometricKeySaved();
        boolean biometricLoginEnabled = PreferenceReader.isBiometricLoginEnabled();

        // All three must hold. The logged-in username must equal the saved one, a biometric key
        // must be saved, and biometric login must be enabled.
        return UrlUtils.areEqual(WPUser.getCurrentUserOrNew().getUsername(), username) && biometricKeySaved && biometricLoginEnabled;
    }

    /**
     * Checks if user has a passcode set.
     *
     * @return True if passcode is enabled, false otherwise.
     */
    private boolean isPasscodeEnabled() {
        String username = PreferenceReader.getSavedUsername();
        String passcode = PreferenceReader.getPasscode();
        String salt = PreferenceReader.getPasscodeSalt();

        // The logged-in username must match the saved one, and both the passcode and its salt must
        // be non-empty. A missing salt alone reports the passcode as off.
        return UrlUtils.areEqual(WPUser.getCurrentUserOrNew().getUsername(), username) && !UrlUtils.isNullOrEmpty(passcode) && !UrlUtils.isNullOrEmpty(salt);
    }

    /**
     * Checks if push notifications are enabled.
     *
     * @param currentDevice The info associated with this device.
     * @return True if push notifications are enabled, false otherwise.
     */
    private boolean isPushEnabled(Device currentDevice) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
        boolean enabled = notificationManagerCompat.areNotificationsEnabled();

        // A null device, or any push status other than ON, gives false even when system
        // notifications are allowed.
        boolean userEnabled = currentDevice != null && currentDevice.getPushStatus() == Device.PnStatus.ON;

        return enabled && userEnabled;
    }

    /**
     * Sets the selected person as the default person.
     *
     * @param userContext The UserContext containing information about the person to select. The order of the people in this may have changed since the dialog box was initially shown.
     * @param dialog      The dialog that received the click.
     * @param position    The position of the view that was clicked.
     */
    private void onDefaultPersonSelected(UserContext userContext, DialogInterface dialog, int position) {
        // The dialog lists every person in order and then one extra "remove" entry, so any
        // position at or past the list size clears the default. For example, with 3 people,
        // positions 0 to 2 pick a person and 3 removes the default. The list is re-read from the
        // same UserContext the dialog was built from.
        if (position < userContext.getPersonList().size()) {
            IPEPerson selectedPerson = userContext.getPersonList().get(position);
            this.setDefaultPerson(selectedPerson);
        } else {
            // Last position in the list is to remove the default person.
            this.setDefaultPerson(null);
        }
    }

    /**
     * Returns a new instance of this fragment.
     *
     * @return An instance of AccountSettingsFragment.
     */
    public static AccountSettingsFragment newInstance() {
        return new AccountSettingsFragment();
    }

    private void setDefaultPerson(IPEPerson person) {
        // A null person clears the default person id. The row is then refreshed either way.
        if (person != null) {
            listener.setDefaultPersonId(person.getIdentifier());
        } else {
            listener.setDefaultPersonId(null);
        }

        updateDefaultPersonRow();
    }

    /**
     * Clears the device rows
     */
    private void clearDeviceRows() {
        // This removes the delete-all row, every other-device row and the other-devices header,
        // leaving the list section empty.
        removeDeleteAllRow();

        // deviceRows holds only the other-device rows. The "this device" header and row stay and
        // are handled by updateDeviceState.
        for (View row : deviceRows) {
            settingsContainer.removeView(row);
        }
        deviceRows.clear();


        // The header is cleared here so the next addDeviceRows creates a fresh one.
        if (otherDevicesHeader != null) {
            settingsContainer.removeView(otherDevicesHeader);
            otherDevicesHeader = null;
        }
    }

    /**
     * Removes the delete all row if it exists.
     */
    private void removeDeleteAllRow() {
        if (deleteAllRow != null) {
            settingsContainer.removeView(deleteAllRow);
            deleteAllRow = null;
        }
    }

    /**
     * Refreshes the device section of the settings.
     */
    private void refreshDeviceSection() {
        // A full device-state update, including the push, passcode and biometric toggles.
        updateDeviceState();
    }

    /**
     * Sets the string for the description of the two factor opt in row
     * <p>
     * The description is followed by the onboarding button title in the link color.
     *
     * @param descriptionTextView The text view to modify.
     */
    private void setTwoFactorDescription(MyChartTextView descriptionTextView) {
        SpannableStringBuilder styledString = new SpannableStringBuilder();
        styledString.append(getString(R.string.wp_two_factor_opt_in_setting_description));
        styledString.append(" ");
        SpannableString title = new SpannableString(getString(R.string.wp_two_factor_onboarding_button));

        // Color the title the link color
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            // The span covers the whole onboarding title, from 0 to its length. The description
            // text before it keeps the default color.
            title.setSpan(new ForegroundColorSpan(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR)),
                    0,
                    title.length(), 0);
        }
        styledString.append(title);

        descriptionTextView.setText(styledString);
        // The whole description, not just the colored title, opens the two-factor description
        // action.
        descriptionTextView.setOnClickListener(this);
    }

    /**
     * Binds the two factor email and SMS delivery setting to the layout
     *
     * @param optInRow      row to be bound
     * @param twoFactorInfo status information for two factor authentication
     */
    private void bindTwoFactorOptIn(View optInRow, IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo) {
        // When email/SMS opt-in is not allowed, the row is hidden and gets no click listener or
        // state.
        if (!twoFactorInfo.allowOptIn()) {
            // Don't allow opt in, hide the switch row
            optInRow.setVisibility(View.GONE);
            return;
        }

        optInRow.setOnClickListener(this);
        SwitchCompat optInSwitch = optInRow.findViewById(R.id.wp_two_factor_opt_in_setting_switch);
        MyChartTextView optInSwitchText = optInRow.findViewById(R.id.wp_two_factor_opt_in_setting_switch_text);
        optInSwitch.setChecked(twoFactorInfo.isOptedIn());

        final IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            UiUtil.setSwitchTint(optInSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        // The default title covers both email and SMS. Missing email delivery switches it to SMS
        // only. Otherwise, missing SMS delivery switches it to email only. If neither is
        // configured, the SMS-only title wins.
        optInSwitchText.setText(R.string.wp_two_factor_opt_in_email_sms_setting_title);

        if (!twoFactorInfo.isEmailDeliveryConfigured()) {
            optInSwitchText.setText(R.string.wp_two_factor_opt_in_sms_only_setting_title);
        } else if (!twoFactorInfo.isSMSDeliveryConfigured()) {
            optInSwitchText.setText(R.string.wp_two_factor_opt_in_email_only_setting_title);
        }

        ImageView deliveryMethodImage = optInRow.findViewById(R.id.wp_two_factor_opt_in_setting_icon);
        // The SMS icon is used unless SMS delivery is not configured, in which case the email icon
        // replaces it.
        deliveryMethodImage.setImageResource(R.drawable.wp_sms_delivery_method_icon);
        if (!twoFactorInfo.isSMSDeliveryConfigured()) {
            deliveryMethodImage.setImageResource(R.drawable.wp_email_delivery_method_icon);
        }
    }

    /**
     * Binds the two factor totp opt in setting to the layout
     *
     * @param optInTOTPRow  row to be bound
     * @param twoFactorInfo status information for two factor authentication
     */
    private void bindTotpOptIn(View optInTOTPRow, IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo) {
        // When TOTP opt-in is not allowed, the row is hidden and left unbound.
        if (!twoFactorInfo.allowOptInTOTP()) {
            // Don't allow opt in, hide the switch row
            optInTOTPRow.setVisibility(View.GONE);
            return;
        }
        optInTOTPRow.setOnClickListener(this);
        SwitchCompat optInTOTPSwitch = optInTOTPRow.findViewById(R.id.wp_two_factor_opt_in_totp_setting_switch);
        optInTOTPSwitch.setChecked(twoFactorInfo.isOptedInTOTP());

        final IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            UiUtil.setSwitchTint(optInTOTPSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    /**
     * Check whether the user can show proxy settings or not based on configurations
     * @return whether we can show proxy setting row
     */
    private boolean canShowProxySettings() {
        WebServer webServer = WebServer.currentServer;
        UserContext userContext = ContextProvider.getInstance().getUserContext(webServer, WPUser.getCurrentUserOrNull());
        // In a self-submitted app the server must allow proxy settings. In every case the
        // organization needs the home page feature and the user needs proxy subjects.
        return !(MyChartManager.isSelfSubmittedApp() && !webServer.isProxySettingAllowed()) &&
                (userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE) &&
                userContext.hasProxySubjects());
    }

    /**
     * Check if Infection Control is supported
     *
     * @return If infection control is enabled
     */
    private boolean isInfectionControlAllowed() {
        // With no logged-in user the covid row is never offered. Otherwise a patient context, the
        // component and an allowed access result are all required.
        UserContext userContext = WPUser.getUserContext();
        if (userContext.getUser() == null) {
            return false;
        }
        PatientContext patient = ContextProvider.getInstance().getPatientContext(WebServer.currentServer, userContext.getUser(), userContext.getUser().getPatient());
        IInfectionControlComponentAPI infectionControlAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        return patient != null && infectionControlAPI != null && infectionControlAPI.getInfectionControlAccess(patient) == ComponentAccessResult.ACCESS_ALLOWED;
    }
    //endregion

    //region Interface methods
    /**
     * Updates the UI for the Covid toggle.
     *
     * @param isChecked True if the covid toggle should be turned on.
     */
    public void setCovidChecked(boolean isChecked) {
        if (covidSwitch != null) {
            covidSwitch.setChecked(isChecked);
        }
    }

    /**
     * Sets Arrival Switch View Checked Or Not Checked and sets the icon for the current state
     */
    public void setArrivalEnabled(boolean isEnabled) {
        if (arrivalSwitch != null) {
            arrivalSwitch.setChecked(isEnabled);
        }
        if (arrivalIcon != null) {
            // The active icon is an animated drawable, so it is started as soon as it is set.
            if (isEnabled) {
                arrivalIcon.setImageResource(R.drawable.wp_icon_geo_monitored_active_animated);
                ((Animatable) arrivalIcon.getDrawable()).start();
            } else {
                arrivalIcon.setImageResource(R.drawable.wp_icon_geo_monitored_inactive);
            }
        }
    }
    //endregion

    //region Overridden method
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement AccountSettingsListener. Any other host fails at attach time
        // with a ClassCastException.
        if (context instanceof AccountSettingsListener) {
            listener = (AccountSettingsListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + AccountSettingsListener.class.getName());
        }
    }

    @Override
    public void onClick(View view) {

        // Clicks are ignored while no listener is attached. The default person row opens its
        // dialog here, not through the listener.
        if (listener != null) {
            if (view.getId() == R.id.wp_push_checkcontainer) {
                listener.onPushToggled();
            } else if (view.getId() == R.id.wp_prelogin_covid_checkcontainer) {
                listener.onCovidToggled();
            } else if (view.getId() == R.id.wp_device_removealllogins) {
                listener.onRemoveAllLoginsClick();
            } else if (view.getId() == R.id.wp_RemoveDeviceButton) {
                listener.onRemoveDeviceClick((Device) view.getTag(R.id.wp_key_tag_device));
            } else if (view.getId() == R.id.wp_update_container) {
                listener.onContactInfoClick();
            } else if (view.getId() == R.id.wp_communication_preferences) {
                listener.onCommunicationPrefsClick();
            } else if (view.getId() == R.id.wp_apt_arrival_setting_container) {
                listener.onArrivalSettingClick();
            } else if (view.getId() == R.id.wp_password_change_row) {
                 listener.onPasswordChangeClick();
            } else if (view.getId() == R.id.wp_language_change_row) {
                listener.onLanguageChange();
            } else if (view.getId() == R.id.wp_personalize_row) {
                 listener.onPersonalizeClick();
            } else if (view.getId() == R.id.wp_passcode_change) {
                listener.onPasscodeChangeClick();
            } else if (view.getId() == R.id.wp_passcode_container) {
                listener.onPasscodeContainerClick();
            } else if (view.getId() == R.id.wp_biometric_row) {
                listener.onBiometricToggled();
            } else if (view.getId() == R.id.wp_community_manage_my_accounts_container) {
                listener.onCommunityAccountsClick();
            } else if (view.getId() == R.id.wp_family_access_container) {
                listener.onFamilyAccessClick();
            } else if (view.getId() == R.id.wp_two_factor_opt_in_setting_row) {
                listener.onTwoFactorOptInClick();
            } else if (view.getId() == R.id.wp_two_factor_opt_in_totp_setting_row) {
                listener.onTotpOptInClick();
            } else if (view.getId() == R.id.wp_two_factor_opt_in_setting_description) {
                listener.onTwoFactorDescriptionClick();
            } else if (view.getId() == R.id.wp_default_person_setting_container) {
                showDefaultPersonDialog();
            } else if (view.getId() == R.id.wp_deactivate_act_button) {
                listener.onDeactivateClick();
            } else if (view.getId() == R.id.wp_copyright_row) {
                listener.onCopyrightClick();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a host listener there is no data to show, so no view is created.
        if (listener == null) {
            return null;
        }

        deviceContainer = (ViewGroup) inflater.inflate(R.layout.wp_act_device, container, false);

        Device currentDevice = listener.getCurrentDevice();
        List deviceList = listener.getDeviceList();
        // The total counts the listed devices plus the current device when there is one. For
        // example, 2 listed devices and a current device give 3. The delete-all row appears only
        // when this total is above 1.
        int userDevices = deviceList.size();

        if (currentDevice != null) {
            userDevices++;
        }

        GetPatientPreferencesResponse storedPrefs = listener.getPatientPreferences();
        // A missing preferences response is replaced by an empty one, so the contact and
        // communication rows can still read email and phone.
        GetPatientPreferencesResponse prefs = storedPrefs == null ? new GetPatientPreferencesResponse() : storedPrefs;
        IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation = listener.getTwoFactorInformation();


        // The empty-device message is used only when all three conditions hold. In that case
        // settingsContainer is never assigned and no settings rows are built.
        if (!AccountSettingsUtil.isPushNotificationAvailable()
                && userDevices == 0
                && !LoginStateHelper.isLoggedIn()) {
            // Add a message saying there are no devices associated with this account.
            addEmptyDeviceMessage(inflater);
        } else {
            // Find the container for the rows.
            settingsContainer = (ViewGroup) deviceContainer.findViewById(R.id.wp_device_container);

            addSettingsRows(inflater, currentDevice, deviceList, userDevices, prefs,
                            twoFactorInformation);
        }

        return deviceContainer;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes onClick, onResume and the helper methods do nothing after
        // detach.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listener != null && pushSwitch != null) {
            Device currentDevice = listener.getCurrentDevice();
            // The push state is re-evaluated on every resume so the switch follows the system
            // notification setting as well as the device status.
            boolean initPush = isPushEnabled(currentDevice);

            pushSwitch.setChecked(initPush);
        }

    }
    //endregion

    //region Public helper methods.
    void reloadDeviceList() {
        // Clear the devices.
        clearDeviceRows();
        // After clearing, this re-syncs the "this device" section before the empty-device message
        // is considered.
        updateDeviceState();

        // Add a message saying there are no devices associated with this account.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // addEmptyDeviceMessage adds nothing when push notifications are available.
        addEmptyDeviceMessage(inflater);
    }

    /**
     * Removes a device row.
     *
     * @param uidToRemove The unique identifier of the row that should be removed.
     */
    void removeDeviceRow(String uidToRemove) {
        if (listener != null) {
            Device currentDevice = listener.getCurrentDevice();
            int deviceListSize = listener.getDeviceList().size();
            // The count starts from the listener's list as it stands when this is called, and the
            // current device adds one. Below 2 the delete-all row is removed. Below 1, and only
            // when not logged in, the empty-device message is shown.
            int deviceCount = deviceListSize;

            // With no current device, updateDeviceState takes out any "this device" header and row
            // and resets the passcode, biometric, covid and push toggles.
            if (currentDevice == null) {
                // Need to check if this device was set up before or not.
                refreshDeviceSection();
            }

            // Remove the device with the specified ID.
            View childToRemove = settingsContainer.findViewWithTag(uidToRemove);
            if (childToRemove != null) {
                settingsContainer.removeView(childToRemove);
            }

            // An empty list also removes the other-devices header and the delete-all row, not only
            // the single row found above.
            if (deviceListSize == 0) {
                // Removing all devices.
                clearDeviceRows();
            }

            if (currentDevice != null) {
                deviceCount++;
            }

            if (deviceCount < 2) {
                removeDeleteAllRow();

                if (deviceCount < 1 && !LoginStateHelper.isLoggedIn()) {
                    // The last device was removed.
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    addEmptyDeviceMessage(inflater);
                }
            }
        }
    }

    /**
     * Updates the UI for the device state.
     */
    void updateDeviceState() {
        // This syncs the "this device" section and the toggles with the listener's current device.
        // It adds or removes the header and row as the device appears or disappears.
        if (listener != null) {
            Device currentDevice = listener.getCurrentDevice();
            if (currentDevice != null) {
                if (thisDeviceRow == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    addThisDeviceRow(inflater, currentDevice);

                    // Another device in the list means the total is now at least 2, so the
                    // delete-all row is added if it is missing.
                    if (deleteAllRow == null && listener.getDeviceList().size() > 0) {
                        addDeleteAllRow(inflater);
                    }

                    // Once this device is shown, the existing list header is relabelled to "other
                    // devices". The else branch reverts it to "my devices".
                    if (otherDevicesHeader != null) {
                        otherDevicesHeader.setText(R.string.wp_device_myotherdevices);
                    }
                }

                // This sets the switch from the device's push status alone. isPushEnabled also
                // requires system notifications to be enabled.
                if (Device.PnStatus.ON.equals(currentDevice.getPushStatus())) {
                    if (pushSwitch != null) {
                        pushSwitch.setChecked(true);
                    }
                } else {
                    if (pushSwitch != null) {
                        pushSwitch.setChecked(false);
                    }
                }

                setPasscodeState(isPasscodeEnabled());
                setBiometricChecked(isBiometricEnabled());
            } else {
                if (pushSwitch != null) {
                    pushSwitch.setChecked(false);
                }

                // Both the header and the row are removed and their fields cleared. This lets a
                // later call re-add them through addThisDeviceRow.
                if (thisDeviceRow != null) {
                    settingsContainer.removeView(thisDeviceRow);
                    settingsContainer.removeView(thisDeviceHeader);
                    thisDeviceRow = null;
                    thisDeviceHeader = null;

                    if (otherDevicesHeader != null) {
                        otherDevicesHeader.setText(R.string.wp_device_mydevices);
                    }
                }

                // Without a current device, the passcode, biometric and covid toggles are all
                // shown off, whatever is stored.
                setPasscodeState(false);
                setBiometricChecked(false);
                setCovidChecked(false);
            }
        }
    }
    //endregion
}

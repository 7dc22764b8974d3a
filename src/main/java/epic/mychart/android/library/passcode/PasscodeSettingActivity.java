/*
 * Builds a numeric passcode screen in code. When OK is tapped with at least four digits, it
 * registers this device for the current user. Only a successful registration stores the username,
 * passcode and device token and closes the screen with RESULT_OK; any other result leaves it open
 * with nothing stored.
 */
package epic.mychart.android.library.passcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsManager;
import epic.mychart.android.library.accountsettings.AddDeviceResponse;
import epic.mychart.android.library.customobjects.CustomObject;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.JsonSerializer;
import epic.mychart.android.library.utilities.PreferenceReader;
import epic.mychart.android.library.utilities.UrlUtils;

/**
 * Setting the passcode that logs the current user in on this device.
 */
public class PasscodeSettingActivity extends AppCompatActivity {
    private static final String EXTRA_IS_SETUP = "isSetup";

    public static Intent makeIntent(Context context, boolean isSetup) {
        return new Intent(context, PasscodeSettingActivity.class).putExtra(EXTRA_IS_SETUP, isSetup);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wp_account_settings_passcode_title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText passcode = new EditText(this);
        // Number input with the password variation, so digits are masked as they are typed.
        passcode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button save = new Button(this);
        save.setText(R.string.wp_generic_ok);
        save.setOnClickListener(v -> {
            // With fewer than four characters the tap does nothing and no request is sent.
            if (passcode.getText().length() >= 4) {
                // The username is read at tap time and reused when storing, so the token username
                // matches the account that was registered.
                String username = WPUser.getCurrentUserOrNew().getUsername();
                // The passcode logs in with the device token the server hands out for this device.
                AccountSettingsManager.registerDevice(username, "", false, new AccountSettingsManager.AddDeviceCallback() {
                    @Override
                    public void onResponse(String response) {
                        // A null or empty response is treated like a failed parse: added stays
                        // null and nothing is stored.
                        AddDeviceResponse added = UrlUtils.isNullOrEmpty(response) ? null
                                : (AddDeviceResponse) JsonSerializer.parse(response, "AddDeviceResponse", AddDeviceResponse.class);
                        if (added != null && added.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                            // The three values are written together only after success, so here a
                            // passcode is never stored without its device token.
                            PreferenceReader.setTokenUsername(username);
                            PreferenceReader.setPasscode(passcode.getText().toString());
                            PreferenceReader.setDeviceToken(added.getDeviceToken());
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    // Errors change nothing, so the screen stays open and OK can be tapped again.
                    @Override
                    public void onError(CustomObject customObject) {
                    }
                });
            }
        });
        layout.addView(passcode);
        layout.addView(save);
        setContentView(layout);
    }
}

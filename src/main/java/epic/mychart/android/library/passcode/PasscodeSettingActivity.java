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
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.PreferenceReader;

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
        passcode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button save = new Button(this);
        save.setText(R.string.wp_generic_ok);
        save.setOnClickListener(v -> {
            if (passcode.getText().length() >= 4) {
                PreferenceReader.setTokenUsername(WPUser.getCurrentUserOrNew().getUsername());
                PreferenceReader.setPasscode(passcode.getText().toString());
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(passcode);
        layout.addView(save);
        setContentView(layout);
    }
}

package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * Changing the password (also when it has expired), on the portal's password page.
 */
public class PasswordChangeActivity extends MyChartActivity {
    public enum PasswordChangeType {
        Change,
        PasswordExpiryRef
    }

    private static final String EXTRA_TYPE = "passwordChangeType";

    public static Intent makeIntent(Context context, PasswordChangeType type) {
        return new Intent(context, PasswordChangeActivity.class).putExtra(EXTRA_TYPE, type.name());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWebPage(savedInstanceState, "passwordchange", null);
    }
}

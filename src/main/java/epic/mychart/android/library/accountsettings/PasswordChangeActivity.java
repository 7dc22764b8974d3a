/*
 * Runs the password change on the portal's passwordchange page. A listener attached to the web
 * fragment watches each page load. When the confirmation page appears, it records the change,
 * broadcasts the result and closes. Leaving without changing sends an unchanged result from
 * onDestroy instead. Broadcasts go out only for the expired-password type, and the changed flag
 * keeps the result from being sent twice.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivitra.patientengagement.authentication.login.utilities.PasswordChangeReceiver;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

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
    /**
     * Set when the confirmation page loads; it keeps onDestroy from sending a second broadcast.
     */
    private boolean changed;

    public static Intent makeIntent(Context context, PasswordChangeType type) {
        // The type travels as its enum name, which sendComplete compares as a string.
        return new Intent(context, PasswordChangeActivity.class).putExtra(EXTRA_TYPE, type.name());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portal shows its "passwordchanged" page once the password is changed.
        getSupportFragmentManager().addFragmentOnAttachListener((fm, fragment) ->
                ((MyChartWebViewFragment) fragment).setWebViewFragmentManager(new MyChartWebViewFragmentManager() {
                    @Override
                    public void onPageLoaded(MyChartWebViewFragment page, String url) {
                        // Only the last path segment is checked, so a URL ending in
                        // "/passwordchanged?x=1" still matches.
                        if ("passwordchanged".equals(Uri.parse(url).getLastPathSegment())) {
                            changed = true;
                            sendComplete();
                            finish();
                        }
                    }
                }));
        showWebPage(savedInstanceState, "passwordchange", null);
    }

    @Override
    protected void onDestroy() {
        // isFinishing separates a real exit from a configuration change, so a rotation sends
        // nothing.
        if (isFinishing() && !changed) {
            sendComplete();
        }
        super.onDestroy();
    }

    /** The login waits for an expired password's change: it goes on once changed, and ends if the page is left without. */
    private void sendComplete() {
        // The Change type never broadcasts; only PasswordExpiryRef reports the result, as true or
        // false.
        if (PasswordChangeType.PasswordExpiryRef.name().equals(getIntent().getStringExtra(EXTRA_TYPE))) {
            BroadcastManager.sendBroadcast(this, new Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PASSWORD_CHANGE_COMPLETE")
                    .putExtra(PasswordChangeReceiver.EXTRA_PASSWORD_CHANGED, changed));
        }
    }
}

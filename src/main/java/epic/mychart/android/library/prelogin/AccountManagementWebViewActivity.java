/*
 * Opens an organization's sign-up or username/password recovery page in a bare WebView screen.
 * makeIntent picks the page URL from the given WebServer entry by the requested type and passes it
 * in the intent under EXTRA_URL. onCreate reads that extra back, resolves it with ServerAddress
 * and loads it.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.ServerAddress;

/**
 * The organization's own pages for signing up and recovering a username or password.
 */
public class AccountManagementWebViewActivity extends AppCompatActivity {
    public enum AcctManagementType {
        UsernameRecovery,
        PasswordRecovery,
        ResetPasswordOnMaxPasswordAttemptsExceeded,
        SignUp
    }

    /**
     * Key under which makeIntent stores the page URL and onCreate reads it back; both sides must
     * use the same key.
     */
    private static final String EXTRA_URL = "url";

    public static Intent makeIntent(Context context, WebServer webServer, AcctManagementType type, IPETheme theme) {
        String url;
        switch (type) {
            case SignUp:
                url = webServer.getSignUpUrl();
                break;
            case UsernameRecovery:
                url = webServer.getUsernameRecoveryUrl();
                break;
            // Covers both PasswordRecovery and ResetPasswordOnMaxPasswordAttemptsExceeded, so a
            // lockout after too many password attempts opens the same password recovery page.
            default:
                url = webServer.getPasswordRecoveryUrl();
                break;
        }
        return new Intent(context, AccountManagementWebViewActivity.class).putExtra(EXTRA_URL, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps link clicks inside this WebView; without a client, clicks
        // would leave the screen for an outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(ServerAddress.resolve(this, getIntent().getStringExtra(EXTRA_URL)));
    }
}

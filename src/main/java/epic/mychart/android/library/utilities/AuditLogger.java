package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.brivitra.patientengagement.core.utilities.AuditUtil;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.general.AuditEvent;

/**
 * Records the audit events of a session (login, logout, proxy switches, declined terms) and
 * writes them out on flush.
 */
public final class AuditLogger {
    private static final String TAG = "AuditLogger";
    private static final List<AuditEvent> sPending = new ArrayList<>();

    private AuditLogger() {
    }

    public static synchronized void log(AuditEvent event, boolean flushNow) {
        sPending.add(event);
        if (flushNow) {
            flush();
        }
    }

    public static void logEvent(AuditEvent event) {
        log(event, false);
    }

    public static void logLogin(Context context, boolean isTokenLogin, boolean isSecondaryLogin, String username, boolean rememberPassword, boolean loginSuccess) {
        log(new AuditEvent(AuditUtil.LogType.Login, AuditUtil.CommandActionType.Put,
                (username == null ? "" : username) + (loginSuccess ? " succeeded" : " failed")), true);
    }

    public static void logLogout(Context context) {
        log(new AuditEvent(AuditUtil.LogType.Logout, AuditUtil.CommandActionType.Put, ""), true);
    }

    public static synchronized void flush() {
        for (AuditEvent event : sPending) {
            Log.i(TAG, event.getLogType() + " " + event.getCommandActionType() + " " + event.getDetail());
        }
        sPending.clear();
    }

    public static void launchPlayStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}

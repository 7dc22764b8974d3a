/*
 * Reports whether the app holds the location access that noticing appointment arrival needs, as an
 * AccessResult.
 */
package epic.mychart.android.library.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import epic.mychart.android.library.general.AccessResult;

/**
 * Whether arrival for appointments can be noticed: it needs the location permission.
 */
public final class AppointmentLocationManager {
    private AppointmentLocationManager() {
    }

    public static AccessResult getAccessResult(Context context) {
        // Either permission is enough: fine or coarse alone gives ACCESS_ALLOWED. Only when both
        // are missing does it return MISSING_APP_PERMISSION.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return AccessResult.MISSING_APP_PERMISSION;
        }
        return AccessResult.ACCESS_ALLOWED;
    }
}

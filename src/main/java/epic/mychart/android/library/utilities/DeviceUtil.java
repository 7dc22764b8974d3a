package epic.mychart.android.library.utilities;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import java.io.OutputStream;

import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * Saving files the user downloads into the device's Downloads.
 */
public final class DeviceUtil {
    public interface FileDownloadCallback {
        void onFailure();

        void onSuccess();

        void onCancel();
    }

    private DeviceUtil() {
    }

    /** Writes the contents to Downloads under the file path's name. */
    public static void downloadFile(MyChartActivity activity, ActivityResultLauncher<?> requestLauncher, String filePath, String mimeType,
                                    byte[] contents, boolean showToast, FileDownloadCallback callback) {
        if (contents == null) {
            callback.onCancel();
            return;
        }
        String name = filePath.substring(filePath.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
        values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        try {
            Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                callback.onFailure();
                return;
            }
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                out.write(contents);
            }
            if (showToast) {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show();
            }
            callback.onSuccess();
        } catch (Exception e) {
            callback.onFailure();
        }
    }
}

package epic.mychart.android.library.utilities;

import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.core.webservice.ServerAddress;
import com.brivitra.patientengagement.core.webservice.WebService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import epic.mychart.android.library.customobjects.CustomObject;

/**
 * Downloads a text document in the background and hands it to the listener on the main thread.
 */
public class CustomAsyncTask {
    private final CustomAsyncTaskListener<String> mListener;

    public CustomAsyncTask(CustomAsyncTaskListener<String> listener) {
        mListener = listener;
    }

    /**
     * @param url     the document's address
     * @param retryDelayMillis wait before the one retry of a failed download
     */
    public void executeRequest(String url, int retryDelayMillis) {
        Handler main = new Handler(Looper.getMainLooper());
        WebService.getExecutor().execute(() -> {
            String result = null;
            String error = null;
            for (int attempt = 0; attempt < 2 && result == null; attempt++) {
                try {
                    if (attempt > 0) {
                        Thread.sleep(retryDelayMillis);
                    }
                    result = download(ServerAddress.resolve(url));
                } catch (Exception e) {
                    error = e.getMessage();
                }
            }
            String body = result;
            String message = error;
            main.post(() -> {
                if (body != null) {
                    mListener.onTaskComplete(body);
                } else {
                    mListener.onTaskFailed(new CustomObject(message));
                }
            });
        });
    }

    private static String download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}

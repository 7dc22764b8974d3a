/*
 * Every request goes through send. It joins the organization URL to a relative path, sends a JSON
 * body as POST or sends a GET when there is no body, and parses a 200 reply as a JSON object. Any
 * other status, or a network failure, becomes an IOException. The public methods build their
 * bodies or query strings on the caller's thread. They run the call on one shared single-thread
 * executor, so requests go out one at a time in the order made, and they deliver listener
 * callbacks on the main looper. HealthDataSyncService reuses post for the reading upload itself.
 */
package epic.mychart.android.library.healthlinks;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CustomObject;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.utilities.PreferenceReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Health links requests to the organization's server: account info, Google authorization, link
 * and unlink, and what the server already holds before readings are sent. Requests run on a
 * background thread; listeners are called on the main thread.
 */
public class HealthLinksSync {

    public interface TokenListener {
        void onError();

        void onSuccess(TokenResult result);
    }

    public interface ResultListener {
        void onError(CustomObject error);

        void onSuccess(String result);
    }

    public interface SyncListener {
        void onLoaded();

        void onError(CustomObject error);
    }

    public interface SyncDataListener {
        void onSyncData(Map entries);
    }

    /**
     * With one thread, queued requests run strictly in submission order, and a slow request holds
     * up every later one.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * All listener callbacks go through this handler, so listeners may touch the UI.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String getClientId(Context context) {
        return context.getString(R.string.wp_google_fit_client_id);
    }

    public static String getClientSecret(Context context) {
        return context.getString(R.string.wp_google_fit_client_secret);
    }

    /**
     * Exchanges a Google server auth code for the tokens syncing uses.
     */
    public static void authorize(Activity activity, String orgId, String clientId, String clientSecret, String authCode, TokenListener listener) {
        // If the body cannot be built, onError runs at once on the caller's thread rather than
        // through the main handler.
        JSONObject body = new JSONObject();
        try {
            body.put("orgId", orgId).put("clientId", clientId).put("clientSecret", clientSecret).put("authCode", authCode);
        } catch (JSONException e) {
            listener.onError();
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject json = post(HealthLinksManager.getUrl(), "healthlinks/authorize", body);
                // Missing keys do not count as errors: the tokens become empty strings and the
                // timestamp becomes 0.
                TokenResult result = new TokenResult(json.optString("refreshToken"), json.optString("serverToken"), json.optLong("timestamp"));
                mainHandler.post(() -> listener.onSuccess(result));
            } catch (IOException | JSONException e) {
                mainHandler.post(listener::onError);
            }
        });
    }

    /**
     * Links this device to the account for the source; the server answers with the link id.
     */
    public static void fetchLinkId(FlowsheetReadingExternalSource source, ResultListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("user", PreferenceReader.getUserIdentifier()).put("source", source.getValue())
                    .put("deviceName", Build.MANUFACTURER + " " + Build.MODEL).put("platform", "android");
        } catch (JSONException e) {
            // A body-building error is reported at once on the caller's thread, with an empty
            // CustomObject.
            listener.onError(new CustomObject());
            return;
        }
        // The listener gets the reply's "linkId" string, or an empty string if the key is absent.
        request("healthlinks/link", body, "linkId", listener);
    }

    /**
     * No listener is passed, so the request's outcome never reaches the caller; only a
     * JSONException thrown while building the body does.
     */
    public static void saveLink(String linkedId, String serverToken, long timestamp) throws JSONException {
        JSONObject body = new JSONObject().put("linkId", linkedId).put("serverToken", serverToken).put("timestamp", timestamp);
        request("healthlinks/savelink", body, "linkId", null);
    }

    /**
     * Unlinks a device: this one (the user identifier) or another (its device id).
     */
    public static void unlink(String id, FlowsheetReadingExternalSource source, ResultListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("id", id).put("source", source.getValue());
        } catch (JSONException e) {
            return;
        }
        // The listener receives the reply's "id" field.
        request("healthlinks/unlink", body, "id", listener);
    }

    /**
     * Asks the server for the newest reading it holds per row of this link and hands on, per row
     * asked for, only the readings newer than that.
     *
     * @param readings map of row id to its list of {@link FlowsheetReading}
     */
    public static void fetchSyncData(String url, String userIdentifier, String linkedId, Map readings, boolean wifiOnly, String rows,
                                     boolean manual, FlowsheetReadingExternalSource source, SyncDataListener listener) {
        // Everything below, including the filtering, runs on the executor thread; only the final
        // callback goes to the main thread.
        executor.execute(() -> {
            Map<Integer, List<FlowsheetReading>> entries = new HashMap<>();
            try {
                // The source value goes into the query unencoded, while the link id, user and rows
                // are URL-encoded.
                JSONObject latest = get(url, "healthlinks/syncdata?linkId=" + encode(linkedId) + "&user=" + encode(userIdentifier)
                        + "&source=" + source.getValue() + "&rows=" + encode(rows)).optJSONObject("latest");
                // Splits on commas followed by optional whitespace, so "32001, 32003" gives 32001
                // and 32003; an empty piece from a trailing comma is skipped.
                for (String row : rows.split(",\\s*")) {
                    if (row.isEmpty()) {
                        continue;
                    }
                    int rowId = Integer.parseInt(row);
                    // If the "latest" object or the row's key is missing, the cutoff is 0 and
                    // every reading of that row is kept. For example, with a cutoff of 1000,
                    // readings at 900, 1000 and 1500 leave only 1500, because the test is strictly
                    // greater.
                    long serverLatest = latest == null ? 0 : latest.optLong(row, 0);
                    List<FlowsheetReading> newReadings = new ArrayList<>();
                    // The lookup uses an Integer key, so the readings map must be keyed by Integer
                    // row ids; a map keyed by strings finds nothing here.
                    List<?> rowReadings = (List<?>) readings.get(rowId);
                    for (Object reading : rowReadings == null ? new ArrayList<>() : rowReadings) {
                        if (((FlowsheetReading) reading).getTimeMillis() > serverLatest) {
                            newReadings.add((FlowsheetReading) reading);
                        }
                    }
                    // Rows with nothing newer are left out, so the listener can receive an empty
                    // map.
                    if (!newReadings.isEmpty()) {
                        entries.put(rowId, newReadings);
                    }
                }
            } catch (IOException | JSONException e) {
                // Without the server's answer every reading is sent; the server keeps one of each.
                entries.putAll(readings);
            }
            // The listener is always called, with either the filtered map or the full map after a
            // failure.
            mainHandler.post(() -> listener.onSyncData(entries));
        });
    }

    /**
     * Loads the account info for the source; afterwards {@link ExternalAccountInfo#forSource} has it.
     */
    public static void loadLinkedData(String linkedId, FlowsheetReadingExternalSource source, SyncListener listener) {
        executor.execute(() -> {
            try {
                JSONObject json = get(HealthLinksManager.getUrl(), "healthlinks/account?source=" + source.getValue()
                        + "&linkId=" + encode(linkedId) + "&user=" + encode(PreferenceReader.getUserIdentifier()));
                // The account info is stored before onLoaded is posted, so the listener can read
                // it through forSource.
                ExternalAccountInfo.put(new ExternalAccountInfo(source, json));
                mainHandler.post(listener::onLoaded);
            } catch (IOException | JSONException e) {
                mainHandler.post(() -> listener.onError(new CustomObject()));
            }
        });
    }

    /**
     * A null listener is allowed, as saveLink uses it: the request is still sent and its result is
     * dropped.
     */
    private static void request(String path, JSONObject body, String resultKey, ResultListener listener) {
        executor.execute(() -> {
            try {
                // optString gives an empty string when resultKey is missing, so success does not
                // guarantee a value.
                String result = post(HealthLinksManager.getUrl(), path, body).optString(resultKey);
                if (listener != null) {
                    mainHandler.post(() -> listener.onSuccess(result));
                }
            } catch (IOException | JSONException e) {
                if (listener != null) {
                    mainHandler.post(() -> listener.onError(new CustomObject()));
                }
            }
        });
    }

    static JSONObject get(String url, String path) throws IOException, JSONException {
        return send(url, path, null);
    }

    static JSONObject post(String url, String path, JSONObject body) throws IOException, JSONException {
        return send(url, path, body);
    }

    private static JSONObject send(String url, String path, JSONObject body) throws IOException, JSONException {
        // A trailing slash is added only when it is missing: "x" becomes "x/" and "x/" stays as it
        // is, so the path is never doubled or run together. A null url leaves the path on its own.
        String base = url == null ? "" : url.endsWith("/") ? url : url + "/";
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Reaching either 30-second limit throws SocketTimeoutException, an IOException, which
        // HealthDataSyncService reports as TIMEOUT.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            // Without a body the connection keeps its default method, GET, and writes nothing.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Only 200 is accepted; any other status, including other 2xx codes, is thrown as an
            // IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The reply is copied 4096 bytes at a time until read returns -1 at the end of the
                // stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // The reply must be a JSON object; an empty body or a top-level array throws
                // JSONException.
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally {
            // The connection is disconnected on success and on every exception.
            connection.disconnect();
        }
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty string. Form encoding turns a space into "+", and "&" and "="
            // are escaped so the value cannot split the query.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}

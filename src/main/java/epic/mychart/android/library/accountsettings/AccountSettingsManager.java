/*
 * Static calls for the account's devices and secondary login on the server. service builds a
 * request to the web-services base URL plus a relative path, with the app's user agent. post adds
 * a JSON body and hands back the response text unchanged. Each public call reports through its
 * callback, and what the caller learns on failure differs by call. validatePasscode is the only
 * one that checks locally, on an AsyncTask.
 */
package epic.mychart.android.library.accountsettings;

import android.os.AsyncTask;
import android.os.Build;

import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartResponseProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import epic.mychart.android.library.customobjects.CustomObject;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.CustomAsyncTaskListener;
import epic.mychart.android.library.utilities.PreferenceReader;

/**
 * The account's devices and secondary login on the server: registering this device, listing and
 * removing the devices logged in to the account, and the passcode check.
 */
public final class AccountSettingsManager {
    /**
     * onResponse gets the server's reply text exactly as sent.
     */
    public interface AddDeviceCallback {
        void onResponse(String response);

        void onError(CustomObject customObject);
    }

    /**
     * Which method fires on failure depends on the call. The remove calls report through
     * onFailSave, and saveSecondaryLoginSetting through OnServerError.
     */
    public interface SaveCallback {
        void OnServerError(CustomObject customObject);

        void onFailSave();

        void onSave();
    }

    public interface DevicesCallback {
        void onDevices(List<Device> devices);

        void onError(CustomObject customObject);
    }

    /**
     * Shape of the GetDevices response: a single Devices array.
     */
    private static final class DeviceList {
        Device[] Devices;
    }

    private AccountSettingsManager() {
    }

    /** Secondary login (passcode, biometrics) is offered when the organization allows it. */
    public static boolean isSecondaryLoginSupported() {
        WebServer server = WebServer.currentServer;
        return server != null && server.allowsSecondaryLogin();
    }

    public static boolean arePushNotificationsSupported() {
        // Always true here, so push rows depend only on the user's security point.
        return true;
    }

    /** Checks the passcode off the main thread; the listener gets whether it matched. */
    public static AsyncTask validatePasscode(String username, String passcode, CustomAsyncTaskListener<Boolean> listener) {
        // The task starts right away. The returned AsyncTask is the running task, so the caller
        // can keep it to cancel it.
        return new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // A result code of 0 counts as a match; any other code is a mismatch.
                return PreferenceReader.tryPasscodeLogin(MyChartManager.applicationContext, username, passcode) == 0;
            }

            @Override
            protected void onPostExecute(Boolean valid) {
                // The listener may be null, in which case the result is dropped.
                if (listener != null) {
                    listener.onTaskComplete(valid);
                }
            }
        }.execute();
    }

    private static <T> WebService<T> service(String path) {
        // For example, "api/devices/GetDevices" is appended to the base URL.
        return new WebService<T>(false)
                .setUrl(MyChartManager.getUrlForWebServices() + path)
                .setUserAgent(UserAgentProvider.getInstance().getUserAgent());
    }

    private static WebService<String> post(String path, Map<String, Object> body) {
        return AccountSettingsManager.<String>service(path)
                .setRequestProcessor(WebProcessorProvider.getProcessor(RequestFormat.Json))
                .setRequestBody(body)
                .setResponseProcessor(new MyChartResponseProcessor<String>(null) {
                    @Override
                    public String processResponse(String response) {
                        return response;
                    }
                });
    }

    /** Registers this device for the user; the callback gets the server's answer as sent. */
    public static void registerDevice(String username, String name, boolean biometric, AddDeviceCallback callback) {
        Map<String, Object> body = new HashMap<>();
        // The same identifier that the activity matches against device uids to find this device.
        body.put("DeviceId", PreferenceReader.getDeviceIdentifier());
        // A null or empty name falls back to Build.MODEL.
        body.put("Name", name == null || name.isEmpty() ? Build.MODEL : name);
        body.put("Biometric", biometric);
        post("api/devices/AddDevice", body)
                .setCompleteListener(callback::onResponse)
                .setErrorListener(e -> callback.onError(new CustomObject(e != null ? e.getMessage() : null)))
                .run();
    }

    public static void saveSecondaryLoginSetting(boolean biometric, boolean passcode, SaveCallback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("Biometric", biometric);
        body.put("Passcode", passcode);
        post("api/devices/SaveSecondaryLoginSetting", body)
                .setCompleteListener(result -> callback.onSave())
                .setErrorListener(e -> callback.OnServerError(new CustomObject(e != null ? e.getMessage() : null)))
                .run();
    }

    /** The devices logged in to the account, this device included when it is registered. */
    public static void getDevices(DevicesCallback callback) {
        AccountSettingsManager.<DeviceList>service("api/devices/GetDevices")
                .setResponseProcessor(new MyChartJsonResponseProcessor<>(DeviceList.class, null))
                .setCompleteListener(list -> callback.onDevices(list != null && list.Devices != null ? new ArrayList<>(Arrays.asList(list.Devices)) : new ArrayList<>()))
                .setErrorListener(e -> callback.onError(new CustomObject(e != null ? e.getMessage() : null)))
                .run();
    }

    public static void removeDevice(String uid, SaveCallback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("Uid", uid);
        post("api/devices/RemoveDevice", body)
                .setCompleteListener(result -> callback.onSave())
                .setErrorListener(e -> callback.onFailSave())
                .run();
    }

    public static void removeAllDevices(SaveCallback callback) {
        // Sends an empty JSON object, since the call needs no arguments.
        post("api/devices/RemoveAllDevices", new HashMap<>())
                .setCompleteListener(result -> callback.onSave())
                .setErrorListener(e -> callback.onFailSave())
                .run();
    }

    /** The user's contact details; null when they cannot be loaded. */
    public static void getPatientPreferences(Consumer<GetPatientPreferencesResponse> onLoaded) {
        AccountSettingsManager.<GetPatientPreferencesResponse>service("api/preferences/GetPatientPreferences")
                .setResponseProcessor(new MyChartJsonResponseProcessor<>(GetPatientPreferencesResponse.class, null))
                .setCompleteListener(onLoaded::accept)
                .setErrorListener(e -> onLoaded.accept(null))
                .run();
    }
}

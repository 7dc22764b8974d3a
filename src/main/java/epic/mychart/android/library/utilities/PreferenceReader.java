package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * The stored login state: saved username and login id, passcode, device and biometric tokens,
 * secondary-login session, plus the generic settings the host app keeps. All of it lives in the
 * app's preference store.
 */
public final class PreferenceReader {
    private static final String KEY_SAVED_USERNAME = "Preference_SavedUsername";
    private static final String KEY_SAVED_LOGIN_ID = "Preference_SavedLoginId";
    private static final String KEY_TOKEN_USERNAME = "Preference_TokenUsername";
    private static final String KEY_DEVICE_TOKEN = "Preference_DeviceToken";
    private static final String KEY_BIOMETRIC_TOKEN = "Preference_BiometricToken";
    private static final String KEY_PASSCODE = "Preference_Passcode";
    private static final String KEY_PASSCODE_SALT = "Preference_PasscodeSalt";
    private static final String KEY_BIOMETRIC_ENABLED = "Preference_BiometricLoginEnabled";
    private static final String KEY_SECONDARY_SESSION = "Preference_SecondaryLoginSession";
    private static final String KEY_SECONDARY_STATE = "Preference_SecondaryLoginState";
    private static final String KEY_AUTO_LOGIN = "Preference_AutoLogin";
    private static final String KEY_TOKEN_LOGIN = "Preference_TokenLoginEnabled";
    private static final String KEY_OPTED_OUT = "Preference_OptedOut";
    private static final String KEY_EULA_ACCEPTED = "Preference_EULAAccepted_01";
    private static final String KEY_SAVED_SETTING = "Preference_SavedSetting";
    private static final String KEY_ENABLED_SETTING = "Preference_EnabledSetting";
    private static final String KEY_LAST_ACCOUNT_ID = "Preference_LastAccountId";
    private static final String KEY_DEVICE_IDENTIFIER = "Preference_DeviceIdentifier";
    private static final String ORG_SEPARATOR = "#";

    private PreferenceReader() {
    }

    private static SharedPreferences prefs() {
        return PreferenceUtils.getPreferences();
    }

    // ---- generic settings ----

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static String getString(String key, boolean unused) {
        return getString(key);
    }

    public static String getValue(String key, boolean unused) {
        return getString(key);
    }

    public static boolean hasPreference(String key) {
        return prefs().contains(key);
    }

    public static void putString(String key, String value, boolean onlyIfAbsent) {
        if (onlyIfAbsent && hasPreference(key)) {
            return;
        }
        PreferenceUtils.putString(key, value);
    }

    public static void setPreferenceValue(String key, String value) {
        PreferenceUtils.putString(key, value);
    }

    public static void removeKey(String key) {
        prefs().edit().remove(key).apply();
    }

    public static void setFlag(Boolean value) {
        prefs().edit().putBoolean(KEY_EULA_ACCEPTED, value != null && value).apply();
    }

    public static void clearFlag() {
        removeKey(KEY_EULA_ACCEPTED);
    }

    public static String getSavedValue() {
        return getString(KEY_SAVED_SETTING);
    }

    public static void saveSetting(String setting) {
        PreferenceUtils.putString(KEY_SAVED_SETTING, setting);
    }

    public static void setEnabledSetting(boolean enabled) {
        prefs().edit().putBoolean(KEY_ENABLED_SETTING, enabled).apply();
    }

    public static void setLastAccountId(String accountId) {
        PreferenceUtils.putString(KEY_LAST_ACCOUNT_ID, accountId);
    }

    public static String getDeviceIdentifier() {
        String id = getString(KEY_DEVICE_IDENTIFIER);
        if (id == null) {
            id = UUID.randomUUID().toString();
            PreferenceUtils.putString(KEY_DEVICE_IDENTIFIER, id);
        }
        return id;
    }

    public static String getUserIdentifier() {
        return getString(KEY_LAST_ACCOUNT_ID);
    }

    public static boolean isOptedOut() {
        return prefs().getBoolean(KEY_OPTED_OUT, false);
    }

    public static boolean canAutoLogin() {
        return prefs().getBoolean(KEY_AUTO_LOGIN, false);
    }

    public static boolean isTokenLoginEnabled() {
        return prefs().getBoolean(KEY_TOKEN_LOGIN, false);
    }

    /** Clears every stored preference. */
    public static void resetPreferences() {
        prefs().edit().clear().apply();
    }

    /** Forgets what the last login left behind: its account and its secondary-login session. */
    public static void resetLoginPreferences() {
        prefs().edit().remove(KEY_LAST_ACCOUNT_ID).remove(KEY_SECONDARY_SESSION).apply();
    }

    /** Removes every preference stored for the given org. */
    public static void removeOrgPreferences(String orgId) {
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            if (entry.getKey().endsWith(ORG_SEPARATOR + orgId)) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    // ---- secondary login ----

    public static void clearSecondaryLoginSession(Context context) {
        removeMatching(KEY_SECONDARY_SESSION);
    }

    public static void clearSecondaryLoginSessionForOrg(Context context, String orgId) {
        removeKey(KEY_SECONDARY_SESSION + ORG_SEPARATOR + orgId);
    }

    public static void resetSecondaryLoginState(Context context) {
        removeMatching(KEY_SECONDARY_STATE);
        prefs().edit().remove(KEY_DEVICE_TOKEN).remove(KEY_BIOMETRIC_TOKEN).remove(KEY_PASSCODE)
                .remove(KEY_PASSCODE_SALT).remove(KEY_BIOMETRIC_ENABLED).remove(KEY_TOKEN_USERNAME).apply();
    }

    public static void resetSecondaryLoginStateForOrg(Context context, String orgId) {
        removeKey(KEY_SECONDARY_STATE + ORG_SEPARATOR + orgId);
    }

    private static void removeMatching(String prefix) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    // ---- saved credentials, passcode and tokens ----

    public static String getSavedLoginId() {
        return getString(KEY_SAVED_LOGIN_ID);
    }

    public static String getSavedUsername() {
        return getString(KEY_SAVED_USERNAME);
    }

    public static String getPasscode() {
        return getString(KEY_PASSCODE);
    }

    public static String getPasscodeSalt() {
        return getString(KEY_PASSCODE_SALT);
    }

    /** Stores the passcode (salted hash) for the saved user. */
    public static void setPasscode(String passcode) {
        String salt = UUID.randomUUID().toString();
        prefs().edit().putString(KEY_PASSCODE_SALT, salt).putString(KEY_PASSCODE, hash(passcode, salt)).apply();
    }

    public static void setTokenUsername(String username) {
        prefs().edit().putString(KEY_TOKEN_USERNAME, username).putString(KEY_SAVED_USERNAME, username).apply();
    }

    /** Re-stores the device token for the passcode after the device was registered again. */
    public static void revalidatePasscode(Context context) {
        String deviceToken = getString(KEY_DEVICE_TOKEN);
        if (deviceToken != null) {
            PreferenceUtils.putString(KEY_BIOMETRIC_TOKEN, deviceToken);
        }
    }

    public static void setDeviceToken(String token) {
        PreferenceUtils.putString(KEY_DEVICE_TOKEN, token);
    }

    public static boolean isBiometricLoginEnabled() {
        return prefs().getBoolean(KEY_BIOMETRIC_ENABLED, false);
    }

    public static void setBiometricLoginEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply();
    }

    public static boolean isBiometricKeySaved() {
        return hasPreference(KEY_BIOMETRIC_TOKEN);
    }

    /** Biometric login is on and a token is kept for the user. */
    public static boolean biometricTokenExists(String username) {
        return isBiometricLoginEnabled() && UrlUtils.areEqual(username, getString(KEY_TOKEN_USERNAME)) && isBiometricKeySaved();
    }

    public static String getDeviceBiometricLoginToken(String username, Cipher cipher) {
        return biometricTokenExists(username) ? getString(KEY_BIOMETRIC_TOKEN) : null;
    }

    public static String getDeviceLoginToken(String username) {
        return UrlUtils.areEqual(username, getString(KEY_TOKEN_USERNAME)) ? getString(KEY_DEVICE_TOKEN) : null;
    }

    public static String getDeviceTokenLoginUsername(String username) {
        String tokenUsername = getString(KEY_TOKEN_USERNAME);
        return tokenUsername != null ? tokenUsername : username;
    }

    public static void updateBiometricTokenAndSyncWithPasscodeToken(String username) {
        if (UrlUtils.areEqual(username, getString(KEY_TOKEN_USERNAME))) {
            PreferenceUtils.putString(KEY_BIOMETRIC_TOKEN, getString(KEY_DEVICE_TOKEN));
        }
    }

    /**
     * Checks a passcode for the user: 0 when it matches the stored one, 1 when it does not, -1 when
     * the user has no passcode stored.
     */
    public static int tryPasscodeLogin(Context context, String username, String passcode) {
        String stored = getPasscode();
        String salt = getPasscodeSalt();
        if (stored == null || salt == null || !UrlUtils.areEqual(username, getSavedUsername())) {
            return -1;
        }
        return stored.equals(hash(passcode, salt)) ? 0 : 1;
    }

    private static String hash(String passcode, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((salt + passcode).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

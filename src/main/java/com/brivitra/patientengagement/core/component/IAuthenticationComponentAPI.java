/*
 * Contract for login, two-factor setup, restricted-access tokens, favorited organizations and
 * per-patient feature loading state. LoginRequest bundles the inputs for one login attempt.
 * FeatureLoadStatus, IDType and RestrictedAccessTokenType turn numeric codes into typed values,
 * and Gson reads them through their SerializedName strings. Restricted-access tokens are keyed by
 * RestrictedAccessTokenType and can be created, recreated, looked up, used to log in, and removed
 * from the device or from both device and server. The create and login calls report back through
 * listener interfaces, not return values.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public interface IAuthenticationComponentAPI extends IComponentAPI {

    public interface IRestrictedAccessToken {
        String getOrgId();

        String getUsername();

        boolean hasValues();
    }

    /**
     * Receives the outcome of loginWithRestrictedAccessToken: a PatientContext on success, or a
     * message on error.
     */
    public interface IRestrictedAccessTokenLoginListener {
        void onError(String message);

        void onLoginSuccess(PatientContext patientContext);
    }

    /**
     * Being Serializable, an instance can be put into a Bundle or Intent extra. The flags report
     * opt-in permission and state (plain and TOTP) and whether email or SMS delivery is
     * configured.
     */
    public interface ITwoFactorInformation extends Serializable {
        boolean allowOptIn();

        boolean allowOptInTOTP();

        boolean isEmailDeliveryConfigured();

        boolean isOptedIn();

        boolean isOptedInTOTP();

        boolean isSMSDeliveryConfigured();
    }

    /**
     * Listener passed to createRestrictedAccessToken and recreateRestrictedAccessTokenIfNeeded.
     */
    public interface ICreateRestrictedAccessTokenListener {
        void onError(String message);

        void onSuccess();
    }

    public enum FeatureLoadStatus {
        /**
         * Declaration order must match the numeric codes, because fromValue compares ordinals.
         * UNKNOWN must stay first at 0, and inserting a constant would shift every later code. An
         * out-of-range value such as 7 or -1 falls back to UNKNOWN.
         */
        @SerializedName("0") UNKNOWN,
        @SerializedName("1") FULLY_LOADED,
        @SerializedName("2") PARTIALLY_LOADED,
        @SerializedName("3") LOADING,
        @SerializedName("4") FAILED;

        /**
         * Scans values() in order; fromValue(2) returns PARTIALLY_LOADED, the constant at ordinal
         * 2.
         */
        public static FeatureLoadStatus fromValue(int value) {
            for (FeatureLoadStatus featureLoadStatus : values()) {
                if (featureLoadStatus.ordinal() == value) {
                    return featureLoadStatus;
                }
            }
            return UNKNOWN;
        }
    }

    public enum IDType {
        @SerializedName("0") UNKNOWN,
        @SerializedName("1") INTERNAL_ID,
        @SerializedName("2") CID,
        @SerializedName("3") NONE,
        @SerializedName("4") REL_ID;

        /**
         * Same ordinal scheme as FeatureLoadStatus: fromValue(4) gives REL_ID, and anything
         * outside 0..4 gives UNKNOWN.
         */
        public static IDType fromValue(int value) {
            for (IDType iDType : values()) {
                if (iDType.ordinal() == value) {
                    return iDType;
                }
            }
            return UNKNOWN;
        }
    }

    public static class LoginRequest {

        private final IPEPhonebookEntry entry;
        /**
         * Raw Optional that holds an IMyChartRefComponentAPI.SecondaryLoginMethod when the
         * seven-argument constructor ran, and is empty otherwise.
         */
        private Optional secondaryLoginMethod = Optional.empty();
        private final String username;

        public String getPassword() {
            return this.password;
        }

        private final String password;
        private final AuthType authType;
        private final boolean rememberLogin;
        private final boolean useBiometrics;

        /**
         * Runs the six-argument constructor first, then wraps the method with Optional.of, which
         * throws NullPointerException if secondaryLoginMethod is null.
         */
        public LoginRequest(IPEPhonebookEntry entry, String username, String password, AuthType authType, boolean rememberLogin, boolean useBiometrics, IMyChartRefComponentAPI.SecondaryLoginMethod secondaryLoginMethod) {
            this(entry, username, password, authType, rememberLogin, useBiometrics);
            this.secondaryLoginMethod = Optional.of(secondaryLoginMethod);
        }

        public LoginRequest(IPEPhonebookEntry entry, String username, String password, AuthType authType, boolean rememberLogin, boolean useBiometrics) {
            this.entry = entry;
            this.username = username;
            this.password = password;
            this.authType = authType;
            this.rememberLogin = rememberLogin;
            this.useBiometrics = useBiometrics;
        }

        /**
         * Sets useBiometrics to false and leaves the secondary login method empty.
         */
        public LoginRequest(IPEPhonebookEntry entry, String username, String password, AuthType authType, boolean rememberLogin) {
            this(entry, username, password, authType, rememberLogin, false);
        }

        public boolean isUseBiometrics() {
            return this.useBiometrics;
        }

        public boolean isRememberLogin() {
            return this.rememberLogin;
        }

        public String getUsername() {
            return this.username;
        }

        public AuthType getAuthType() {
            return this.authType;
        }

        public IPEPhonebookEntry getEntry() {
            return this.entry;
        }

        public Optional getSecondaryLoginMethod() {
            return this.secondaryLoginMethod;
        }

        public enum AuthType {
            PASSWORD,
            DEVICE_TOKEN,
            TOKEN,
            OAUTH_TOKEN
        }
    }

    public enum RestrictedAccessTokenType {
        /**
         * Unlike the ordinal-based enums, this one stores an explicit code: PreloginCovidStatus
         * has value 2 while its ordinal is 0.
         */
        @SerializedName("2") PreloginCovidStatus(2);
        
        private final int _value;

        /**
         * Matches on getValue(), not on the ordinal. fromValue(2) returns PreloginCovidStatus, and
         * any other value returns null instead of a fallback constant, so callers must null-check.
         */
        public static RestrictedAccessTokenType fromValue(int value) {
            for (RestrictedAccessTokenType restrictedAccessTokenType : values()) {
                if (restrictedAccessTokenType.getValue() == value) {
                    return restrictedAccessTokenType;
                }
            }
            return null;
        }

        public int getValue() {
            return this._value;
        }

        RestrictedAccessTokenType(int value) {
            this._value = value;
        }
    }

    void clearCurrentRestrictedAccessSession();

    void createRestrictedAccessToken(Context context, UserContext userContext, RestrictedAccessTokenType restrictedAccessTokenType, String value, ICreateRestrictedAccessTokenListener listener);

    void executeOrgSelectDeeplink(Context context, String link);

    IPETheme getCurrentPreLoginTheme();

    IPEOrganization getCurrentRestrictedAccessOrganization();

    List<IPEPhonebookEntry> getFavoritedOrgs();

    FeatureLoadStatus getFeatureLoadStatusForPatient(String patientId);

    Fragment getFragmentForTwoFactorOnboarding(UserContext userContext, ITwoFactorInformation twoFactorInformation);

    Fragment getFragmentForTwoFactorOptIn(UserContext userContext, ITwoFactorInformation twoFactorInformation);

    Fragment getFragmentForTwoFactorOptIn(UserContext userContext, String value);

    void getFullFeatureAccessInformation(Context context, Consumer consumer);

    Intent getIntentForTwoFactorAuthentication(Context context, UserContext userContext, ITwoFactorInformation twoFactorInformation);

    Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation twoFactorInformation);

    IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType restrictedAccessTokenType);

    String getSamlToken();

    boolean hasCurrentRestrictedAccessSession();

    boolean hasRestrictedAccessToken(RestrictedAccessTokenType restrictedAccessTokenType, String value);

    boolean isBiometricAvailable(Context context);

    void loadTwoFactorInformation(UserContext userContext, OnWebServiceCompleteListener<ITwoFactorInformation> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener);

    void loginWithRestrictedAccessToken(Context context, RestrictedAccessTokenType restrictedAccessTokenType, IPEPhonebookEntry entry, IPETheme theme, IRestrictedAccessTokenLoginListener listener);

    void recreateRestrictedAccessTokenIfNeeded(Context context, UserContext userContext, RestrictedAccessTokenType restrictedAccessTokenType, String value, ICreateRestrictedAccessTokenListener listener);

    void removeRestrictedAccessTokenFromDevice(RestrictedAccessTokenType restrictedAccessTokenType);

    void removeRestrictedAccessTokenFromDeviceAndServer(RestrictedAccessTokenType restrictedAccessTokenType, UserContext userContext);

    void setFavoritedOrgs(List list);

    boolean supportsTwoFactorOptIn(UserContext userContext);
}

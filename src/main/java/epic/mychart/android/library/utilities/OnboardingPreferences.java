package epic.mychart.android.library.utilities;

import android.content.Context;

/**
 * The pre-login onboarding flags: the EULA acceptance and the prompts already shown.
 */
public final class OnboardingPreferences {
    private OnboardingPreferences() {
    }

    public static void reset(Context context) {
        PreferenceUtils.getPreferences().edit()
                .remove("Preference_Show_Notification_Prompt")
                .remove("Preference_Show_Location_Prompt")
                .apply();
    }
}

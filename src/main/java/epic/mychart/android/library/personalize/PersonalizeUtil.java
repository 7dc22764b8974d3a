/*
 * Returns true only when a current user exists and holds the PERSONALIZE security point; with no
 * current user it returns false.
 */
package epic.mychart.android.library.personalize;

import epic.mychart.android.library.general.WPUser;

/**
 * Personalizing (nicknames and photos) is offered to users with the security point for it.
 */
public final class PersonalizeUtil {
    private PersonalizeUtil() {
    }

    public static boolean isPersonalizeAvailable() {
        WPUser user = WPUser.getCurrentUserOrNull();
        return user != null && user.hasSecurityPoint("PERSONALIZE");
    }
}

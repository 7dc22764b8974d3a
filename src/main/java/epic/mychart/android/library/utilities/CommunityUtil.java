package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.util.Collections;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.WPUser;

/**
 * Linked accounts at other organizations ("community"), for users whose organization offers them.
 */
public final class CommunityUtil {
    static final String SECURITY_POINT = "MANAGELINKEDACCOUNTS";

    private CommunityUtil() {
    }

    public static boolean isCommunityEnabled() {
        WPUser user = WPUser.getCurrentUserOrNull();
        return user != null && user.hasSecurityPoint(SECURITY_POINT);
    }

    public static boolean isCommunityAvailable() {
        return isCommunityEnabled();
    }

    public static boolean isManageMyAccountsAvailable() {
        return isCommunityAvailable();
    }

    /** The portal's linked-accounts page, opened at the part the update context names. */
    public static Intent getManageMyAccountIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        MyChartWebArgs args = new MyChartWebArgs(WPUser.getUserContext(), WPUser.getActivePatientContext(), "community",
                Collections.singletonList(new Parameter("context", updateContext.name())));
        return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(args, null, null, MyChartWebViewFragment.ButtonStyle.CLOSE));
    }
}

/*
 * Contract for deep links. Links come in as strings or a Uri and become IDeepLink objects through
 * parseDeepLink or the createDeepLink factories. They are opened through handleDeepLink,
 * launchDeepLink, handleDeepLinkWithParams, navigateToDeepLink or tryOpenDeepLink, each of which
 * returns a boolean. Pending and last links are exposed by getters, and clearPendingDeepLink and
 * resetDeepLinkState act on that state.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.session.IPEPerson;

import java.util.Map;
import java.util.Set;

public interface IDeepLinkComponentAPI extends IComponentAPI {
    Intent buildDeepLinkIntent(String link, Context context);

    void clearPendingDeepLink();

    ComponentAccessResult checkDeepLinkAccess(String identifier, IPEPerson person);

    IDeepLink createDeepLink(DeepLinkFeatureIdentifier featureIdentifier, Map<String, String> parameters);

    /**
     * The flag is a boxed Boolean, so the signature accepts null as well as true or false.
     */
    IDeepLink createDeepLinkWithFlag(DeepLinkFeatureIdentifier featureIdentifier, Map<String, String> parameters, Boolean flag);

    IDeepLink getCurrentDeepLink();

    String getLastDeepLink();

    String getPendingDeepLinkUrl();

    boolean handleDeepLink(Context context, String link);

    boolean launchDeepLink(Context context, String link, Map<DeepLinkParam, Object> parameters, Set<DeepLinkOption> options);

    boolean handleDeepLinkWithParams(Context context, String link, Map<DeepLinkParam, Object> parameters);

    boolean navigateToDeepLink(Context context, IDeepLink deepLink, int code, Fragment fragment);

    IDeepLink parseDeepLink(Uri uri);

    void resetDeepLinkState();

    boolean tryOpenDeepLink(Context context, IDeepLink deepLink);
}

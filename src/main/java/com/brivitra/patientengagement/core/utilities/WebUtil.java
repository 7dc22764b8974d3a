/*
 * URL helpers: taking a URL's origin, joining a relative path onto the application's base URL, and
 * opening a link in an external activity. resolveUrl leaves the URL unchanged whenever it cannot
 * resolve it.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;

import epic.mychart.android.library.general.WebLinkOptions;

public final class WebUtil {
    private WebUtil() {
    }

    /**
     * The scheme and host of a URL, without its path: "https://host/a/b" gives "https://host".
     */
    public static String getPathlessDomain(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        // Uses the authority rather than the host, so a port such as :8443 stays in the result.
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    /**
     * Resolves a relative URL against the application's base URL.
     */
    public static String resolveUrl(Context context, String url) {
        // A URL that already has a scheme counts as absolute and comes back as it is.
        if (url == null || Uri.parse(url).getScheme() != null) {
            return url;
        }
        IApplicationComponentAPI application = ComponentAPIUtilKt.getApplicationComponentAPI();
        String baseUrl = application != null ? application.getBaseUrl() : "";
        if (StringUtils.isNullOrEmpty(baseUrl)) {
            return url;
        }
        // Exactly one slash joins the two parts: a base ending in "app/" and the path "/x" give
        // "app/x".
        return baseUrl.replaceAll("/+$", "") + "/" + url.replaceAll("^/+", "");
    }

    /**
     * Opens the URL in the browser. The options hold no choices yet: the link
     * opens as it is.
     */
    public static void openUrl(Context context, String url, WebLinkOptions options) {
        if (context == null || StringUtils.isNullOrEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start an activity from a non-activity context, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

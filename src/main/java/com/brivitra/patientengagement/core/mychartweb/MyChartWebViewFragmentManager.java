/*
 * Base class of empty hooks that a feature overrides to react to a MyChartWebViewFragment. By
 * default only handleDeepLink does work, opening the link through the deep link component. The
 * fragment may construct its manager by reflection from the stored class and then hand it the
 * bundle from getArgs, so a subclass keeps any state it needs in that bundle and needs a
 * no-argument constructor.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.Collections;
import java.util.List;

/**
 * Hooks a feature adds to a MyChartWebViewFragment: the fragment calls them over its life, on
 * page loads, broadcasts and deep links. The arguments bundle travels with the fragment, so the
 * fragment can rebuild the manager from its class and arguments.
 */
public class MyChartWebViewFragmentManager {
    /**
     * Starts empty and is never null, because setArgs swaps a null for a new bundle. The fragment
     * puts this bundle into its own arguments.
     */
    private Bundle mArgs = new Bundle();

    public MyChartWebViewFragmentManager() {
    }

    public Bundle getArgs() {
        return mArgs;
    }

    public void setArgs(Bundle args) {
        mArgs = args != null ? args : new Bundle();
    }

    /**
     * A disabled manager still follows the fragment's life, but gets no page load, broadcast or
     * deep link calls.
     */
    public boolean isEnabled() {
        // Enabled by default; a subclass overrides this to stop page, broadcast and deep link
        // calls.
        return true;
    }

    public void onFragmentCreated(MyChartWebViewFragment fragment) {
    }

    public void onFragmentShown(MyChartWebViewFragment fragment) {
    }

    public void onFragmentResumed(MyChartWebViewFragment fragment) {
    }

    public void onFragmentPaused(MyChartWebViewFragment fragment) {
    }

    public void onFragmentStopped(MyChartWebViewFragment fragment) {
    }

    public void onFragmentDestroyed(MyChartWebViewFragment fragment) {
    }

    public void onPageLoaded(MyChartWebViewFragment fragment, String url) {
    }

    /**
     * The broadcast actions the fragment listens for while it is shown.
     */
    public List<String> getBroadcastActions() {
        // Empty by default, so the fragment registers no receiver.
        return Collections.emptyList();
    }

    public void onBroadcastReceived(MyChartWebViewFragment fragment, String broadcastAction) {
    }

    /**
     * Opens a deep link the page navigated to, through the deep link component.
     */
    public void handleDeepLink(MyChartWebViewFragment fragment, IDeepLink deepLink, PEOrganizationInfo organizationInfo) {
        // The fragment's context is null once the fragment is detached, and in that case the link
        // is dropped.
        Context context = fragment.getContext();
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (context != null && deepLinkAPI != null) {
            deepLinkAPI.tryOpenDeepLink(context, deepLink);
        }
    }
}

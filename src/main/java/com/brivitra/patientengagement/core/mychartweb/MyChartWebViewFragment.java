/*
 * Shows a MyChart web page in a fragment and routes its events to a pluggable manager. The static
 * factories pack the MyChartWebArgs, title, button style and the manager's class and arguments
 * into the fragment arguments. onViewCreated asks loadMyChartWebUrl for the URL and then loads or
 * posts it into the WebView built in onCreateView. The WebViewClient sends finished pages, non-web
 * links and intercepted requests to onPageFinished, handleDeepLink and WebViewDeepCache. The
 * manager is held in a field but can be rebuilt by reflection from the arguments, and page,
 * broadcast and deep link calls reach it only while it reports itself enabled.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import kotlin.Unit;

/**
 * Shows a MyChart web page: it gets the page's URL for its MyChartWebArgs from the server, loads
 * it in a WebView with the app's headers, and calls its MyChartWebViewFragmentManager on its life
 * events, page loads, broadcasts and deep links.
 */
public class MyChartWebViewFragment extends Fragment {
    /**
     * Keys of the fragment arguments bundle; every value stored under them is read back within
     * this class.
     */
    public static final String KEY_WEBVIEW_ARGS = "MyChartWebViewFragment.KEY_WEBVIEW_ARGS";
    public static final String KEY_TITLE = "MyChartWebViewFragment.KEY_TITLE";
    public static final String KEY_MANAGER_CLASS = "MyChartWebViewFragment.KEY_MANAGER_CLASS";
    public static final String KEY_MANAGER_ARGS = "MyChartWebViewFragment.KEY_MANAGER_ARGS";
    public static final String KEY_BUTTON_STYLE = "MyChartWebViewFragment.KEY_BUTTON_STYLE";
    public static final String KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED = "MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED";
    public static final String KEY_SHOW_GLOBAL_MENU = "MyChartWebViewFragment.KEY_SHOW_GLOBAL_MENU";
    public static final String KEY_SHOW_CLOSE_BUTTON = "MyChartWebViewFragment.KEY_SHOW_CLOSE_BUTTON";

    /**
     * The button the page offers to leave it.
     */
    public enum ButtonStyle {
        /**
         * These ints are what the arguments bundle stores; fromValue maps them back to constants.
         */
        NONE(0),
        CLOSE(1),
        FINISH_LATER(2);

        private final int mValue;

        ButtonStyle(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Any unknown int falls back to NONE, including the 0 that getInt gives for a missing key.
         * For example, fromValue(2) gives FINISH_LATER and fromValue(7) gives NONE.
         */
        public static ButtonStyle fromValue(int value) {
            for (ButtonStyle style : values()) {
                if (style.mValue == value) {
                    return style;
                }
            }
            return NONE;
        }
    }

    /**
     * Gets the result of a script run in the page.
     */
    public interface OnAsyncActionCompleteListener {
        void onAsyncActionComplete(String result);
    }

    /**
     * Set only between onCreateView and onDestroyView. Every use checks it for null because public
     * methods may be called outside that window.
     */
    private WebView mWebView;
    /**
     * Set by the factories or setWebViewFragmentManager, or rebuilt lazily from the arguments. A
     * fragment recreated by the system starts with this field null, which is why the class and
     * args are stored as well.
     */
    private MyChartWebViewFragmentManager mWebViewFragmentManager;
    /**
     * Non-null only between onStart and onStop, and only when the enabled manager listed broadcast
     * actions.
     */
    private BroadcastReceiver mBroadcastReceiver;

    public static MyChartWebViewFragment newInstance(MyChartWebArgs args, MyChartWebViewFragmentManager manager, String title, ButtonStyle buttonStyle) {
        return newInstanceWithRefresh(args, manager, title, buttonStyle, false);
    }

    public static MyChartWebViewFragment newInstanceWithRefresh(MyChartWebArgs args, MyChartWebViewFragmentManager manager, String title,
                                                                ButtonStyle buttonStyle, boolean shouldRefreshAlertsAndHomepageFeed) {
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_WEBVIEW_ARGS, args);
        // The global menu is always off here, and the close button shows exactly when the style is
        // CLOSE.
        putArguments(bundle, manager, title, buttonStyle, false, buttonStyle == ButtonStyle.CLOSE);
        bundle.putBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED, shouldRefreshAlertsAndHomepageFeed);
        fragment.setArguments(bundle);
        // Holding the instance directly skips the reflective rebuild for this fragment. A
        // recreated fragment rebuilds the manager from KEY_MANAGER_CLASS and KEY_MANAGER_ARGS.
        fragment.mWebViewFragmentManager = manager;
        return fragment;
    }

    /**
     * Puts the manager (as its class and arguments), title and button options into a fragment's
     * arguments.
     */
    public static void putArguments(Bundle bundle, MyChartWebViewFragmentManager manager, String title, ButtonStyle buttonStyle,
                                    boolean showGlobalMenu, boolean showCloseButton) {
        // A null manager stores no class, so getWebViewFragmentManager later returns null.
        if (manager != null) {
            // The class is stored rather than the object. A manager therefore needs an accessible
            // no-argument constructor and must keep any state in getArgs to survive recreation.
            bundle.putSerializable(KEY_MANAGER_CLASS, manager.getClass());
            bundle.putBundle(KEY_MANAGER_ARGS, manager.getArgs());
        }
        bundle.putString(KEY_TITLE, title);
        // A null style is stored as NONE's value, 0.
        bundle.putInt(KEY_BUTTON_STYLE, (buttonStyle != null ? buttonStyle : ButtonStyle.NONE).getValue());
        bundle.putBoolean(KEY_SHOW_GLOBAL_MENU, showGlobalMenu);
        bundle.putBoolean(KEY_SHOW_CLOSE_BUTTON, showCloseButton);
    }

    public MyChartWebViewFragmentManager getWebViewFragmentManager() {
        // Rebuilds only when no manager is held, so a manager set directly is never replaced here.
        if (mWebViewFragmentManager == null && getArguments() != null) {
            Object managerClass = getArguments().getSerializable(KEY_MANAGER_CLASS);
            if (managerClass instanceof Class) {
                try {
                    // A failed construction, or a class that is not a manager, is swallowed and
                    // leaves null. That is why every caller treats the manager as optional.
                    mWebViewFragmentManager = (MyChartWebViewFragmentManager) ((Class<?>) managerClass).getDeclaredConstructor().newInstance();
                    // Arguments are applied after construction; setArgs turns a missing bundle
                    // into an empty one.
                    mWebViewFragmentManager.setArgs(getArguments().getBundle(KEY_MANAGER_ARGS));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    mWebViewFragmentManager = null;
                }
            }
        }
        return mWebViewFragmentManager;
    }

    public void setWebViewFragmentManager(MyChartWebViewFragmentManager manager) {
        mWebViewFragmentManager = manager;
    }

    /**
     * Page load, deep link and broadcast calls go through this method, so a disabled manager gets
     * only the lifecycle calls.
     */
    private MyChartWebViewFragmentManager getEnabledManager() {
        MyChartWebViewFragmentManager manager = getWebViewFragmentManager();
        return manager != null && manager.isEnabled() ? manager : null;
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * The organization of a page shown for another organization; null for the user's own.
     */
    public PEOrganizationInfo getOrganization() {
        // Returns null in this class; handleDeepLink passes whatever this returns on to the
        // manager.
        return null;
    }

    public Uri getCurrentUrl() {
        // Null before the view exists, after it is destroyed, and before any page has loaded.
        String url = mWebView != null ? mWebView.getUrl() : null;
        return url != null ? Uri.parse(url) : null;
    }

    public ButtonStyle getButtonStyle() {
        // Missing arguments read as 0, which maps to NONE.
        return ButtonStyle.fromValue(getArguments() != null ? getArguments().getInt(KEY_BUTTON_STYLE) : 0);
    }

    public void refresh() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    /**
     * Preference changes are handled by a plain reload of the current page.
     */
    public void onPreferencesUpdated() {
        refresh();
    }

    public void evaluateScript(String script, OnAsyncActionCompleteListener listener) {
        if (mWebView == null) {
            return;
        }
        // Does nothing without a view. A null listener means the script's result is discarded.
        mWebView.evaluateJavascript(script, listener != null ? listener::onAsyncActionComplete : null);
    }

    /**
     * Called when a page has finished loading.
     */
    public void onPageFinished(String url) {
        MyChartWebViewFragmentManager manager = getEnabledManager();
        // Null URLs and disabled or missing managers are skipped.
        if (manager != null && url != null) {
            manager.onPageLoaded(this, url);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolving the manager here also triggers the reflective rebuild after recreation, before
        // any view exists.
        MyChartWebViewFragmentManager manager = getWebViewFragmentManager();
        if (manager != null) {
            manager.onFragmentCreated(this);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ButtonStyle buttonStyle = getButtonStyle();
        if (buttonStyle != ButtonStyle.NONE) {
            Button leaveButton = new Button(context);
            leaveButton.setText(buttonStyle == ButtonStyle.FINISH_LATER ? "Finish later" : "Close");
            // Leaving goes through the activity's back dispatcher, so registered back callbacks
            // run just as they do for the system back key.
            leaveButton.setOnClickListener(v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
            layout.addView(leaveButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mWebView = new WebView(context);
        // JavaScript and DOM storage are enabled for the loaded page and for evaluateScript.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                MyChartWebViewFragment.this.onPageFinished(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the WebView's own navigation. Only non-web links that
                // handleDeepLink accepts are cancelled; http and https links load normally.
                return handleDeepLink(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs off the main thread. A response from WebViewDeepCache is served instead of
                // the network; otherwise the default returns null and the WebView loads the
                // request itself.
                WebResourceResponse cached = WebViewDeepCache.getCachedResponse(request);
                return cached != null ? cached : super.shouldInterceptRequest(view, request);
            }
        });
        // A height of 0 with weight 1 lets the WebView fill whatever space the optional button
        // leaves.
        layout.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String title = getArguments() != null ? getArguments().getString(KEY_TITLE) : null;
        // The title is applied only when the host activity is an IComponentHost.
        if (title != null && getActivity() instanceof IComponentHost) {
            ((IComponentHost) getActivity()).setTitle(title);
        }
        MyChartWebArgs args = getArguments() != null ? getArguments().getParcelable(KEY_WEBVIEW_ARGS) : null;
        if (args != null) {
            // Tied to the view's lifecycle owner, so destroying the view before the server answers
            // cancels the request, and the callback never runs for a dead view.
            MyChartWebUrlLoaderKt.loadMyChartWebUrl(getViewLifecycleOwner(), args, (url, postData) -> {
                // A null URL means both server calls failed, and nothing is loaded.
                if (mWebView != null && url != null) {
                    if (postData != null) {
                        // postUrl takes no header map, so the app's headers are added only to GET
                        // loads.
                        mWebView.postUrl(url, postData);
                    } else {
                        mWebView.loadUrl(url, HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
                    }
                }
                // The Kotlin callback returns Unit, which Java must return explicitly.
                return Unit.INSTANCE;
            });
        }
        // Called after the load has started, not after it finishes; finished pages are reported
        // through onPageLoaded.
        MyChartWebViewFragmentManager manager = getWebViewFragmentManager();
        if (manager != null) {
            manager.onFragmentShown(this);
        }
    }

    /**
     * A link to something other than a web page is opened as a deep link when the deep link
     * component knows it.
     */
    private boolean handleDeepLink(Uri uri) {
        // http and https links always stay in the WebView, and a null URI is treated the same way.
        if (uri == null || "http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return false;
        }
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // Without the deep link component, or without a parsed link, the WebView is left to try
        // the URL itself.
        IDeepLink deepLink = deepLinkAPI != null ? deepLinkAPI.parseDeepLink(uri) : null;
        MyChartWebViewFragmentManager manager = getEnabledManager();
        // A disabled manager also leaves the link to the WebView.
        if (deepLink == null || manager == null) {
            return false;
        }
        manager.handleDeepLink(this, deepLink, getOrganization());
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        MyChartWebViewFragmentManager manager = getEnabledManager();
        // The action list is read once at start, so a change to it takes effect at the next start.
        if (manager != null && !manager.getBroadcastActions().isEmpty()) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The manager is looked up again for each broadcast, so one disabled since
                    // start gets nothing.
                    MyChartWebViewFragmentManager current = getEnabledManager();
                    if (current != null) {
                        current.onBroadcastReceived(MyChartWebViewFragment.this, intent.getAction());
                    }
                }
            };
            for (String action : manager.getBroadcastActions()) {
                // The same receiver is registered once per action, and all of them are dropped
                // together in onStop.
                BroadcastManager.registerReceiver(requireContext(), mBroadcastReceiver, action);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MyChartWebViewFragmentManager manager = getWebViewFragmentManager();
        if (manager != null) {
            manager.onFragmentResumed(this);
        }
    }

    @Override
    public void onPause() {
        // The manager is told before the fragment's own pause, and in onStop before its stop, the
        // reverse of onResume, where it is told afterwards.
        MyChartWebViewFragmentManager manager = getWebViewFragmentManager();
        if (manager != null) {
            manager.onFragmentPaused(this);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Unregistering first means no broadcast reaches the manager after it has been told the
        // fragment stopped.
        if (mBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(requireContext(), mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        MyChartWebViewFragmentManager manager = getWebViewFragmentManager();
        if (manager != null) {
            manager.onFragmentStopped(this);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // The WebView is destroyed with the view. A fragment returning from the back stack
            // builds a new one and reloads the page in onViewCreated.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        MyChartWebViewFragmentManager manager = getWebViewFragmentManager();
        if (manager != null) {
            manager.onFragmentDestroyed(this);
        }
        super.onDestroy();
    }
}

package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.MenuUrlUtil;

import java.io.File;

/**
 * A web page: a URL (web or local file) or an HTML string. The host activity may implement
 * WebViewCallback to give the page a JavaScript bridge (window.Lfy), show fullscreen web video and
 * take over links; without it, app links (cynovik://, mailto:, tel:, ...) go through MenuUrlUtil
 * and web links load in place. With buttons enabled, a bar under the page walks its history.
 */
public class SimpleWebViewFragment extends Fragment {
    private static final String TAG = "SimpleWebViewFragment";

    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_URL = "arg_url";
    private static final String ARG_DATA = "arg_data";
    private static final String ARG_ENABLE_BUTTONS = "arg_enable_buttons";
    private static final String ARG_PADDING_BOTTOM = "arg_padding_bottom";
    /** The name page scripts reach the host's bridge by, as on the indoor content pages. */
    private static final String JS_INTERFACE_NAME = "Lfy";

    private WebView mWebView;
    private View mBtnBack;
    private View mBtnForward;
    private WebViewCallback mCallback;
    private Object mBridge;
    private boolean mPageFinished;
    private String mJsToExecute;

    /**
     * @param bottomPadding space in pixels kept free under the page's end (e.g. for a player bar)
     */
    public static SimpleWebViewFragment newInstance(String url, boolean enableButtons, int bottomPadding) {
        return create(null, url, null, enableButtons, bottomPadding);
    }

    /**
     * A local page; the title names the page for accessibility and for the links it opens.
     */
    public static SimpleWebViewFragment newInstance(String title, File page, boolean enableButtons, int bottomPadding) {
        return create(title, page != null ? Uri.fromFile(page).toString() : null, null, enableButtons, bottomPadding);
    }

    public static SimpleWebViewFragment newInstanceWithData(String data, boolean enableButtons) {
        return create(null, null, data, enableButtons, 0);
    }

    private static SimpleWebViewFragment create(String title, String url, String data, boolean enableButtons,
                                                int bottomPadding) {
        SimpleWebViewFragment fragment = new SimpleWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_URL, url);
        args.putString(ARG_DATA, data);
        args.putBoolean(ARG_ENABLE_BUTTONS, enableButtons);
        args.putInt(ARG_PADDING_BOTTOM, bottomPadding);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mCallback = context instanceof WebViewCallback ? (WebViewCallback) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_simple_webview, container, false);
        Bundle args = requireArguments();
        mPageFinished = false;
        mWebView = root.findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // local pages (tour points, announcements) live in the app's files
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        mWebView.setContentDescription(getTitle());
        mWebView.setWebViewClient(new Client());
        mWebView.setWebChromeClient(new ChromeClient());
        mBridge = mCallback != null ? mCallback.getJavascriptInterface(this) : null;
        if (mBridge != null) {
            mWebView.addJavascriptInterface(mBridge, JS_INTERFACE_NAME);
        }

        View buttons = root.findViewById(R.id.webview_buttons);
        if (args.getBoolean(ARG_ENABLE_BUTTONS, false)) {
            mBtnBack = root.findViewById(R.id.btn_web_back);
            mBtnForward = root.findViewById(R.id.btn_web_forward);
            mBtnBack.setOnClickListener(v -> goBack());
            mBtnForward.setOnClickListener(v -> {
                if (mWebView != null && mWebView.canGoForward()) {
                    setBridgeForHistoryStep(1);
                    mWebView.goForward();
                }
            });
            root.findViewById(R.id.btn_web_reload).setOnClickListener(v -> {
                if (mWebView != null) {
                    mWebView.reload();
                }
            });
            updateButtons();
        } else {
            buttons.setVisibility(View.GONE);
        }

        String url = args.getString(ARG_URL);
        if (url != null) {
            mWebView.loadUrl(url);
        } else {
            String data = args.getString(ARG_DATA);
            mWebView.loadDataWithBaseURL(null, data != null ? data : "", "text/html", "utf-8", null);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        mBtnBack = null;
        mBtnForward = null;
    }

    public boolean canGoBack() {
        return mWebView != null && mWebView.canGoBack();
    }

    public void goBack() {
        if (canGoBack()) {
            setBridgeForHistoryStep(-1);
            mWebView.goBack();
        }
    }

    /** The bridge serves local pages and the page this fragment was opened with, no others. */
    private void setBridgeFor(String url) {
        if (mBridge == null || mWebView == null || url == null) {
            return;
        }
        if (url.startsWith("file:") || url.equals(requireArguments().getString(ARG_URL))) {
            mWebView.addJavascriptInterface(mBridge, JS_INTERFACE_NAME);
        } else {
            mWebView.removeJavascriptInterface(JS_INTERFACE_NAME);
        }
    }

    private void setBridgeForHistoryStep(int step) {
        if (mWebView == null) {
            return;
        }
        WebBackForwardList list = mWebView.copyBackForwardList();
        WebHistoryItem item = list.getItemAtIndex(list.getCurrentIndex() + step);
        if (item != null) {
            setBridgeFor(item.getUrl());
        }
    }

    /**
     * Runs a script in the page. Before the page has finished loading only the latest script is
     * kept, and it runs once the page is ready.
     */
    public void executeJs(String js) {
        if (mWebView == null || !mPageFinished) {
            mJsToExecute = js;
            return;
        }
        mWebView.evaluateJavascript(js, null);
    }

    private String getTitle() {
        String title = requireArguments().getString(ARG_TITLE);
        if (title == null && getActivity() != null && getActivity().getTitle() != null) {
            title = getActivity().getTitle().toString();
        }
        return title;
    }

    private void updateButtons() {
        if (mBtnBack != null && mWebView != null) {
            mBtnBack.setEnabled(mWebView.canGoBack());
            mBtnForward.setEnabled(mWebView.canGoForward());
        }
    }

    private void updatePagePadding() {
        int padding = requireArguments().getInt(ARG_PADDING_BOTTOM, 0);
        if (padding > 0 && mWebView != null) {
            // device pixels to CSS pixels
            float pad = padding / getResources().getDisplayMetrics().density;
            mWebView.evaluateJavascript("document.body.style.paddingBottom = '" + pad + "px';", null);
        }
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mCallback != null && mCallback.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            // local links stay in this view; MenuUrlUtil leaves web links (false) to it as well
            if (url == null || url.startsWith("file:") || !isAdded()) {
                setBridgeFor(url);
                return false;
            }
            if (MenuUrlUtil.INSTANCE.handleUrl(requireContext(), url, getTitle())) {
                return true;
            }
            setBridgeFor(url);
            return false;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            updateButtons();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "page finished: " + url);
            mPageFinished = true;
            updateButtons();
            updatePagePadding();
            if (mJsToExecute != null) {
                String js = mJsToExecute;
                mJsToExecute = null;
                executeJs(js);
            }
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (mCallback != null) {
                mCallback.showCustomView(view, callback);
            } else {
                // no host to show it: refuse at once, the page stays inline
                callback.onCustomViewHidden();
            }
        }

        @Override
        public void onHideCustomView() {
            if (mCallback != null) {
                mCallback.hideCustomView();
            }
        }
    }

    /**
     * Implemented by a host activity that serves its pages.
     */
    public interface WebViewCallback {
        /**
         * The object page scripts call as window.Lfy (its methods annotated with
         * JavascriptInterface), or null for none.
         */
        Object getJavascriptInterface(SimpleWebViewFragment fragment);

        /** Shows the page's fullscreen view (e.g. web video) over the screen. */
        void showCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void hideCustomView();

        /** True when the host handled the link itself. */
        default boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }
}

package com.cynovik.guide.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.annotation.KeepName;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.game.Settings;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.redeem.RedeemResult;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogManager {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static BlogManager sInstance = new BlogManager();
    /**
     * Last fragment handed out. It may no longer be attached, which is why isShowing also checks
     * isAdded.
     */
    private BlogFragment mBlogFrag;
    private LfyMaster.LfyAnnouncementManager mAnnouncementManager;
    /**
     * True means there is content the user has not been shown. showBlog clears it when content is
     * available, and every update notification sets it again.
     */
    private boolean mShouldShowBlog;

    private BlogManager() {
        mShouldShowBlog = true;
    }

    public static BlogManager getInstance() {
        return sInstance;
    }

    /**
     * The Disposable returned by subscribe is not kept, hence the suppression; nothing in this
     * class disposes the subscription.
     */
    @SuppressLint("CheckResult")
    public void initManager() {
        // The null check makes repeated calls subscribe only once. The initial flag is true only
        // if content index 0 is already initialized.
        if (mAnnouncementManager == null) {
            mAnnouncementManager = LfyMaster.getInstance().getAnnouncementManager();
            mShouldShowBlog = isBlogAvailable();
            mAnnouncementManager.observeUpdates()
                    .subscribe(manager -> {
                        // Each update marks content unseen and, if the fragment is on screen,
                        // reloads it at once.
                        mShouldShowBlog = true;
                        if (isShowing()) {
                            mBlogFrag.updateBlog();
                        }
                    });
        }
    }

    public boolean shouldShowBlog() {
        return mShouldShowBlog;
    }

    /**
     * Availability is tied to index 0, the same index whose file BlogFragment.updateBlog loads.
     */
    public boolean isBlogAvailable() {
        return mAnnouncementManager!=null && mAnnouncementManager.isInitialized(0);
    }

    public void checkUpdate() {
        if (mAnnouncementManager!=null) {
            mAnnouncementManager.checkUpdate();
        }
    }

    /**
     * Puts the fragment into ft without committing; the caller must commit. When content is
     * unavailable, nothing is added and the previous mBlogFrag, possibly null, is returned. When
     * it is already showing, the fragment only reloads.
     */
    public Fragment showBlog(FragmentManager fragmentManager, FragmentTransaction ft, @IdRes int layoutId, boolean showClose) {
        if (isBlogAvailable()) {
            mShouldShowBlog = false;
            if (isShowing()) {
                mBlogFrag.updateBlog();
            } else {
                // A fragment already registered under "blog_frag" in this manager wins over the
                // cached reference and is refreshed and returned without a second add. A new
                // instance is created only when neither the cache nor the manager has one.
                if (mBlogFrag == null || fragmentManager.findFragmentByTag("blog_frag") != null) {
                    mBlogFrag = (BlogFragment) fragmentManager.findFragmentByTag("blog_frag");
                    if (mBlogFrag != null) {
                        mBlogFrag.setShowClose(showClose);
                        mBlogFrag.updateBlog();
                        return mBlogFrag;
                    }
                    mBlogFrag = BlogFragment.newInstance(showClose);
                } else {
                    mBlogFrag.setShowClose(showClose);
                }
                ft.add(layoutId, mBlogFrag, "blog_frag");
                // With a close button the add goes onto the back stack, so Back, the close text,
                // or closeBlog's popBackStack undoes it. Without one, closeBlog must remove it by
                // transaction.
                if (showClose) {
                    ft.addToBackStack(null);
                }
            }
        }
        return mBlogFrag;
    }

    public void closeBlog(FragmentManager fragmentManager) {
        if (isShowing()) {
            // The branch relies on mShowClose matching how showBlog added the fragment: on the
            // back stack only when the close button was shown.
            if (mBlogFrag.mShowClose) {
                fragmentManager.popBackStack();
            } else {
                fragmentManager.beginTransaction().remove(mBlogFrag).commit();
            }
        }
    }

    public boolean isShowing() {
        return mBlogFrag!=null && mBlogFrag.isAdded();
    }

    /**
     * Wraps showBlog in its own transaction. commitAllowingStateLoss does not throw if the
     * activity state is already saved, but the change can then be lost on recreation.
     */
    public Fragment showBlog(FragmentManager fragmentManager, @IdRes int layoutId, boolean showClose) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        showBlog(fragmentManager, ft, layoutId, showClose);
        ft.commitAllowingStateLoss();
        return mBlogFrag;
    }

    /**
     * Implemented by the hosting activity; the fragment checks instanceof before each call, so
     * activities without it simply ignore tour and redeem links.
     */
    public interface BlogCallback {
        void openTour(int tourId);
        void openRedeem();
    }

    public static class BlogFragment extends Fragment {
        private static final String ARG_SHOW_CLOSE="arg_show_close";
        private WebView mWebView;
        private boolean mShowClose;
        private DisposableSingleObserver<RedeemResult> mObserver;

        /**
         * Default before arguments are read; onCreate replaces it with the value stored by
         * newInstance or setShowClose.
         */
        public BlogFragment() {
            mShowClose = true;
        }

        public static BlogFragment newInstance(boolean showClose) {
            BlogFragment fragment = new BlogFragment();
            Bundle b = new Bundle();
            b.putBoolean(ARG_SHOW_CLOSE, showClose);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The flag comes from the arguments, which setShowClose keeps current, so a recreated
            // fragment gets the latest value.
            mShowClose = getArguments().getBoolean(ARG_SHOW_CLOSE);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds the layout in code: a white vertical column with a title bar (centered title,
            // close text at the right) above a WebView that fills the remaining height.
            Context context = getActivity();
            LinearLayout bodyWrapper = new LinearLayout(context);
            bodyWrapper.setOrientation(LinearLayout.VERTICAL);
            bodyWrapper.setBackgroundColor(Color.WHITE);

            FrameLayout titleWrapper = new FrameLayout(context);
            titleWrapper.setId(R.id.titlebar);
            titleWrapper.setPadding(0, 30, 20, 30);
            titleWrapper.setBackgroundColor(getResources().getColor(R.color.ios_default_bg));
            titleWrapper.setClickable(true);
            TextView titleText = new TextView(context);
            titleText.setTextColor(Color.BLACK);
            titleText.setText(R.string.menu_information);
            FrameLayout.LayoutParams titleParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            titleWrapper.addView(titleText, titleParam);
            TextView closeText = new TextView(context);
            closeText.setPadding(10, 10, 10, 10);
            closeText.setTextColor(getResources().getColor(R.color.ios_text_color));
            closeText.setText(R.string.blog_close);
            closeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pops immediately. This undoes the add only when showBlog put it on the back
                    // stack, which happens only with showClose, the only case in which this bar is
                    // visible.
                    getFragmentManager().popBackStackImmediate();
                }
            });
            titleParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            titleWrapper.addView(closeText, titleParam);
            bodyWrapper.addView(titleWrapper, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Without a close button the title bar is hidden, so the page takes the whole area.
            if (!mShowClose) {
                titleWrapper.setVisibility(View.GONE);
            }

            mWebView = new WebView(context);
            mWebView.getSettings().setDefaultTextEncodingName("utf-8");
            mWebView.getSettings().setUseWideViewPort(false);
            mWebView.getSettings().setLoadWithOverviewMode(false);
            mWebView.getSettings().setBuiltInZoomControls(false);
            mWebView.getSettings().setSupportZoom(false);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.getSettings().setDisplayZoomControls(false);
            }
            // Kept invisible until BlogWebViewClient.onPageFinished reveals it.
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setWebViewClient(new BlogWebViewClient());
            // The page calls LfyHtmlChallenge.getConfig() to receive the stored metadata JSON with
            // "code", "email" and "team_name" added. The @Keep and @KeepName annotations keep the
            // method name reachable from JavaScript.
            mWebView.addJavascriptInterface(new Object() {
                @Keep
                @KeepName
                @JavascriptInterface
                public String getConfig() {
                    JSONObject obj = new JSONObject();
                    try {
                        // If the stored metadata does not parse, obj stays the empty object
                        // created above, so the three user fields are still returned.
                        obj = new JSONObject(Settings.getInstance().getMetadata());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        obj.put("code", Settings.getInstance().getInvitationCode());
                        obj.put("email", Settings.getInstance().getEmail());
                        obj.put("team_name", Settings.getInstance().getNickName());
                    } catch (JSONException ignore) {
                    }
                    return obj.toString();
                }
            }, "LfyHtmlChallenge");
            bodyWrapper.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Loads the file as soon as the view exists; calls made before this point found
            // mWebView null and did nothing.
            updateBlog();

            return bodyWrapper;
        }

        /**
         * Uses evaluateJavascript on KitKat and later, and a javascript: URL before that. It does
         * nothing once the view is destroyed, e.g. when a redeem result arrives late.
         */
        private void executeJs(final String js) {
            if (mWebView == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebView.evaluateJavascript(js, null);
            } else {
                mWebView.loadUrl("javascript:" + js);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Nulling the field turns later updateBlog, executeJs and onPageFinished calls into
            // no-ops.
            mWebView.clearHistory();
            mWebView = null;
        }

        @Override
        public void onDestroy() {
            // Disposes a pending redeem so its result is not delivered to a destroyed fragment.
            if (mObserver != null && !mObserver.isDisposed()) {
                mObserver.dispose();
            }
            super.onDestroy();
        }

        /**
         * Called by BlogManager as well as onCreateView. It reloads the current index-0
         * announcement file, and does nothing while there is no view.
         */
        void updateBlog() {
            if (mWebView!=null) {
                mWebView.loadUrl(Uri.fromFile(LfyMaster.getInstance().getAnnouncementManager().getAnnouncementFile(0)).toString());
            }
        }

        /**
         * Also works before the view exists; then only the field and the arguments change.
         */
        void setShowClose(boolean showClose) {
            mShowClose = showClose;
            if (getArguments() != null) {
                getArguments().putBoolean(ARG_SHOW_CLOSE, showClose);
            }
            View titleWrapper = getView()!=null? getView().findViewById(R.id.titlebar): null;
            if (titleWrapper!=null) {
                titleWrapper.setVisibility(mShowClose?View.VISIBLE:View.GONE);
            }
        }

        /**
         * Every URL is handled here and the method returns true, so the WebView itself never
         * navigates away from the announcement page.
         */
        private class BlogWebViewClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("cynovik://show_tour/")) {
                    if (getActivity() instanceof BlogCallback) {
                        ((BlogCallback)getActivity()).openTour(Integer.parseInt(url.substring(21)));
                    }
                } else if (url.startsWith("cynovik://show_redeem")) {
                    if (getActivity() instanceof BlogCallback) {
                        ((BlogCallback)getActivity()).openRedeem();
                    }
                } else if (url.startsWith("cynovik://logout")) {
                    //reset user data
                    Settings.getInstance().setMetadata("");
                    // Logout empties the stored metadata, invitation code, nickname and email, so
                    // a later getConfig returns blank values.
                    Settings.getInstance().saveInvitationCode("");
                    Settings.getInstance().setNickName("");
                    Settings.getInstance().setEmail("");
                } else if (url.startsWith("cynovik://redeem_code")) {
                    Uri uri = Uri.parse(url);
                    String code = uri.getQueryParameter("code");
                    String email = uri.getQueryParameter("email");
                    String nickname = uri.getQueryParameter("team_name");
                    if (StringUtils.isNotBlank(email)) {
                        Settings.getInstance().setEmail(email);
                    }
                    if (StringUtils.isNotBlank(nickname)) {
                        Settings.getInstance().setNickName(nickname);
                    }
                    JSONObject obj = new JSONObject();
                    // Parameters other than the three known ones, and not blank, form the new
                    // metadata. If none remain, the old metadata is left unchanged rather than
                    // cleared.
                    for (String key: uri.getQueryParameterNames()) {
                        if (!StringUtils.equals(key, "code") && !StringUtils.equals(key,"email") && !StringUtils.equals(key,"team_name")) {
                            try {
                                String param = uri.getQueryParameter(key);
                                if (StringUtils.isNotBlank(param)) {
                                    obj.put(key, param);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (obj.length()!=0) {
                        Settings.getInstance().setMetadata(obj.toString());
                    }
                    // A code is redeemed only when the activity implements RedeemCallback;
                    // otherwise the link does nothing beyond the settings updates above.
                    if (StringUtils.isNotBlank(code)) {
                        Activity act = getActivity();
                        if (act instanceof RedeemFragment.RedeemCallback) {
                            //Redeem this code
                            RedeemFragment.RedeemCallback callback = (RedeemFragment.RedeemCallback) act;
                            // A null Single is treated as an invalid code: a toast is shown and
                            // the page is told the redeem failed.
                            Single<? extends RedeemResult> redeemResult = LfyMaster.getInstance().getCatalogManager().redeemCode(code);
                            if (redeemResult!=null) {
                                // Only one redeem is tracked at a time; starting a new one
                                // disposes the previous observer.
                                if (mObserver != null && !mObserver.isDisposed()) {
                                    mObserver.dispose();
                                }
                                mObserver = new RedeemFragment.RedeemResultObserver(getFragmentManager(), getContext(), callback);
                                // Redemption runs on the IO scheduler with results on the main
                                // thread. The page is notified through doOnSuccess or doOnError
                                // before RedeemResultObserver handles the result.
                                redeemResult
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnSuccess((redeem) -> {
                                            executeJs("window.redeemFinished(true);");
                                        })
                                        .doOnError((e)-> {
                                            executeJs("window.redeemFinished(false);");
                                        })
                                        .subscribe(mObserver);
                            } else {
                                Toast.makeText(getActivity(), R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT).show();
                                executeJs("window.redeemFinished(false);");
                            }
                        }
                    }
                } else {
                    // Any other link opens outside the app; a link no app handles is ignored.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Returning true tells the WebView not to load the URL itself, for handled and
                // unhandled schemes alike.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The null check covers a page-finished callback that arrives after onDestroyView.
                if (mWebView!=null) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}

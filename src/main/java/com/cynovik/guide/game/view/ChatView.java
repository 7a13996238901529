/*
 * Full-screen panel holding a WebView chat page, a close button and a switch that stores whether
 * new messages are shown. Constructing it inflates chat_view into itself, then sets up the WebView
 * and the other views. Callers load pages with refresh, attach a close action with
 * setOnCloseListener, and call destroy to release the WebView. Toggling the switch fades in a
 * short toast, which mHandler fades out three seconds later.
 */
package com.cynovik.guide.game.view;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cynovik.guide.R;
import com.cynovik.guide.game.Settings;

public class ChatView extends RelativeLayout {

    private WebView mWebView;
    private ImageView mBtnClose;
    private Switch mSwitch;
    private TextView mToast;
    /**
     * Fades the toast out. When the fade ends, the view is hidden and the listener is cleared, so
     * later fade-in animations on the same animator do not hide it again.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE_TOAST) {
                mToast.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mToast.setVisibility(GONE);
                        mToast.animate().setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }
    };
    private static final int MSG_HIDE_TOAST = 100;

    public ChatView(Context context) {
        super(context);
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chat_view, this, true);

        initWebView();
        initViews();

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.drawable.common_bg);
    }

    /**
     * Enables JavaScript, DOM storage, file access, wide viewport and pinch zoom. The on-screen
     * zoom buttons are hidden on API level 11 and up, where that setting exists.
     */
    private void initWebView() {
        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 11) {
            mWebView.getSettings().setDisplayZoomControls(false);
        }
    }

    public void refresh(String url) {
        mWebView.loadUrl(url);
    }

    public void destroy() {
        mWebView.destroy();
    }

    private void initViews() {
        mBtnClose = findViewById(R.id.btn_close);
        mSwitch = findViewById(R.id.switch_show_new_message);
        // The saved value is set before the listener is attached, so restoring it writes nothing
        // back and shows no toast. mToast is looked up later but is used only once the user
        // toggles.
        mSwitch.setChecked(Settings.getInstance().showNewMessage());
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.getInstance().setShowNewMessage(isChecked);
                mToast.setText(isChecked ? R.string.enable_show_new_message : R.string.disable_show_new_message);
                mToast.setVisibility(VISIBLE);
                mToast.setAlpha(0f);
                mToast.animate().alpha(1f);
                // Dropping the pending hide restarts the 3000 ms timer, so rapid toggles keep the
                // toast visible until 3 s after the last one.
                mHandler.removeMessages(MSG_HIDE_TOAST);
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, 3000);
            }
        });
        mToast = findViewById(R.id.toast_message);
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        mBtnClose.setOnClickListener(listener);
    }
}

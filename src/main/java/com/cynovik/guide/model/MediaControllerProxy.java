/*
 * Lets the app's own com.cynovik.guide.view.MediaController stand in wherever an
 * android.widget.MediaController is expected. Show, hide, visibility, anchor, enabled and inflate
 * calls are forwarded to the wrapped controller; the player and prev/next setters are ignored;
 * touch, trackball, key and accessibility entry points throw UnsupportedOperationException.
 */
package com.cynovik.guide.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.MediaController;

public class MediaControllerProxy extends MediaController
{
    /**
     * Every forwarded call dereferences this, so it must be non-null.
     */
    com.cynovik.guide.view.MediaController mController;

    public MediaControllerProxy(Context context, com.cynovik.guide.view.MediaController controller) {
        super(context);
        this.mController = controller;
    }

    @Override
    public void setAnchorView(View view)
    {
        // The wrapped controller is anchored, not this proxy view.
        mController.setAnchorView(view);
    }


    /**
     * The player passed here is dropped and never reaches the wrapped controller.
     */
    @Override
    public void setMediaPlayer(MediaPlayerControl player)
    {
        // No-op
    }

    @Override
    public void setPrevNextListeners(OnClickListener next, OnClickListener prev)
    {
        // No-op
    }

    @Override
    public void onFinishInflate()
    {
        // The platform inflate step runs first, then the wrapped controller's.
        super.onFinishInflate();
        mController.onFinishInflate();
    }

    @Override
    public void show()
    {
        mController.show();
    }

    @Override
    public void show(int timeout)
    {
        mController.show(timeout);
    }

    @Override
    public boolean isShowing()
    {
        return mController.isShowing();
    }

    @Override
    public void hide()
    {
        mController.hide();
    }

    /**
     * These throw, so the proxy works only while input and accessibility events go to the wrapped
     * controller rather than to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // super is not called, so this view's own enabled state stays unchanged.
        mController.setEnabled(enabled);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        throw new UnsupportedOperationException();
    }
}

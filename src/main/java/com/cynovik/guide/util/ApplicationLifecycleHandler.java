/*
 * Turns the resume and pause callbacks of single activities into app-wide onApplicationResumed and
 * onApplicationPaused events by counting resumed activities. When the count drops to zero, a
 * delayed message is posted, and onApplicationPaused runs only if no activity has resumed by the
 * time it arrives. A resume within the delay cancels the message and raises no event, so switching
 * between activities is not reported. Subclasses supply the two callbacks.
 */
package com.cynovik.guide.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public abstract class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ApplicationLifecycleHandler.class.getSimpleName();
    private int resumedActivities = 0;
    /**
     * Bound to the looper of the thread that builds this object; what 0 is the only message used.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (resumedActivities == 0) {
                    onApplicationPaused();
                }
            }
        }
    };
    private final long delay;

    public ApplicationLifecycleHandler(long delay) {
        this.delay = delay;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i(TAG, "onActivityResumed: " + activity);
        // The post-increment means the check sees the count from before this resume. Example with
        // a delay of 500 ms: A pauses (count 0, message queued), B resumes 200 ms later, the
        // message is removed and neither callback fires.
        if (resumedActivities++ == 0) {
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            } else {
                onApplicationResumed();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i(TAG, "onActivityPaused: " + activity);
        if (--resumedActivities == 0) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, delay);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    protected abstract void onApplicationResumed();
    protected abstract void onApplicationPaused();
}

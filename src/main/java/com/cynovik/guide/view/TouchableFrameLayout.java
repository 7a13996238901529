/*
 * Passes every touch event that reaches this frame to an optional listener before normal dispatch,
 * so the listener sees events even when a child consumes them.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public final class TouchableFrameLayout extends FrameLayout {

    private MapTouchListener mListener;

    public TouchableFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mListener != null) {
            // The listener cannot consume or change the event; dispatch goes on as usual.
            mListener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setMapTouchListener(MapTouchListener listener) {
        mListener = listener;
    }

    public interface MapTouchListener {
        void onTouchEvent(MotionEvent event);
    }

}

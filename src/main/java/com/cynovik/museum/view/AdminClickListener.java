/*
 * Counts clicks and calls onClickConfirmed on the sixth click in a run where each click is under a
 * second after the last one, then starts a new run.
 */
package com.cynovik.museum.view;

import android.view.View;

public abstract class AdminClickListener implements View.OnClickListener {
    private int mIconClickNumber;
    private long mLastIconClickTime;

    protected abstract void onClickConfirmed(View v);

    @Override
    public void onClick(View v) {
        long time = System.currentTimeMillis();
        // A gap over 1000 ms restarts the count, so clicks at 0, 900 and 2100 ms count as 1, 2, 1.
        if (time - mLastIconClickTime > 1000) {
            mIconClickNumber = 0;
        }
        mIconClickNumber++;
        mLastIconClickTime = time;
        if (mIconClickNumber >= 6) {   // 6 clicks, each within a second of the previous one
            onClickConfirmed(v);
            mIconClickNumber = 0;
        }
    }
}

/*
 * Runs a timed memory game in a fragment. The activity's parameter picks the number of color pairs
 * and the time limit, initCardAndAnimation shuffles the cards and builds one flip animation per
 * grid position, and onCreateView places them in a CardGrid. A click starts a flip, and three
 * animation listeners share mOpenedCount, mFirstAnimation and mRightCount to compare each pair of
 * opened cards. The Handler runs the countdown, turns mismatched cards back and shows the result,
 * which is judged by elapsed wall time since the first click against mSuccessTime.
 */
package com.cynovik.guide.game.challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.annotation.KeepName;
import com.cynovik.guide.R;
import com.cynovik.guide.util.Log;

import java.util.Random;

/**
 * A memory card game: the player turns over cards two at a time to find the pairs of
 * matching colors within the time limit.
 */
@Keep
@KeepName
public class MinigameColorMemory extends Fragment {

    private static final String TAG = "MemoryCardActivity";
    /**
     * These are the message codes for mHandler; onDetach clears all three, so none of them runs
     * once the fragment is detached.
     */
    private static final int MESSAGE_SHOW_RESULT = 0;
    private static final int MESSAGE_TURN_BACK_BOTH = 1;
    private static final int MESSAGE_COUNTDOWN = 2;
    // foreground of memory card views indexed by card tag
    private static final int[] FOREGROUND = new int[]{R.drawable.card_green,
            R.drawable.card_red,
            R.drawable.card_yellow,
            R.drawable.card_blue,
            R.drawable.card_black,
            R.drawable.card_purple,
            R.drawable.card_pink,
            R.drawable.card_white};
    // short alpha animations that trigger a redraw halfway through each card flip
    private Animation[] mHalfAnimation;

    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_COUNTDOWN:
                    // The countdown text itself holds the remaining seconds: each tick reads it,
                    // lowers it by one and schedules the next tick about a second later. Starting
                    // from 15, the label reaches 0 after fifteen ticks, and the following tick,
                    // finding 0, posts the result.
                    int time = Integer.valueOf(mCountdown.getText().toString());
                    if (time > 0) {
                        time--;
                        sendEmptyMessageDelayed(MESSAGE_COUNTDOWN, 1001);
                    } else {
                        sendEmptyMessage(MESSAGE_SHOW_RESULT);
                    }
                    mCountdown.setText(String.valueOf(time));
                    break;
                case MESSAGE_SHOW_RESULT:
                    // The result can be posted both by the last matching pair and by the
                    // countdown, so pending copies of it and further ticks are dropped before it
                    // is shown.
                    removeMessages(MESSAGE_SHOW_RESULT);
                    removeMessages(MESSAGE_COUNTDOWN);
                    showResult();
                    break;
                case MESSAGE_TURN_BACK_BOTH:
                    // switch both cards to the close listener before turning them back
                    ((AnimationSet) mAnimation[msg.arg1]).getAnimations().get(0)
                            .setAnimationListener(mCloseAnimListener);
                    ((AnimationSet) mAnimation[msg.arg2]).getAnimations().get(0)
                            .setAnimationListener(mCloseAnimListener);
                    // arg1 and arg2 are the grid positions of the two mismatched cards; restarting
                    // the same flip animation with the close listener attached turns each card
                    // face down again.
                    mMemoryCards[msg.arg1].startAnimation(mAnimation[msg.arg1]);
                    mMemoryCards[msg.arg2].startAnimation(mAnimation[msg.arg2]);
                    break;
            }
        }
    };
    // number of card pairs in the game
    private int mCardNum;
    private int mTreasureIndex = -1;
    // memory card views in this fragment.
    private MemoryCardView mMemoryCards[] = null;
    // animation player for opening or closing memory card
    private Animation[] mAnimation = null;
    // remaining seconds, shown above the cards
    private TextView mCountdown = null;
    // how many views are opened in the current stage
    private int mOpenedCount = 0;
    // how many views are correctly opened.
    private int mRightCount = 0;
    // the tag of the first open animation in the current stage.
    private int mFirstAnimation = -1;
    // time in millisecond when the game started
    private long mStartTime = 0;
    // the time user can use to finsh one round of game
    private int mSuccessTime = 20;
    /**
     * Invalidates the memory card when its half animation ends, so that it redraws
     * halfway through the flip.
     */
    Animation.AnimationListener mHalfAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The half animation is matched by identity to find its grid position, because
            // mHalfAnimation and mMemoryCards share the same index.
            for (int i = 0; i < mHalfAnimation.length; i++) {
                if (animation == mHalfAnimation[i]) {
                    mMemoryCards[i].invalidate();
                    break;
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    Animation.AnimationListener mOpenAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // onClick raises mOpenedCount before starting the flip, so the count is 1 here for the
            // first card of a pair and 2 for the second; any other value stops the game with an
            // exception.
            if (animation instanceof ZRotateAnimation) {
                int tag = (Integer) ((ZRotateAnimation) animation).getTag();
                if (mMemoryCards[tag].isOpened()) {
                    throw new RuntimeException("start an open animation for an opened card");
                }
                // The card stops taking clicks while it is open, so it cannot be counted twice.
                mMemoryCards[tag].setClickable(false);
                if (mOpenedCount == 1) {
                    mFirstAnimation = tag;
                } else if (mOpenedCount != 2) {
                    throw new RuntimeException("Opened count is " + mOpenedCount);
                }
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation instanceof ZRotateAnimation) {
                int tag = (Integer) ((ZRotateAnimation) animation).getTag();
                mMemoryCards[tag].toggle();
                Log.i(TAG, "on Animation end " + mMemoryCards[tag]);
                // if this is the second open animation end, the pair of cards is compared
                if (mOpenedCount == 2 && tag != mFirstAnimation) {
                    // Cards are compared by the color tag set in initCardAndAnimation, not by
                    // their position.
                    if (mMemoryCards[tag].getTag() == mMemoryCards[mFirstAnimation].getTag()) {
                        mRightCount += 2;
                        mOpenedCount = 0;  // set it to zero need to be before the game end.
                        // With 4 pairs, the game is won after the fourth match, when mRightCount
                        // reaches 8.
                        if (mRightCount == mCardNum * 2) {
                            mHandler.sendEmptyMessage(MESSAGE_SHOW_RESULT);
                        }
                    } else {
                        // On a mismatch both cards stay face up and mOpenedCount stays at 2, which
                        // blocks clicks until the close listener lowers it, once for each card
                        // turned back.
                        Message message = mHandler.obtainMessage(MESSAGE_TURN_BACK_BOTH);
                        message.arg1 = tag;
                        message.arg2 = mFirstAnimation;
                        mHandler.sendMessage(message);
                    }
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    Animation.AnimationListener mCloseAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animation instanceof ZRotateAnimation) {
                int index = (Integer) ((ZRotateAnimation) animation).getTag();
                if (!mMemoryCards[index].isOpened()) {
                    throw new RuntimeException("start a close animation for a closed card");
                }
            }

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation instanceof ZRotateAnimation) {
                int index = (Integer) ((ZRotateAnimation) animation).getTag();
                // Each card that closes gives back its slot in mOpenedCount and can be clicked
                // again.
                mOpenedCount--;
                mMemoryCards[index].toggle();
                mMemoryCards[index].setClickable(true);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private void showResult() {
        // Elapsed time is measured in seconds from mStartTime; with a limit of 15, a finish after
        // 14.2 s shows success and a finish after 16 s shows failure.
        if ((System.currentTimeMillis() - mStartTime) / 1000f <= mSuccessTime) {
            ((ChallengeBase) requireActivity()).showResult(true,
                    getString(R.string.color_game_success),
                    null,
                    null,
                    getString(R.string.memory_game),
                    false,
                    true,
                    null);
        } else {
            ((ChallengeBase) requireActivity()).showResult(false,
                    getString(R.string.color_game_fail),
                    null,
                    null,
                    getString(R.string.memory_game),
                    false,
                    true,
                    null);
        }
    }

    public static class EmptyCard extends View {
        public EmptyCard(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The card takes the exact width, or else the exact height, for both sides, so its
            // grid cell stays square.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                int size = MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(size, size);
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                int size = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension(size, size);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        // do nothing - view will be transparent
        @Override
        @SuppressLint("MissingSuperCall")
        public void draw(Canvas canvas) {
        }
    }

    public static class CardGrid extends ViewGroup {

        public CardGrid(Context context) {
            super(context);
        }

        public CardGrid(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CardGrid(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Center the child views.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The children form a square grid with floor(sqrt(n)) columns. For example, nine
            // children in a 600 by 900 area give y = 3, cards of 600/3 - 4 = 196 pixels, a grid
            // 596 wide, and offsets of 2 and 152, so the fifth child sits at (202, 352).
            int n = getChildCount();
            int y = (int) Math.sqrt(n);
            if (y == 0) {
                return;
            }
            int width = r - l;
            int height = b - t;
            // c stands for the width of each card
            int c = width > height ? height / y : width / y;
            // the margin between each child card
            int margin = 4;
            c -= margin;
            int taget_width = c * y + (y - 1) * margin;
            int startX = (width - taget_width) / 2;
            int startY = (height - taget_width) / 2;
            for (int i = 0; i < n; i++) {
                View child = getChildAt(i);
                int startXi = startX + (i % y) * (c + margin);
                int startYi = startY + (i / y) * (c + margin);
                child.layout(startXi, startYi, startXi + c, startYi + c);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Both sizes must be exact, as with match_parent, because the card size is derived
            // from the smaller side. Children are measured with the same size and 4-pixel margin
            // that onLayout uses.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY &&
                    MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                // the children are laid out in a square grid
                int n = getChildCount();
                int y = (int) Math.sqrt(n);
                if (y == 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    int c = (width > height ? height / y : width / y) - 4;
                    int measureSpec = MeasureSpec.makeMeasureSpec(c, MeasureSpec.EXACTLY);
                    for (int i = 0; i < n; i++) {
                        getChildAt(i).measure(measureSpec, measureSpec);
                    }
                    setMeasuredDimension(width, height);
                }
            } else {
                throw new IllegalArgumentException("Card Grid must have match_parent for both widht and height");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // The parameter has the form "time=" followed by a number; a missing parameter counts
            // as 60.
            String param = ((ChallengeBase) requireActivity()).getParam();
            if (param == null) {
                param = "time=" + 60;
            }
            mSuccessTime = Integer.valueOf(param.replace("time=", ""));
        } catch (NumberFormatException format) {
            requireActivity().setResult(Activity.RESULT_CANCELED);
            requireActivity().finish();
        }
        // The parsed value selects the game, not its limit: 30 gives 8 pairs in 45 seconds, 60
        // gives 4 pairs in 15 seconds, and any other value gives 4 pairs in 20 seconds.
        switch (mSuccessTime) {
            case 30:
                mCardNum = 8;
                mSuccessTime = 45;
                break;
            case 60:
                mCardNum = 4;
                mSuccessTime = 15;
                break;
            default:
                mCardNum = 4;
                mSuccessTime = 20;
                break;
        }
        initCardAndAnimation();
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.fragment_minigame_color_memory,
                container, false);
        mCountdown = layout.findViewById(R.id.minigame_countdown);
        mCountdown.setText(String.valueOf(mSuccessTime));
        ViewGroup cardGrid = layout.findViewById(R.id.card_grid);
        // 4 pairs fill a 3x3 grid with an empty center, 8 pairs fill a 4x4 grid
        int y = (mCardNum == 4) ? 3 : 4;
        for (int i = 0, index = 0; i < y; i++) {
            for (int j = 0; j < y; j++) {
                // In the 3x3 grid only the center cell, i = j = 1, gets an EmptyCard, so the eight
                // cards take indices 0 to 7; a 4x4 grid takes all sixteen cards.
                if ((y * y) % 2 == 0 || i != y / 2 || j != y / 2) {
                    cardGrid.addView(mMemoryCards[index]);
                    index++;
                } else {
                    cardGrid.addView(new EmptyCard(getActivity()));
                }
            }
        }
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ChallengeBase frag = (ChallengeBase) requireActivity();
        // In read-only mode every card is flipped and the result is shown at once. A start time of
        // now makes the elapsed time near zero, giving success, while 0 makes it the whole epoch
        // time, giving failure.
        if (frag.isReadonly()) {
            for (MemoryCardView memoryCardView : mMemoryCards) {
                memoryCardView.toggle();
            }
            if (frag.isSuccess()) {
                mStartTime = System.currentTimeMillis();
            } else {
                mStartTime = 0;
            }
            showResult();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removing pending messages keeps the handler from touching views or the activity after
        // the fragment is detached.
        mHandler.removeMessages(MESSAGE_COUNTDOWN);
        mHandler.removeMessages(MESSAGE_SHOW_RESULT);
        mHandler.removeMessages(MESSAGE_TURN_BACK_BOTH);
    }

    private void initCardAndAnimation() {
        mMemoryCards = new MemoryCardView[mCardNum * 2];
        mAnimation = new Animation[mCardNum * 2];
        mHalfAnimation = new Animation[mCardNum * 2];
        // Each color index i is placed twice at random free positions, and a position already
        // taken is drawn again. So every slot in mMemoryCards ends with exactly one card, and each
        // color appears exactly twice.
        Random generator = new Random(System.currentTimeMillis());
        for (int i = 0; i < mCardNum; i++) {
            for (int j = 0; j < 2; ) {
                final int t = generator.nextInt(mCardNum * 2);
                if (mMemoryCards[t] != null) {
                    continue;
                }
                j++;
                mMemoryCards[t] = new MemoryCardView(getActivity());
                // The view tag holds the color index, used for both the face drawable and the
                // match test; the animation tag set below holds the grid position t.
                mMemoryCards[t].setTag(i);
                mMemoryCards[t].setForeground(FOREGROUND[i]);
                mMemoryCards[t].setClickable(false);
                mMemoryCards[t].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // if this is the first open click event, set the start time
                        if (mStartTime == 0) {
                            mStartTime = System.currentTimeMillis();
                            mHandler.sendEmptyMessage(MESSAGE_COUNTDOWN);
                        }
                        // A click is ignored while two cards are already counted as open.
                        if (mOpenedCount < 2) {
                            mOpenedCount++;
                            ((AnimationSet) mAnimation[t]).getAnimations().get(0).setAnimationListener(mOpenAnimListener);
                            mMemoryCards[t].startAnimation(mAnimation[t]);
                        }
                    }
                });
                ZRotateAnimation animation = new ZRotateAnimation();
                animation.setDuration(500);
                animation.setTag(t);

                // This near-invisible alpha step starts 250 ms into the 500 ms flip and lasts 1
                // ms, so its end triggers the redraw at the flip's midpoint.
                mHalfAnimation[t] = new AlphaAnimation(0.9f, 1);
                mHalfAnimation[t].setDuration(1);
                mHalfAnimation[t].setStartOffset(250);
                mHalfAnimation[t].setAnimationListener(mHalfAnimListener);

                AnimationSet set = new AnimationSet(true);
                set.addAnimation(animation);
                set.addAnimation(mHalfAnimation[t]);
                mAnimation[t] = set;

                // The fill settings keep the set's transformation in effect before the set starts
                // and after it ends.
                mAnimation[t].setFillAfter(true);
                mAnimation[t].setFillEnabled(true);
                mAnimation[t].setFillBefore(true);

                mAnimation[t].setInterpolator(new LinearInterpolator());
            }
        }
    }
}

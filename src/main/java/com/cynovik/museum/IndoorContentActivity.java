/*
 * Shows one indoor content item in a single fragment and forwards all data lookups and actions to
 * the IndoorGuideActivity returned by its static getActivity(). If that activity or its guide is
 * missing, the screen navigates up and closes at once, and every interface method falls back to
 * null, 0, false or a no-op. Challenge status updates arrive through an event bus subscription
 * observed on the main thread. They refresh the fragment and may close the screen once a finished
 * treasure has no unfinished parts. An optional immersive mode hides system bars and re-hides them
 * 3 seconds after they reappear. Leaving is intercepted by a dialog while the fragment's challenge
 * is unfinished.
 */
package com.cynovik.museum;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.NavUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.fragment.IndoorContentFrag;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Shows indoor content and updates it by interacting with IndoorGuideActivity.
 */
public class IndoorContentActivity extends BaseNavUpActivity implements IndoorContentFrag.ContentInterface, Consumer<IndoorContentActivity.NewChallengeStatusEvent> {
    private static final String TAG = IndoorContentActivity.class.getName();

    private IndoorContentFrag mContentFrag;
    private IndoorGuideActivity mActivity;
    private Disposable mSubscriber;

    /**
     * The index travels as the "content_index" extra; onCreate reads it with -1 as the default.
     */
    public static void openContent(Activity parent, int requestCode, int contentIndex) {
        Intent intent = new Intent(parent, IndoorContentActivity.class)
                .putExtra("content_index", contentIndex);
        parent.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The guide activity is checked before super.onCreate. On the early exit, super.onCreate
        // is still called because Android requires every onCreate to call through.
        mActivity = IndoorGuideActivity.getActivity();
        if (mActivity == null || mActivity.getGuide() == null) {
            navUp();
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets may rotate.
        if (!GuideApp.sIsTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The container is built in code with the fragment_container id so the fragment
        // transaction below can target it.
        FrameLayout layout = new FrameLayout(this);
        layout.setId(R.id.fragment_container);
        setContentView(layout);
        getSupportActionBar().setHomeActionContentDescription(R.string.btn_back_to_indoor_tour);

        int contentIndex = getIntent().getIntExtra("content_index", -1);
        // A recreated screen keeps its restored content fragment.
        mContentFrag = savedInstanceState == null ? IndoorContentFrag.newInstance(contentIndex, true)
                : (IndoorContentFrag) getSupportFragmentManager().findFragmentByTag("frag_content");

        Content content = mActivity.getContent(contentIndex);

        setTitle(content.getTitle());
        // The action bar label is then replaced with the treasure or discovery label, depending on
        // whether the guide is a game.
        getSupportActionBar().setTitle(mActivity.isGame() ? R.string.treasure : R.string.discovery);
        // Only IndoorRegion content has a challenge status; other content clears it with null.
        if(content instanceof IndoorRegion) {
            mContentFrag.updateTreasureStatus(mActivity.getChallengeStatus((IndoorRegion) content));
        }
        else {
            mContentFrag.updateTreasureStatus(null);
        }

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, mContentFrag, "frag_content")
                    .commit();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BuildConfig.IMMERSIVE_MODE) {
            mHandler = new ImmersiveHandler(this);
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the user brings the bars back, the fullscreen flag is cleared, and the
                    // bars are hidden again after 3000 ms.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        enterImmersiveMode(3000);
                }
            });
        }

        // Events are observed on the main thread because accept touches fragments and navigation.
        // The subscription is disposed in onDestroy.
        mSubscriber = EventBus.getInstance().subscribeFor(NewChallengeStatusEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate took the early exit, since the subscription was never made.
        if(mSubscriber != null) {
            mSubscriber.dispose();
            mSubscriber = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, re-hides the bars without delay.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BuildConfig.IMMERSIVE_MODE)
            enterImmersiveMode(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Mirrors the onCreate guard so the menu is never inflated without a guide.
        if (mActivity == null || mActivity.getGuide() == null)
            return super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_indoor_content, menu);
        if (!mActivity.getGuide().hasWayFinding()) {
            MenuItem wayfinding = menu.findItem(R.id.action_wayfinding);
            wayfinding.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Confirming posts ShowWayFindingEvent for listeners and leaves this screen; cancelling
        // only dismisses.
        if (item.getItemId() == R.id.action_wayfinding) {
            MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
            dialog.title(R.string.dialog_title_way_finding, null);
            dialog.positiveButton(R.string.ok, null, new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog materialDialog) {
                    EventBus.getInstance().post(new ShowWayFindingEvent());
                    navUp();
                    return  null;
                }
            });
            dialog.negativeButton(R.string.cancel, null, null);
            dialog.show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Created only when immersive mode is enabled, and every call to enterImmersiveMode is gated
     * by the same condition.
     */
    private ImmersiveHandler mHandler;

    static final int MSG_ENTER_IMMERSIVE = 100;

    @TargetApi(19)
    static class ImmersiveHandler extends Handler {
        /**
         * Hides the status and navigation bars and lays content out behind them.
         * SYSTEM_UI_FLAG_IMMERSIVE keeps the bars hidden until the user swipes.
         */
        private static final int IMMERSIVE_FLAGS =
                View.SYSTEM_UI_FLAG_FULLSCREEN | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? View.SYSTEM_UI_FLAG_IMMERSIVE : 0) | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        /**
         * A weak reference keeps queued delayed messages from holding a destroyed activity in
         * memory.
         */
        private WeakReference<IndoorContentActivity> mActivity;

        public ImmersiveHandler(IndoorContentActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        private void enterImmersiveMode(Activity activity) {
            activity.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }

        @Override
        public void handleMessage(Message msg) {
            IndoorContentActivity activity = mActivity.get();
            // Messages arriving after the activity has been collected are dropped.
            if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                return;

            switch (msg.what) {
                case MSG_ENTER_IMMERSIVE:
                    enterImmersiveMode(activity);
                    break;
            }
        }
    }

    private void enterImmersiveMode(long delay) {
        // Clearing pending messages first leaves only the newest request queued, so repeated calls
        // do not stack.
        mHandler.removeMessages(MSG_ENTER_IMMERSIVE);
        if (delay != 0)
            mHandler.sendEmptyMessageDelayed(MSG_ENTER_IMMERSIVE, delay);
        else
            mHandler.sendEmptyMessage(MSG_ENTER_IMMERSIVE);
    }

    public static final class ShowWayFindingEvent { }

    public static final class NewChallengeStatusEvent { 
        final NewChallengeStatus status;
        
        public NewChallengeStatusEvent(NewChallengeStatus status) {
            this.status = status;
        }
    }

    @Override
    public void accept(NewChallengeStatusEvent event) throws Exception {
        Log.i(TAG, "get new challenge status: " + event.status);
        // The fragment is looked up by tag, so an event arriving when no fragment is attached is
        // skipped.
        IndoorContentFrag contentFrag = (IndoorContentFrag)getSupportFragmentManager().findFragmentByTag("frag_content");
        if(contentFrag != null)
            contentFrag.updateTreasureStatus(event.status);
        // The screen closes only when the build flag is on and the status shows the region
        // completed with zero unfinished parts. A null status never closes it.
        if(BuildConfig.CLOSE_TREASURE_AFTER_CHALLENGE && event.status != null && event.status.getRegion().isCompleted() && event.status.getUnfinished() == 0)
            navUp();
    }

    @Override
    protected void navUpInternal() {
        IndoorContentFrag contentFrag = (IndoorContentFrag)getSupportFragmentManager().findFragmentByTag("frag_content");
        // While the challenge is unfinished, leaving is replaced by a dialog whose button opens
        // the challenge. The screen stays open.
        if(contentFrag != null && !contentFrag.isChallengeFinished()) {
            MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
            dialog.setAutoDismissEnabled$core(true);
            dialog.message(R.string.dialog_message_exit_challenge, null, null);
            dialog.positiveButton(R.string.challenge_status_unfinished, null, new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog materialDialog) {
                    onChallengeClicked();
                    return null;
                }
            });
            dialog.show();
            return;
        }

        // Clearing the top returns to the existing IndoorGuideActivity instead of stacking a new
        // one.
        NavUtils.navigateUpTo( this,
                new Intent( this, IndoorGuideActivity.class )
                        .addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
    }

    /** The exit-challenge dialog's positive button (IndoorContentDialogCallback): open the challenge. */
    void _lambda$navUpInternal$0$IndoorContentActivity(MaterialDialog dialog) {
        onChallengeClicked();
    }

    @Override
    public Content getContent(int index) {
        // These delegates answer with empty values when no guide activity was found.
        return mActivity != null ? mActivity.getContent(index) : null;
    }

    @Override
    public int getContentCount() {
        return mActivity != null ? mActivity.getContentCount() : 0;
    }

    @Override
    public boolean shouldToggle(boolean prev) {
        // This screen never asks the fragment to toggle, whatever the previous state.
        return false;
    }

    @Override
    public boolean showPreviousNextButtons() {
        return mActivity != null && mActivity.showPreviousNextButtons();
    }

    @Override
    public void onChallengeClicked() {
        if (mActivity != null)
            mActivity.onChallengeClicked();
        else
            navUp();
    }

    @Override
    public void activateContent(int index) {
        if(mActivity == null) return;
        Content content = mActivity.getContent(index);
        // The title changes even when the content turns out to be locked.
        setTitle(content.getTitle());
        // Content is shown unless this is a game and the item is locked and not completed. Such
        // items go to onRegionActivated instead, and the fragment keeps its current content.
        if(!mActivity.mIsGame || !content.isLocked() || content.isCompleted()) {
            mActivity.activateContent(index);
            // The fragment gets the new index with the region's challenge status, or null for
            // non-region content.
            mContentFrag.setContentIndex(index, false, content instanceof IndoorRegion ? mActivity.getChallengeStatus((IndoorRegion)content) : null);
        }
        else {
            mActivity.onRegionActivated(index, false, false);
        }
    }

    @Override
    public void onMediaPlayed(int index) {
        if (mActivity != null)
            mActivity.onMediaPlayed(index);
    }

    @Override
    public String getLocale() {
        return mActivity != null ? mActivity.getLocale() : null;
    }

    @Override
    public NewChallengeStatus getChallengeStatus(int regionId) {
        return mActivity != null ? mActivity.getChallengeStatus(regionId) : null;
    }

    @Override
    public boolean isGame() {
        return mActivity != null && mActivity.isGame();
    }

    @Override
    public void showScoreboard() {
        if(mActivity != null) {
            mActivity.showScoreboard();
        }
    }
}

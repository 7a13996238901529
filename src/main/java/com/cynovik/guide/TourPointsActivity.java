/*
 * Shows a tour's locations as swipeable pages, with a player bar that drives the audio and video
 * player owned by the guide screen. The location list and guide screen come in through static
 * fields that must be set before launch; they are cleared again in onDestroy. Without Lauschtour,
 * location 0 is the tour intro and has no page, so pager position p shows location p + 1, and
 * every conversion between the two indexes applies that offset. Player events arrive on the
 * EventBus as TourPointsEventType and are handled in accept on the main thread, updating the bar,
 * the current page's play button and the video surface. Full-screen web views are laid over the
 * pager and removed before any page change.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.annotation.KeepName;
import com.cynovik.guide.fragment.ContentFragment;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.map.MapToolbar;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.provider.UploadPictureProvider;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.tour.MappedLocation;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as page listener for the pager, as callback for content fragments (video surface, audio
 * control) and web view fragments (JavaScript bridge, full-screen custom view), and as consumer of
 * bus events.
 */
public class TourPointsActivity extends BaseNavUpActivity implements ViewPager.OnPageChangeListener, ContentFragment.ContentFragmentCallback, SimpleWebViewFragment.WebViewCallback, Consumer<TourPointsActivity.TourPointsEventType> {
    final private static String TAG = TourPointsActivity.class.getName();

    /**
     * True from the end of a successful onCreate until onDestroy; stays false when onCreate leaves
     * early for lack of data.
     */
    public static boolean sAppeared = false;
    /**
     * Must be set with sTourGuide before launch, otherwise onCreate navigates up at once. Its size
     * minus one is the page count without Lauschtour, because index 0 is the intro.
     */
    static List<MappedLocation> sLocations;
    /**
     * Supplies mActiveLocation, mTour, mAudioPlayer and mBtnPlayPause; many methods dereference it
     * without a check, so it has to be non-null whenever sLocations is.
     */
    static TourGuideActivity sTourGuide;
    /**
     * Posted on the EventBus by other screens and handled in accept; every constant has a case
     * there.
     */
    enum TourPointsEventType
    {
        SHOW_AUDIO_CONTROLLER,
        HIDE_AUDIO_CONTROLLER,
        SHOW_VIDEO_DISPLAY,
        HIDE_VIDEO_DISPLAY,
        VIDEO_SIZE_CHANGED,
        MEDIA_STARTED,
        MEDIA_COMPLETED,
        MEDIA_ERROR,
        ACTIVE_PIN,
        CLOSE_TOUR_POINTS,
        AUDIO_FOCUS_LOSS
    }
    private ViewPager mViewPager;
    private PlayerBar mPlayerBar;
    private Disposable mSubscriber;
    private View mCustomView;
    /**
     * Saved in showCustomView before going full screen, so hideCustomView can restore the previous
     * system UI flags.
     */
    private int mCustomViewUiVisibility;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Set by showVideoDisplay; a non-null value tells hideVideoDisplay that the current page has a
     * video to stop.
     */
    private String mCurrentVideoPath;
    /**
     * Tracks the pager's primary page through setPrimaryItem; video and play-button calls reach it
     * only when it is a ContentFragment.
     */
    private Fragment mCurrentFragment;
    /**
     * Kept so showVideoDisplay can hand the player a new Surface on it; cleared only when this
     * same texture is destroyed.
     */
    private SurfaceTexture mSavedSurfaceTexture;
    /**
     * With no static location data there is nothing to page through, so the screen navigates up
     * and skips all setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(sLocations == null)
        {
            navUp();
            return;
        }

        setContentView(R.layout.activity_tourpoints);
        initViewPager();
        initAudioController();

        // Handlers touch views, so events are observed on the main thread; the subscription is
        // disposed in onDestroy.
        mSubscriber = EventBus.getInstance().subscribeFor(TourPointsEventType.class).observeOn(AndroidSchedulers.mainThread()).subscribe(this);
        sAppeared = true;

        // Logs the opened point only when the guide's active index lies inside the list.
        if(sLocations != null && sTourGuide != null && sTourGuide.mActiveLocation >= 0 && sTourGuide.mActiveLocation < sLocations.size()) {
            EventUtil.logPointOpened(this, sTourGuide.mTour.getId(), EventUtil.GuideType.OUTDOOR, sLocations.get(sTourGuide.mActiveLocation).getLocalId());
        }
    }

    /**
     * Up first closes a full-screen web view; only when none is shown does it return to the guide
     * screen, whose existing instance is reused through CLEAR_TOP.
     */
    @Override
    protected void navUpInternal() {
        if(mCustomView != null)
        {
            hideCustomView();
        }
        else
            NavUtils.navigateUpTo(TourPointsActivity.this, new Intent(TourPointsActivity.this, TourGuideActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private void initViewPager(){
        // Used to turn 80 dp into pixels for the fragment; at density 2.0 that is 160 px.
        final float density = getResources().getDisplayMetrics().density;

        mViewPager = findViewById(R.id.tourpoints_pager);
        // With this behavior only the current page's fragment is resumed; the others stay started.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                if(sLocations == null)
                    return null;

                // Without Lauschtour, page 0 shows location 1, so with five locations pages 0 to 3
                // show locations 1 to 4.
                MappedLocation location = sLocations.get(GuideApp.isLauschtour() ? position:position + 1);
                Log.i(TAG, "getItem: " + getLocationSize() + ", position: " + position + ", location: " + location.getTitle());
                return Utils.getLocationFragment(location, R.drawable.placeholder_place, true, (int) (80.0f * density));
            }

            @Override
            public int getCount() {
                return getLocationSize();
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                mCurrentFragment = (Fragment) object;
            }
        });

        mViewPager.addOnPageChangeListener(this);
    }

    private void initAudioController()
    {
        mPlayerBar = findViewById(R.id.tourpoints_player);
        mPlayerBar.setCallback(mPlayerControl);
    }

    /**
     * True when the active location has a local image or a non-blank title, since the share intent
     * needs at least one of them.
     */
    private boolean canShare()
    {
        if(sTourGuide == null || sLocations == null)
            return false;

        MappedLocation location = sLocations.get(sTourGuide.mActiveLocation);
        return location.getLocalImageUrl() != null || StringUtils.isNotBlank(location.getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tourpoints_activity, menu);

        menu.findItem(R.id.action_directions).setVisible(BuildConfig.ENABLE_DIRECTIONS);
        // The share button appears only when the build enables it and the active location has
        // something to share.
        menu.findItem(R.id.btn_share).setVisible(BuildConfig.SHOW_FACEBOOK_SHARE && canShare());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_directions:
                // Opens map directions to the guide's active location.
                MapToolbar.navigateByGoogleMap(TourPointsActivity.this, Utils.toLatLng(sLocations.get(sTourGuide.mActiveLocation).getPosition()));
                return true;
            case R.id.btn_share:
                if(canShare())
                {
                    MappedLocation location = sLocations.get(sTourGuide.mActiveLocation);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    // An image goes out as a file-provider content URI whose authority is the SDK
                    // package name plus ".fileprovider"; with no image only the title text is
                    // shared.
                    File localImageUrl = location.getLocalImageUrl();
                    if(localImageUrl != null)
                    {
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, UploadPictureProvider.getUriForFile(TourPointsActivity.this, LfyMaster.getInstance().getPackageName() + ".fileprovider", localImageUrl));
                    }
                    else
                    {
                        shareIntent.setType("text/plain");
                    }
                    if(StringUtils.isNotBlank(location.getTitle()))
                        shareIntent.putExtra(Intent.EXTRA_TEXT, location.getTitle());

                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                    EventUtil.logShare(TourPointsActivity.this, location.getLocalId());

                    return true;
                }
                else
                    return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Takes a location index, not a pager position. It closes any full-screen web view first, then
     * moves the pager and title.
     */
    void activePin(int active, boolean animateOn){
        hideCustomView();

        if(mViewPager != null) {
            // The adapter is refreshed before the page is set, so the page count follows the
            // current list; without Lauschtour location 3 becomes page 2.
            mViewPager.getAdapter().notifyDataSetChanged();
            //active = my active + 1 (for intro)
            mViewPager.setCurrentItem(GuideApp.isLauschtour() ? active: active - 1, animateOn);
            updateTitle(active);
        }

        // Only the non-animated path updates the player bar here; after a swipe or animated move,
        // onPageScrollStateChanged updates it when scrolling stops.
        if(!animateOn)
        {
            updateAudioController(active);
        }
    }

    /**
     * Location 0 takes the tour title and other indexes take the location's title; with missing
     * data or a blank title it falls back to the generic guide or place string.
     */
    private void updateTitle(int active)
    {
        String title = null;

        if(sLocations != null) {
            if(active == 0) {
                title = sTourGuide.mTour.getTitle();
            }
            else {
                title = sLocations.get(active).getTitle();
            }
        }

        if(sTourGuide == null || sLocations == null || StringUtils.isBlank(title)) {
            setTitle(active == 0 ? R.string.guide : R.string.place);
        }
        else {
            // In Lauschtour the activity title gets the location title, but the action bar is then
            // set to the generic guide or place string.
            if(GuideApp.isLauschtour()) {
                setTitle(title);
                getSupportActionBar().setTitle(active == 0 ? R.string.guide : R.string.place);
            }
            else
                setTitle(title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(sLocations == null)
            return;

        // Re-syncs the pager, title and player bar with the guide's active location, without
        // animation.
        activePin(sTourGuide.mActiveLocation, false);

        // For a prepared video, the size is pushed to the page after 100 ms, and its play button
        // is hidden if the player can pause, meaning it is playing.
        if(sTourGuide.mAudioPlayer.isPrepared() && sTourGuide.mAudioPlayer.isVideo())
        {
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshVideoSize();
                    if(sTourGuide.mAudioPlayer.canPause() && mCurrentFragment instanceof ContentFragment) {
                        ((ContentFragment)mCurrentFragment).hidePlayBtn();
                    }
                }
            }, 100);
        }

        if(mPlayerBar != null) {
            // The bar is shown exactly when the shared player is prepared.
            mPlayerBar.update(sTourGuide.mAudioPlayer.isPrepared());
            mPlayerBar.setShowPreviousNext(getButtonState());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mSubscriber != null)
        {
            mSubscriber.dispose();
            mSubscriber = null;
        }

        // Clearing the statics means a later launch without fresh data navigates up instead of
        // paging stale locations.
        sAppeared = false;
        sLocations = null;
        sTourGuide = null;

        if(mViewPager != null)
        {
            mViewPager.removeOnPageChangeListener(this);
            mViewPager = null;
        }

        if(mPlayerBar != null)
        {
            mPlayerBar.setCallback(null);
        }
    }

    /**
     * Passes the player's video size to the current page; a null size or a non-content page is
     * ignored.
     */
    private void refreshVideoSize()
    {
        Point size = sTourGuide.mAudioPlayer.getVideoSize();
        if(size != null && mCurrentFragment instanceof ContentFragment)
        {
            ((ContentFragment) mCurrentFragment).videoSizeChanged(size);
        }
    }

    /**
     * Runs on the main thread because of observeOn in onCreate.
     */
    @Override
    public void accept(TourPointsEventType event) throws Exception {
        switch (event)
        {
            case CLOSE_TOUR_POINTS:
                finish();
                break;
            case ACTIVE_PIN:
                // Bus-driven page changes animate, so the player bar is updated when scrolling
                // stops, not in activePin.
                activePin(sTourGuide.mActiveLocation, true);
                break;
            case SHOW_AUDIO_CONTROLLER:
            case HIDE_AUDIO_CONTROLLER:
            {
                if(mPlayerBar != null)
                    mPlayerBar.update(event == TourPointsEventType.SHOW_AUDIO_CONTROLLER);
                break;
            }
            case MEDIA_ERROR:
                if(mPlayerBar != null)
                    mPlayerBar.onError();
                break;
            case MEDIA_COMPLETED: {
                // After a video ends, the current page's play button returns so it can be
                // replayed.
                if(sTourGuide.mAudioPlayer.isVideo())
                {
                    if(mCurrentFragment instanceof ContentFragment)
                        ((ContentFragment) mCurrentFragment).showPlayBtn();
                }
                if(mPlayerBar != null)
                    mPlayerBar.onComplete();
                break;
            }
            case AUDIO_FOCUS_LOSS: {
                // The bar stays shown after focus loss, with update(true) as in MEDIA_STARTED.
                if(mPlayerBar != null)
                    mPlayerBar.update(true);
                break;
            }
            case MEDIA_STARTED: {
                if(mCurrentFragment instanceof ContentFragment)
                {
                    ((ContentFragment) mCurrentFragment).hidePlayBtn();
                }
                if(mPlayerBar != null)
                    mPlayerBar.update(true);
                break;
            }
            case HIDE_VIDEO_DISPLAY:
            {
                hideVideoDisplay();
                break;
            }
            case SHOW_VIDEO_DISPLAY:
            {
                showVideoDisplay();
                break;
            }
            case VIDEO_SIZE_CHANGED:
            {
                refreshVideoSize();
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 2345 and RESULT_OK go to the guide's handleFullscreenVideo;
        // any other result goes to the superclass.
        if (requestCode == 2345 && resultCode == Activity.RESULT_OK)
            sTourGuide.handleFullscreenVideo(data, true);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onSurfaceTextureAvailable(ContentFragment fragment, SurfaceTexture surfaceTexture, int width, int height) {
        mSavedSurfaceTexture = surfaceTexture;
        // Each new texture from a content page becomes the player's output surface.
        sTourGuide.mAudioPlayer.setSurface(new Surface(surfaceTexture));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(ContentFragment fragment, SurfaceTexture surfaceTexture) {
        // Detaches the player only if the destroyed texture is the saved one, so an old page's
        // teardown does not cut off a newer page's surface.
        if(mSavedSurfaceTexture == surfaceTexture) {
            sTourGuide.mAudioPlayer.setSurface(null);
            mSavedSurfaceTexture = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(ContentFragment fragment, SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(ContentFragment fragment, SurfaceTexture surfaceTexture) {

    }

    /**
     * When scrolling stops, the pager position becomes a location index; the guide is told only
     * when that index changed, but the player bar is refreshed each time.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if(state == ViewPager.SCROLL_STATE_IDLE)
        {
            int pageIndex = mViewPager.getCurrentItem();
            pageIndex = GuideApp.isLauschtour() ? pageIndex: pageIndex + 1;
            if(pageIndex != sTourGuide.mActiveLocation)
            {
                sTourGuide.activePin(pageIndex, false, false);
                updateTitle(pageIndex);
            }
            updateAudioController(pageIndex);
        }
    }

    /**
     * getPoint reads the page position from the last colon-separated part of the fragment's tag,
     * which FragmentPagerAdapter sets to "android:switcher:<viewId>:<position>". Without
     * Lauschtour, a tag ending in ":3" yields location 4's JSON. A part that fails to parse, or an
     * index outside the list, gives null.
     */
    @Override
    public Object getJavascriptInterface(final SimpleWebViewFragment fragment) {
        return new Object() {
            @JavascriptInterface
            @Keep
            @KeepName
            public String getPoint() {
                if(sLocations == null)
                    return null;

                String[] tags = fragment.getTag().split(":");
                try {
                    int index = Integer.parseInt(tags[tags.length - 1]);
                    index = GuideApp.isLauschtour() ? index: index + 1;
                    if(index >= 0 && index < sLocations.size()){
                        return sLocations.get(index).getJson();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        };
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view at a time: a second request is declined at once through its own
        // callback.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }

        View decorView = getWindow().getDecorView();
        if(decorView == null)
            return;

        mViewPager.setVisibility(View.INVISIBLE);

        mCustomView = view;
        mCustomViewCallback = callback;

        // -1 is MATCH_PARENT for width and height, so the view covers the hidden pager.
        addContentView(mCustomView, new FrameLayout.LayoutParams(-1, -1));
        mCustomViewUiVisibility = decorView.getSystemUiVisibility();
        // Previous flags are saved first so hideCustomView can restore them; the view then runs
        // full screen and in landscape.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    /**
     * Undoes showCustomView: shows the pager, removes the view, restores UI flags and orientation,
     * and only then tells the web view the custom view is gone.
     */
    @Override
    public void hideCustomView() {
        if (mCustomView == null) {
            return;
        }

        mViewPager.setVisibility(View.VISIBLE);

        ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
        mCustomView = null;

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(mCustomViewUiVisibility);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
    }

    /**
     * Takes a location index; it sets the bar's previous/next buttons from the current page and
     * its content from that location.
     */
    private void updateAudioController(int index)
    {
        if(mPlayerBar == null || sLocations == null)
            return;

        mPlayerBar.setShowPreviousNext(getButtonState());
        mPlayerBar.setContent(sLocations.get(index), null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a rotation the page's layout changes size, so the video size is re-sent after 100
        // ms.
        if (sTourGuide != null && sTourGuide.mAudioPlayer != null && sTourGuide.mAudioPlayer.isVideo())
            mViewPager.postDelayed(() -> refreshVideoSize(), 100);
    }

    /**
     * Lauschtour shows no previous/next buttons. Otherwise, with five locations (four pages), page
     * 0 gives NEXT, page 3 PREVIOUS and pages 1 and 2 ALL; a single page gives NEXT because the
     * first check wins.
     */
    private PlayerBar.PreviousNextButtonState getButtonState()
    {
        if(GuideApp.isLauschtour())
            return PlayerBar.PreviousNextButtonState.NONE;

        int positionActivityId = mViewPager.getCurrentItem();
        if(positionActivityId <= 0)
            return PlayerBar.PreviousNextButtonState.NEXT;
        else if(positionActivityId >= getLocationSize() - 1)
            return PlayerBar.PreviousNextButtonState.PREVIOUS;
        return PlayerBar.PreviousNextButtonState.ALL;
    }

    /**
     * Page count: every location in Lauschtour, otherwise all but the intro at index 0.
     */
    private int getLocationSize()
    {
        if(sLocations == null)
            return 0;
        return GuideApp.isLauschtour() ? sLocations.size(): sLocations.size() - 1;
    }

    void showVideoDisplay() {
        if(mPlayerBar != null) {
            mPlayerBar.setVideo(true);
        }

        // Records the playing media so hideVideoDisplay knows a video was shown.
        mCurrentVideoPath = sTourGuide.mAudioPlayer.getCurrentMedia();

        if(mCurrentFragment instanceof ContentFragment)
            ((ContentFragment) mCurrentFragment).startVideo();

        // A texture that is already available is reattached at once, since
        // onSurfaceTextureAvailable will not fire for it again.
        if(mSavedSurfaceTexture != null)
            sTourGuide.mAudioPlayer.setSurface(new Surface(mSavedSurfaceTexture));
    }

    void hideVideoDisplay() {
        if(mPlayerBar != null)
            mPlayerBar.setVideo(false);

        // Stops the page's video only when showVideoDisplay has run since the last hide.
        if(mCurrentVideoPath != null)
        {
            if(mCurrentFragment instanceof ContentFragment)
                ((ContentFragment) mCurrentFragment).stopVideo();
            mCurrentVideoPath = null;
        }
    }

    /**
     * The fragment-facing audio calls go through mPlayerControl, so the page and the player bar
     * control playback in the same way.
     */
    @Override
    public void pauseAudio() {
        if(mPlayerControl.isPlaying())
            mPlayerControl.pause();
    }

    @Override
    public void startAudio() {
        if(!mPlayerControl.isPlaying())
            mPlayerControl.start();
    }

    @Override
    public int getDuration() {
        return mPlayerControl.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mPlayerControl.getCurrentPosition();
    }

    @Override
    public void seekTo(int position) {
        mPlayerControl.seekTo(position);
    }

    /**
     * Connects the player bar to the guide's shared player and keeps the guide's play/pause button
     * in step with it.
     */
    private PlayerBar.PlayerBarCallback mPlayerControl = new PlayerBar.PlayerBarCallback() {

        @Override
        public void start() {
            // The guide's button switches to level 1 with the pause description only when the
            // player reports a successful start.
            if(sTourGuide.mAudioPlayer.start())
            {
                sTourGuide.mBtnPlayPause.setImageLevel(1);
                sTourGuide.mBtnPlayPause.setContentDescription(getString(R.string.btn_pause_audio));
            }
        }

        @Override
        public void pause() {
            sTourGuide.mAudioPlayer.pause();
            sTourGuide.mBtnPlayPause.setImageLevel(0);
            sTourGuide.mBtnPlayPause.setContentDescription(getString(R.string.btn_play_audio));
        }

        @Override
        public int getDuration() {
            return sTourGuide.mAudioPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return sTourGuide.mAudioPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            sTourGuide.mAudioPlayer.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            // Playing is taken to mean the player can pause.
            return sTourGuide.mAudioPlayer.canPause();
        }

        @Override
        public boolean isPrepared() {
            return sTourGuide.mAudioPlayer.isPrepared();
        }

        @Override
        public boolean isCompleted() {
            return sTourGuide.mAudioPlayer.isCompleted();
        }

        @Override
        public boolean isFullscreen() {
            return false;
        }

        @Override
        public void toggleFullscreen() {
            // Passes the current media and position so playback continues in full-screen mode.
            FullscreenVideo.startFullscreenVideo(TourPointsActivity.this, sTourGuide.mAudioPlayer.getCurrentMedia(), getCurrentPosition(), true);
        }

        // Returns the previous location's index: without Lauschtour page 2 shows location 3, so
        // the result is 2; in Lauschtour page 2 gives 1. Both are clamped at 0.
        @Override
        public void onPreviousClicked() {
            int positionActivityId = mViewPager.getCurrentItem();
            positionActivityId = Math.max(GuideApp.isLauschtour() ? positionActivityId - 1: positionActivityId, 0);
            activePin(positionActivityId, true);
        }

        @Override
        public void onNextClicked() {
            // In Lauschtour page 2 gives location 3; with five locations, any result above 4 is
            // clamped to 4.
            int positionActivityId = mViewPager.getCurrentItem();
            // Without Lauschtour, the location index of the next page is the current pager
            // position + 2. The result is clamped to the last location index.
            positionActivityId = Math.min(GuideApp.isLauschtour() ? positionActivityId + 1: positionActivityId + 2, sLocations.size() - 1);
            activePin(positionActivityId, true);
        }

        // Challenges, scoreboard, layout changes and content display do nothing on this screen.
        @Override
        public void onChallengeClicked() {

        }

        @Override
        public void showScoreboard() {

        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {

        }

        @Override
        public void showContent() {

        }
    };

}

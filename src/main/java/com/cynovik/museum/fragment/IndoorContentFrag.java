/*
 * Shows one indoor content item in a swipeable pager and drives its audio through a bottom player
 * bar, with the host activity supplying items, counts, locale and challenge status through
 * ContentInterface. mContentIndex, mContent and mPendingItemIndex keep the pager, the player and
 * the host in step. Player-bar previous/next or a finished swipe records mPendingItemIndex and
 * asks the host to activate that item, and setContentIndex then switches audio and moves the
 * pager, with onPrepared or onError finishing a deferred move. Pages are locked-game text, web
 * pages that receive challenge status through JavaScript, or plain ContentFragments, and the
 * player bar's class is swapped by visibility and game mode.
 */
package com.cynovik.museum.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.common.annotation.KeepName;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.ContentFragment;
import com.cynovik.guide.game.AudioPlayer;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.media.PlayerBar.PlayerBarCallback;
import com.cynovik.guide.media.PlayerBar.PreviousNextButtonState;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.view.GamePlayerBar;
import com.cynovik.guide.view.IndoorPlayerBar;
import com.cynovik.guide.view.TourPlayerBar;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.museum.NewChallengeStatus;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;

import org.apache.commons.lang3.StringUtils;

public class IndoorContentFrag extends Fragment
    implements TourGuideMediaPlayer.MediaPlayerCallback, OnPageChangeListener {
  private static final String ARG_CONTENT_INDEX = "arg_content_index";
  private static final String TAG = IndoorContentFrag.class.getName();
  private static final String ARG_SHOW_CONTENT = "arg_show_content";
  /**
   * Sentinel meaning no navigation is pending; onPrepared and onError test with '>', so any index
   * above it, including -1, counts as pending.
   */
  private static final int INVALID_ITEM_INDEX = -100;
  private TourGuideMediaPlayer mPlayer;
  private AudioPlayer mBackgroundPlayer;
  /**
   * Stays -1 until onAttach reads the index argument.
   */
  private int mContentIndex = -1;
  private Content mContent;
  private ContentInterface mCallback;
  private ViewPager mViewPager;
  /**
   * Target index of a navigation this fragment started but has not finished; previous/next clicks
   * are ignored while it is set.
   */
  private int mPendingItemIndex = INVALID_ITEM_INDEX;
  /**
   * Starts as the bottom-bar dimension and is replaced by the bar's measured height in
   * onLayoutChange; web pages read it for their bottom padding.
   */
  private int mPlayerBarHeight;
  /**
   * The pager's current page, recorded by the adapter's setPrimaryItem, so challenge updates reach
   * the visible web page.
   */
  private Fragment mCurrentFrag;
  private PlayerBar mPlayerBar;
  private boolean mShowContent = true;
  /**
   * Status string held only while no player bar exists; it is handed to the next bar set up and
   * cleared at the end of onViewCreated.
   */
  private String mChallengeStatus;
  private boolean challengeFinished = false;

  /**
   * Stores the index and visibility in arguments so a recreated fragment reads the same values in
   * onAttach and onViewCreated.
   */
  public static IndoorContentFrag newInstance(int contentIndex, boolean showContent) {
    IndoorContentFrag contentFragment = new IndoorContentFrag();
    Bundle arguments = new Bundle();
    arguments.putInt(ARG_CONTENT_INDEX, contentIndex);
    arguments.putBoolean(ARG_SHOW_CONTENT, showContent);
    contentFragment.setArguments(arguments);
    return contentFragment;
  }

  @Override
  public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
    super.onInflate(context, attrs, savedInstanceState);
    // When declared in a layout without arguments, content is shown by default only in landscape.
    if (savedInstanceState == null) {
      if (getArguments() == null) {
        Bundle arg = new Bundle();
        final boolean isLandscape = IndoorGuideActivity.isHorizontal(getResources().getConfiguration());
        arg.putBoolean(ARG_SHOW_CONTENT, isLandscape);
        setArguments(arg);
      }
    }
  }

  /**
   * Shows or hides the pager, then either toggles the current bar's player-only mode when it
   * already matches the wanted state or rebuilds the bar through invalidatePlayerBar when it does
   * not.
   */
  public void setContentVisibility(boolean b) {
    mShowContent = b;
    if (mViewPager != null) mViewPager.setVisibility(b ? View.VISIBLE : View.GONE);
    if (GuideApp.isLauschtour() && mPlayerBar != null) {
      mPlayerBar.setShowOnlyPlayer(b);
    } else if (b && mPlayerBar instanceof IndoorPlayerBar) {
      mPlayerBar.setShowOnlyPlayer(true);
    } else if (!b && isGame() && mPlayerBar instanceof GamePlayerBar) {
      mPlayerBar.setShowOnlyPlayer(false);
    } else if (!b && !isGame() && mPlayerBar instanceof TourPlayerBar) {
      mPlayerBar.setShowOnlyPlayer(false);
    } else {
      invalidatePlayerBar();
    }
  }

  private boolean isGame() {
    return mCallback != null && mCallback.isGame();
  }

  /**
   * Replaces the bar view: IndoorPlayerBar when content is shown, otherwise GamePlayerBar or
   * TourPlayerBar by game mode. Does nothing before a view exists.
   */
  private void invalidatePlayerBar() {
    ViewGroup v = (ViewGroup) getView();
    if (v == null) return;
    if (mPlayerBar != null) {
      v.removeView((View) mPlayerBar);
    }
    if (mShowContent) {
      IndoorPlayerBar indoorPlayerBar = new IndoorPlayerBar(requireContext(), null);
      indoorPlayerBar.init();
      mPlayerBar = indoorPlayerBar;
    } else {
      if (isGame()) {
        mPlayerBar = new GamePlayerBar(requireContext(), null);
      } else {
        mPlayerBar = new TourPlayerBar(requireContext());
      }
    }
    // A new bar starts empty, so callback, content, challenge text and button state are all copied
    // in before it is added at the bottom.
    mPlayerBar.setCallback(mPlayerBarCallback);
    mPlayerBar.setContent(mContent, mChallengeStatus);
    mPlayerBar.setShowPreviousNext(getButtonState());
    mPlayerBar.setShowOnlyPlayer(mShowContent);
    CoordinatorLayout.LayoutParams params =
        new CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.BOTTOM;
    v.addView((View) mPlayerBar, params);
  }

  /**
   * Switches to the content at index. If the content object differs, audio starts, floors start
   * their background audio, and the pager moves; if not, any pending navigation is dropped.
   */
  public void setContentIndex(
      int index, boolean autoExpandIndoorBottomBar, NewChallengeStatus challengeStatus) {
    if (mContentIndex != index) {
      mContentIndex = index;
      // Kept in the arguments so recreation restores the latest index, not the one from
      // newInstance; getArguments must be non-null here.
      getArguments().putInt(ARG_CONTENT_INDEX, index);
    }

    if (mCallback == null) return;
    Content content = mCallback.getContent(mContentIndex);

    // Reference comparison, so the host must return the same object for the same index for the
    // else branch to apply.
    if (content != mContent) {
      mContent = content;
      boolean autoPlayed = false;
      if (mContent.getAudioFile() != null) {
        if (mPlayer.playMedia(mContent.getAudioFile().getAbsolutePath(), content.autoPlayAudio())) {
          // autoPlayed records only playMedia's true result; later it decides whether the pager
          // move waits for onPrepared.
          autoPlayed = true;
        }
      }
      if (content instanceof IndoorFloor) {
        IndoorFloor floor = (IndoorFloor) content;
        mBackgroundPlayer.playAudio(
            floor.getBackgroundAudio(),
            true,
            floor.loopBackgroundAudio(),
            null);
      }
      if (mPlayerBar != null) {
        mPlayerBar.setContent(
            mContent, challengeStatus != null ? challengeStatus.getStatusString() : null);
      }
      if (mViewPager != null) {
        // Example: next tapped on item 2 sets pending 3; setContentIndex(3) with autoPlayed true
        // skips the move, and onPrepared later animates to 3. Otherwise the pager moves now,
        // animated only if this index was the pending one.
        if (mPendingItemIndex != index || !autoPlayed) {
          mViewPager.getAdapter().notifyDataSetChanged();
          setCurrentItem(index, mPendingItemIndex == index); // animate only if pending
        }
      }
    } else {
      // Same content as before, so no media event will finish the navigation; clearing lets new
      // clicks and swipes through.
      mPendingItemIndex = INVALID_ITEM_INDEX;
    }
    if (mPlayerBar != null) {
      mPlayerBar.setShowPreviousNext(getButtonState());
      // Expansion refreshes the challenge text before showContent so the bar opens with current
      // status.
      if (autoExpandIndoorBottomBar) {
        mPlayerBar.setTreasureStatus(
            challengeStatus != null ? challengeStatus.getStatusString() : null);
        mPlayerBarCallback.showContent();
      }
    }
  }

  public void updateGameProgress(GameProgress gameProgress) {
    if (mPlayerBar != null) {
      mPlayerBar.updateGameProgress(gameProgress);
    }
  }

  /**
   * The status string is only held in mChallengeStatus when no bar can take it now.
   */
  public void updateTreasureStatus(NewChallengeStatus status) {
    mChallengeStatus = null;
    if (mPlayerBar != null) {
      mPlayerBar.setTreasureStatus(status != null ? status.getStatusString() : null);
    } else {
      mChallengeStatus = status != null ? status.getStatusString() : null;
    }
    this.updateChallengeStatusInTemplate(status);

    // True when status is null, nothing is unfinished, or the status's region is not completed.
    challengeFinished =
        status == null || status.getUnfinished() == 0 || !status.getRegion().isCompleted();
  }

  public boolean isChallengeFinished() {
    return challengeFinished;
  }

  public Content getContent() {
    return mContent;
  }

  public int getContentIndex() {
    return mContentIndex;
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    mContentIndex = getArguments().getInt(ARG_CONTENT_INDEX, -1);
    mCallback = (ContentInterface) context;
    mContent = mCallback.getContent(mContentIndex);
    mPlayer = IndoorGuideActivity.getPlayer(this);
    if (mPlayer != null) {
      mPlayer.setFadeAudios(true);
      mPlayer.setSaveProgress(BuildConfig.SAVE_INDOOR_AUDIO_PROGRESS);
    }
    mBackgroundPlayer = AudioPlayer.getInstance(context);
  }

  private PreviousNextButtonState getButtonState() {
    // Example with 5 items: index 0 gives NEXT, 4 gives PREVIOUS, 2 gives ALL; with one item,
    // index 0 gives NEXT because that check comes first.
    if (!mCallback.showPreviousNextButtons())
      return PreviousNextButtonState.NONE;
    else if (this.mContentIndex <= 0) return PreviousNextButtonState.NEXT;
    else if (this.mContentIndex >= mCallback.getContentCount() - 1)
      return PreviousNextButtonState.PREVIOUS;
    else return PreviousNextButtonState.ALL;
  }

  @Override
  public View onCreateView(
        LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_indoor_content_detail, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    mViewPager = view.findViewById(R.id.content_pager);
    mPlayerBarHeight = getResources().getDimensionPixelSize(R.dimen.indoor_guide_bottom_bar);
    mPlayerBar = view.findViewById(R.id.layout);
    mPlayerBar.setCallback(mPlayerBarCallback);
    mPlayerBar.setContent(mContent, mChallengeStatus);
    mPlayerBar.setShowPreviousNext(getButtonState());
    setContentVisibility(getArguments().getBoolean(ARG_SHOW_CONTENT, false));
    mViewPager.setAdapter(
        new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
          @NonNull
          @Override
          public Fragment getItem(int position) {

            // Locked, uncompleted items in a game get a placeholder text; items with a page file
            // get a web page; the rest get a ContentFragment.
            final Content floor = mCallback.getContent(position);
            if (isGame() && floor.isLocked() && !floor.isCompleted()) {
              Fragment fragment = new TextViewFragment();
              Bundle args = new Bundle();
              args.putString("arg_text", getString(R.string.future_pin_popup_snippet));
              fragment.setArguments(args);
              return fragment;
            } else if (floor.getPageFile() != null) {
              Fragment wv = new WebViewFragmentWithPadding();
              Bundle args = new Bundle();
              args.putString(
                  "arg_webview_url", "file:///" + floor.getPageFile().getAbsolutePath());
              args.putString("arg_title", floor.getTitle());
              // Lets the web page look up its own content JSON and challenge status by position.
              args.putInt("arg_index", position);
              wv.setArguments(args);
              return wv;
            } else {
              return ContentFragment.newInstance(
                  floor.getTitle(),
                  floor.getSubtitle(),
                  0,
                  floor.getImageFile(),
                  0,
                  null,
                  mPlayerBarHeight);
            }
          }

          @Override
          public int getCount() {
            // Returns 0 after detach so the pager shows no pages instead of calling a null host.
            return mCallback != null ? mCallback.getContentCount() : 0;
          }

          @Override
          public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            mCurrentFrag = (Fragment) object;
          }
        });
    mViewPager.setCurrentItem(mContentIndex);
    mViewPager.addOnPageChangeListener(this);
    // The bar now holds any pending status string, so the stored copy is dropped.
    mChallengeStatus = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The media callback is set again on every resume so player events reach this fragment.
    mPlayer.setMediaCallback(this);
    mPlayerBar.update(true);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    mPlayerBar.setCallback(null);
    mPlayerBar = null;
    mViewPager.setAdapter(null);
    mViewPager.removeOnPageChangeListener(this);
    mViewPager = null;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallback = null;
    mPlayer = null;
    mBackgroundPlayer = null;
  }

  @Override
  public void onStart(String mediaUrl) {
    // nothing
  }

  @Override
  public void onPrepared(String mediaUrl) {
    if (mPlayerBar != null) {
      mPlayerBar.update(true);
    }
    if (mViewPager != null && mPendingItemIndex > INVALID_ITEM_INDEX) {
      mViewPager.getAdapter().notifyDataSetChanged();
      setCurrentItem(mPendingItemIndex, true);
    }
  }

  @Override
  public void onMediaPlayed(String mediaUrl) {
    if (mContent.getAudioFile() == null) {
      mPlayer.playMedia(null, false);
    }
    if (mPlayerBar != null) {
      mPlayerBar.onComplete();
    }
    if (mCallback != null) {
      mCallback.onMediaPlayed(mContentIndex);
    }
  }

  @Override
  public void onError(String mediaUrl) {
    if (mPlayerBar != null) {
      mPlayerBar.onError();
    }
    if (mViewPager != null && mPendingItemIndex > INVALID_ITEM_INDEX) {
      mViewPager.getAdapter().notifyDataSetChanged();
      setCurrentItem(mPendingItemIndex, true);
    }
  }

  @Override
  public void showVideoDisplay() {
  }

  @Override
  public void hideVideoDisplay() {
  }

  @Override
  public void onAudioFocusLoss() {
    if (mPlayerBar != null) mPlayerBar.update(true);
  }

  @Override
  public void onVideoSizeChanged(int width, int height) {
  }

  /**
   * itemCount holds the pager's item before the move. Pending is cleared when no scroll will
   * follow (already there, or not animated); otherwise it stays set so onPageScrollStateChanged
   * recognises the scroll as ours and does not activate again.
   */
  private void setCurrentItem(final int currentItem, final boolean animate) {
    final int itemCount = mViewPager.getCurrentItem();
    mViewPager.setCurrentItem(currentItem, animate);
    if (itemCount == currentItem || (!animate)) mPendingItemIndex = INVALID_ITEM_INDEX;
  }

  private PlayerBarCallback mPlayerBarCallback =
      new PlayerBarCallback() {
        @Override
        public void start() {
          // Playback left at the end restarts from 0 instead of resuming at the end.
          if (mPlayer.getCurrentPosition() == mPlayer.getDuration()) mPlayer.seekTo(0);
          mPlayer.start();
          // The background player follows the main player's start and pause.
          mBackgroundPlayer.start();
        }

        @Override
        public void pause() {

          mPlayer.pause();
          mBackgroundPlayer.pause();
        }

        @Override
        public boolean isFullscreen() {
          return false;
        }

        @Override
        public void toggleFullscreen() {
          // nothing
        }

        @Override
        public int getDuration() {
          return mPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
          return mPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int value) {
          mPlayer.seekTo(value);
        }

        @Override
        public boolean isPlaying() {
          // Playing state is taken from whether the player can pause.
          return mPlayer.canPause();
        }

        @Override
        public boolean isPrepared() {
          return mPlayer.isPrepared();
        }

        @Override
        public boolean isCompleted() {
          return mPlayer.isCompleted();
        }

        @Override
        public void onPreviousClicked() {
          if (mPendingItemIndex != INVALID_ITEM_INDEX) return;
          // Index comes from the pager, not mContentIndex; example: pager on 4 sets pending 3 and
          // asks the host to activate 3.
          mPendingItemIndex = mViewPager.getCurrentItem() - 1;
          mCallback.activateContent(mPendingItemIndex);
        }

        @Override
        public void onNextClicked() {
          if (mPendingItemIndex != INVALID_ITEM_INDEX) return;
          mPendingItemIndex = mViewPager.getCurrentItem() + 1;
          mCallback.activateContent(mPendingItemIndex);
        }

        @Override
        public void showContent() {
          // Only when not horizontal does the host get shouldToggle(false); its result is ignored.
          if (!IndoorGuideActivity.isHorizontal(getResources().getConfiguration())
              && mCallback != null) {
            mCallback.shouldToggle(false);
          }
        }

        @Override
        public void onChallengeClicked() {
          if (mCallback != null) mCallback.onChallengeClicked();
        }

        @Override
        public void onLayoutChange(
            View v,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
          // Bar height from the new layout bounds; web pages read it the next time they apply
          // padding.
          mPlayerBarHeight = bottom - top;
          Log.d(TAG, "onLayoutChange, player bar height: " + mPlayerBarHeight);
        }

        @Override
        public void showScoreboard() {
          if (mCallback != null) mCallback.showScoreboard();
        }
      };

  @Override
  public void onPageScrolled(int i, float v, int i1) {
    // no-op
  }

  @Override
  public void onPageSelected(int i) {
    // no-op
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    if (state != ViewPager.SCROLL_STATE_IDLE || mCallback == null) {
      return;
    }

    if (mPendingItemIndex == INVALID_ITEM_INDEX) {
      mPendingItemIndex = mViewPager.getCurrentItem();
      mCallback.activateContent(mPendingItemIndex);
      updateTreasureStatus(mCallback.getChallengeStatus(mPendingItemIndex));
    } else {
      mPendingItemIndex = INVALID_ITEM_INDEX;
    }
  }

  private void updateChallengeStatusInTemplate(NewChallengeStatus status) {
    if (mCallback != null && mViewPager != null) {
      // Only web pages can show challenge status; other page kinds are skipped.
      if (mCurrentFrag != null && mCurrentFrag instanceof WebViewFragmentWithPadding) {
        ((WebViewFragmentWithPadding) mCurrentFrag).updateChallengeStatus(status);
      }
    }
  }

  /**
   * Host contract: the activity must implement it, and web pages call it directly through their
   * own context.
   */
  public interface ContentInterface {
    int getContentCount();

    Content getContent(int index);

    void activateContent(int index);

    boolean showPreviousNextButtons();

    String getLocale();

    NewChallengeStatus getChallengeStatus(int index);

    void onChallengeClicked();

    void showScoreboard();

    boolean isGame();

    /**
     * The return value is not used by this fragment.
     */
    boolean shouldToggle(boolean unselect);

    void onMediaPlayed(int mContentIndex);
  }

  /**
   * Web page for one item that loads a local file, exposes the item's JSON to the page, and pushes
   * challenge status and bottom padding into it by JavaScript. Script sent before the page
   * finishes is queued, and only the latest one is kept.
   */
  public static class WebViewFragmentWithPadding extends Fragment {
    private IndoorContentFrag.ContentInterface mCallback;
    private boolean mPageFinished;
    private String mJsToExecute;

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
      // A new view means a new page load, so scripts must queue again until it finishes.
      mPageFinished = false;
      WebView wv = new WebView(getContext());
      wv.getSettings().setDefaultTextEncodingName("utf-8");

      WebSettings webSettings = wv.getSettings();
      webSettings.setUseWideViewPort(false);
      webSettings.setLoadWithOverviewMode(false);

      // Disable zooming
      webSettings.setBuiltInZoomControls(false);
      webSettings.setSupportZoom(false);

      // Let JavaScript open windows
      wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

      // Pages are loaded from local files
      wv.getSettings().setAllowFileAccess(true);

      // Enable DOM storage
      wv.getSettings().setDomStorageEnabled(true);

      // Allow application's javascript in webview
      wv.getSettings().setJavaScriptEnabled(true);
      wv.getSettings().setDisplayZoomControls(false);

      // Forced darkening follows the system night mode: off for day or undefined, on for night
      // with web-theme-only darkening where supported; other modes keep the WebView default.
      if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
        final int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
          case Configuration.UI_MODE_NIGHT_NO:
          case Configuration.UI_MODE_NIGHT_UNDEFINED:
            WebSettingsCompat.setForceDark(wv.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
            break;
          case Configuration.UI_MODE_NIGHT_YES:
            WebSettingsCompat.setForceDark(wv.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
              WebSettingsCompat.setForceDarkStrategy(wv.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            }
            break;
        }
      }

      wv.setContentDescription(getArguments().getString("arg_title", "Content"));
      wv.setWebViewClient(
          new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              if (url == null) {
                return true;
              }
              Uri uri = Uri.parse(url);
              if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik")
                  && StringUtils.equalsIgnoreCase(uri.getHost(), "challenge_pressed")) {
                if (requireActivity() instanceof ContentInterface) {
                  ((ContentInterface) requireActivity()).onChallengeClicked();
                }
                return true;
              } else {
                view.loadUrl(url);
                return true;
              }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
              // Runs any script queued before the load finished, then applies padding now that the
              // body exists.
              mPageFinished = true;
              if (mJsToExecute != null) {
                executeJs(mJsToExecute);
                mJsToExecute = null;
              }
              updatePagePadding();
            }
          });
      // Object callable from page script under the name given below; getPoint returns the JSON of
      // the item at arg_index, or null if the host has none.
      wv.addJavascriptInterface(
          new Object() {
            @JavascriptInterface
            @Keep
            @KeepName
            public String getPoint() {
              final int index = getArguments().getInt("arg_index", 0);
              final Content content = mCallback.getContent(index);
              if (content == null) {
                return null;
              }
              return content.getJson();
            }
          },
          "Lfy");
      wv.loadUrl(getArguments().getString("arg_webview_url"));

      return wv;
    }

    @Override
    public void onAttach(@NonNull Context context) {
      super.onAttach(context);
      if (context instanceof IndoorContentFrag.ContentInterface) {
        mCallback = (IndoorContentFrag.ContentInterface) context;
        final int index = getArguments().getInt("arg_index", 0);
        final NewChallengeStatus challengeStatus = mCallback.getChallengeStatus(index);
        updateChallengeStatus(challengeStatus);
      }
    }

    @Override
    public void onDetach() {
      super.onDetach();
      mCallback = null;
    }

    /**
     * Number and unfinished are sent as 0 unless the region is completed. Example: finished game,
     * completed region, number 3, unfinished 1, score 40, locale de gives
     * {"gameFinished":1,"number":3,"unfinished":1,"pointsEarned":40,"languageCode":"de"}, stored
     * in window.challengeStatus and passed to the page's updateChallengeStatus.
     */
    void updateChallengeStatus(NewChallengeStatus challengeStatus) {
      if (mCallback == null || challengeStatus == null) {
        return;
      }
      int number = challengeStatus.getRegion().isCompleted() ? challengeStatus.getNumber() : 0;
      int unfinished = challengeStatus.getRegion().isCompleted() ? challengeStatus.getUnfinished() : 0;
      String result =
          String.format(
              "{\"gameFinished\":%s,\"number\":%s,\"unfinished\":%s,\"pointsEarned\":%s," + "\"languageCode\":\"%s\"}",
              challengeStatus.getGameFinished() ? 1 : 0,
              number,
              unfinished,
              challengeStatus.getScore(),
              mCallback.getLocale());
      executeJs(
          String.format("window.challengeStatus=%s; updateChallengeStatus('%s')", result, result));
    }

    /**
     * Converts the bar height from pixels to CSS pixels; example: 168 px at density 3 gives
     * 56.0px. Assumes the parent fragment is an IndoorContentFrag.
     */
    private void updatePagePadding() {
      if (!mPageFinished || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        return;
      }
      WebView view = (WebView) getView();
      if (view != null) {
        float pad =
            ((IndoorContentFrag) getParentFragment()).mPlayerBarHeight
                / getResources().getDisplayMetrics().density;
        view.evaluateJavascript(
            "document.body.style.paddingBottom = '" + pad + "px';", result -> {});
      }
    }

    /**
     * Without a view or before the page finishes, the script is stored in mJsToExecute and
     * replaces any earlier queued one; KitKat and later use evaluateJavascript, older versions a
     * javascript: URL.
     */
    public void executeJs(String js) {
      WebView view = ((WebView) getView());
      if (view == null) {
        mJsToExecute = js;
        return;
      }
      if (!mPageFinished) {
        mJsToExecute = js;
        return;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        view.evaluateJavascript(js, null);
      } else {
        view.loadUrl("javascript:" + js);
      }
    }
  }

  /**
   * Centered black text page; the text shown is the arg_text argument, which is set last.
   */
  public static class TextViewFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
      TextView tv = new TextView(getContext());
      tv.setGravity(Gravity.CENTER);
      tv.setText(R.string.future_pin_popup_snippet);
      tv.setTextSize(20);
      tv.setTextColor(Color.BLACK);
      tv.setText(getArguments().getString("arg_text"));
      return tv;
    }
  }
}

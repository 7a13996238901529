/*
 * Shows one team's scoreboard: a web view fragment loads a URL the game manager builds from game
 * code, team id and locale, and a header shows team name, score and an optional timer. All values
 * arrive as Intent extras written by the static getIntent(Context, ...) and are re-read from the
 * Intent when needed. onResume starts a one-second main-thread tick only when updateTimerText
 * reports a running clock, and onPause disposes it.
 */
package com.cynovik.museum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.game.Team;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ScoreboardActivity extends BaseNavUpActivity {

  /**
   * Keys shared by the static builder and the readers below; a reader whose key has no extra falls
   * back to null, false or 0.
   */
  private static final String EXTRA_GAME_CODE = "extra_game_code";
  private static final String EXTRA_GAME_NAME = "extra_game_name";
  private static final String EXTRA_GAME_USE_TIMER = "extra_game_use_timer";
  private static final String EXTRA_GAME_FINISHED_TIME = "extra_game_finished_time";
  private static final String EXTRA_TEAM_ID = "extra_team_id";
  private static final String EXTRA_TEAM_NAME = "extra_team_name";
  private static final String EXTRA_TEAM_SCORE = "extra_team_score";
  private static final String EXTRA_TEAM_START_TIME = "extra_team_start_time";
  private static final String EXTRA_TEAM_DURATION = "extra_team_duration";
  private static final String EXTRA_TEAM_TIME_PENALTY = "extra_team_time_penalty";
  private static final String EXTRA_GAME_LOCALE = "extra_game_locale";

  private SimpleWebViewFragment mFragment;

  private TextView mTimerText;
  private Disposable mTimer;

  /**
   * Distinct from Activity.getIntent(); team must be non-null, and its fields are stored as read
   * at call time, so the screen shows that snapshot.
   */
  public static Intent getIntent(
      Context context,
      String gameCode, String gameName, String locale, boolean useTimer, long gameFinishedTime,
      Team team) {
    Intent intent = new Intent(context, ScoreboardActivity.class);
    intent.putExtra(EXTRA_GAME_CODE, gameCode);
    intent.putExtra(EXTRA_GAME_NAME, gameName);
    intent.putExtra(EXTRA_GAME_LOCALE, locale);
    intent.putExtra(EXTRA_GAME_USE_TIMER, useTimer);
    intent.putExtra(EXTRA_GAME_FINISHED_TIME, gameFinishedTime);
    intent.putExtra(EXTRA_TEAM_ID, team.getId());
    intent.putExtra(EXTRA_TEAM_NAME, team.getName());
    intent.putExtra(EXTRA_TEAM_SCORE, team.getScore());
    intent.putExtra(EXTRA_TEAM_START_TIME, team.getStartTime());
    intent.putExtra(EXTRA_TEAM_DURATION, team.getDuration());
    intent.putExtra(EXTRA_TEAM_TIME_PENALTY, team.getTimePenalty());
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String gameCode = getIntent().getStringExtra(EXTRA_GAME_CODE);
    String teamId = getIntent().getStringExtra(EXTRA_TEAM_ID);
    String name = getIntent().getStringExtra(EXTRA_GAME_NAME);
    setContentView(R.layout.activity_scoreboard);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    String locale = getIntent().getStringExtra(EXTRA_GAME_LOCALE);
    // Both URLs are for the same game, team and locale; the first loads in the fragment, the
    // second only goes into share intents.
    String url = LfyMaster.getInstance().getGameManager().getScoreboardUrl(gameCode, teamId, locale);
    final String shareUrl = LfyMaster.getInstance().getGameManager().getScoreboardShareUrl(gameCode, teamId, locale);
    // Only the share item is handled; returning false reports any other item as not handled here.
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_share) {
          Intent share = new Intent(Intent.ACTION_SEND);
          share.setType("text/plain");
          share.putExtra(Intent.EXTRA_TEXT, shareUrl);
          startActivity(Intent.createChooser(share, getString(R.string.share)));
          return true;
        }
        return false;
      }
    });

    setTitle(name);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // After recreation the framework has already restored the fragment into fragment_container, so
    // it is looked up rather than added a second time.
    mFragment = savedInstanceState == null ? SimpleWebViewFragment.newInstance(url, false, 0)
        : (SimpleWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(R.id.fragment_container, mFragment)
          .commit();
    }
    //tool bar
    ((TextView) findViewById(R.id.team_name)).setText(getIntent().getStringExtra(EXTRA_TEAM_NAME));
    ((TextView) findViewById(R.id.team_score)).setText(String.valueOf(getIntent().getIntExtra(EXTRA_TEAM_SCORE, 0)));
    mTimerText = findViewById(R.id.team_timer);
    // hide timer block if don't use timer
    if (!useTimer()) {
      mTimerText.setVisibility(View.GONE);
      findViewById(R.id.team_timer_title).setVisibility(View.GONE);
    }
    if (GuideApp.sIsDarkNavBar) {
      ((TextView) findViewById(R.id.team_name_title)).setTextColor(Color.LTGRAY);
      ((TextView) findViewById(R.id.team_score_title)).setTextColor(Color.LTGRAY);
      ((TextView) findViewById(R.id.team_timer_title)).setTextColor(Color.LTGRAY);
      ((TextView) findViewById(R.id.team_name)).setTextColor(Color.WHITE);
      ((TextView) findViewById(R.id.team_score)).setTextColor(Color.WHITE);
      mTimerText.setTextColor(Color.WHITE);
    }
    if (StringUtils.containsAny("fundycliffsgeopark", "outfinders", "interazioni")) {
      findViewById(R.id.unused_wrapper).setVisibility(View.GONE);
    }
  }

  private boolean useTimer() {
    return getIntent().getBooleanExtra(EXTRA_GAME_USE_TIMER, false);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // subscribe timer if needed
    if (updateTimerText()) {
      // updateTimerText already ran in the condition, so the text is current before the first tick
      // one second later; ticks ignore its return value and run until onPause.
      mTimer = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
          .subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long time) throws Exception {
              updateTimerText();
            }
          });
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Clearing the field lets onPause run again without disposing twice.
    if (mTimer != null) {
      mTimer.dispose();
      mTimer = null;
    }
  }

  /**
   * Returns true only for a started, unfinished game with no fixed duration, the one case whose
   * time changes each second. Duration and penalty are seconds; start and finish times are
   * milliseconds.
   */
  private boolean updateTimerText() {
    // if don't use timer - do nothing
    if (!useTimer()) return false;

    int duration = getIntent().getIntExtra(EXTRA_TEAM_DURATION, 0);
    // if duration set - use it
    if (duration != 0) {
      mTimerText.setText(
          getDurationText(duration + getIntent().getIntExtra(EXTRA_TEAM_TIME_PENALTY, 0)));
      return false;
    }
    long startTime = getIntent().getLongExtra(EXTRA_TEAM_START_TIME, 0);
    // if team not start game
    if (startTime == 0) {
      mTimerText.setText("00:00");
      return false;
    }
    long finishedTime = getIntent().getLongExtra(EXTRA_GAME_FINISHED_TIME, 0);
    //if game not finish -> use server time
    if (finishedTime == 0) {
      long currentServerTime = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();
      // Measured against the game manager's server time, e.g. 90,000 ms after start gives 90 s,
      // shown as 01:30.
      duration = (int) ((currentServerTime - startTime) / 1000);
      mTimerText.setText(getDurationText(duration));
      return true;
    } else {
      //if game finish -> display duration
      duration = (int) ((finishedTime - startTime) / 1000);
      mTimerText.setText(getDurationText(duration));
      return false;
    }
  }

  /**
   * One buffer shared by all instances and reset at each use; its callers here all run on the main
   * thread.
   */
  private static StringBuilder sBuilder = new StringBuilder();

  /**
   * Adds an hours field only from 3600 s; e.g. 3725 gives 01:02:05 and 59 gives 00:59.
   */
  private String getDurationText(int duration) {
    sBuilder.setLength(0);
    if (duration >= 3600) {
      sBuilder.append(String.format(Locale.US, "%02d:", duration / 3600));
      duration = duration % 3600;
    }
    sBuilder.append(String.format(Locale.US, "%02d:", duration / 60));
    int sec = duration % 60;
    sBuilder.append(String.format(Locale.US, "%02d", sec));
    return sBuilder.toString();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // commitAllowingStateLoss avoids the exception a plain commit throws after state is saved; any
    // other failure is only printed.
    if (null != mFragment) {
      try {
        getSupportFragmentManager()
            .beginTransaction()
            .remove(mFragment)
            .commitAllowingStateLoss();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void navUpInternal() {
    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing parent instance and finishes the activities above
    // it.
    NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this).addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.scoreboard_menu, menu);
    // When the build flag is off, the share item is hidden, so the toolbar listener's share branch
    // cannot fire.
    if (!BuildConfig.SHOW_FACEBOOK_SHARE) {
      menu.findItem(R.id.action_share).setVisible(false);
    }
    return true;
  }
}

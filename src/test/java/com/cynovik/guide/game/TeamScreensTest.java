/*
 * Checks the screens a team uses besides the map during the hunt: the scoreboard overlay and the
 * online scoreboard page, the chat overlay, a coupon screen, and the elixir button. Each test
 * starts game "Otters" through a fresh GameSteps; some tests first have "Crabs" join from
 * "phone-2". That way the tests can read get_teams_info from another device and see what other
 * teams see. The static CmsRule server is shared across tests, setUp adds storage permission for
 * gallery saves, and tearDown destroys the hunt screen.
 */
package com.cynovik.guide.game;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.cynovik.guide.R;
import com.cynovik.guide.game.challenge.ChallengeBase;
import com.cynovik.guide.game.view.ChatView;
import com.cynovik.guide.game.view.ScoreBoard;
import com.cynovik.guide.manager.SaveToGalleryService;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.museum.ScoreboardActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.game.Team;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import stubs.android.FileImageDecoder;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.cynovik.guide.game.GameSteps.LOOKOUT;
import static com.cynovik.guide.game.GameSteps.idle;
import static com.cynovik.guide.game.GameSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a team sees besides the map in game 3001: the scoreboard, the team chat, an earned coupon,
 * and the invisibility elixir won with the riddle of treasure 3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoder.class)
public class TeamScreensTest {
    @ClassRule
    public static final CmsRule CMS = new CmsRule();
    /**
     * A spot that opens no treasure; its latitude 45.3972 is searched for in the teams info to
     * tell whether the position is visible.
     */
    private static final double[] START = {45.3972, -64.3330};

    private GameSteps mSteps;

    @Before
    public void setUp() {
        mSteps = new GameSteps(CMS);
        shadowOf(mSteps.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        mSteps.leave();
    }

    @Test
    public void scoreboardListsTheTeamsAndMyTeamsTreasures() {
        // "Crabs" joins from "phone-2" so that the all-teams list has two names.
        TreasureHuntActivity hunt = mSteps.startedGame("Otters", "Crabs");
        mSteps.walkTo(LOOKOUT);
        mSteps.closeTreasureScreen(hunt);
        // the team updates agree with the server once it has the treasure
        Await.until("score from the server", () -> hunt.getGameProgress().getTeamScore() == 10 && mSteps.teamsInfo(hunt,
                LfyMaster.getInstance().getDeviceId()).contains("<key>score</key><string>10</string>"));

        // The board is opened only after both the app and the server show 10 points, so it renders
        // the settled score.
        hunt.findViewById(R.id.btn_scoreboard).performClick();
        ScoreBoard board = (ScoreBoard) overlay(hunt);
        assertEquals("Otters", text(board, R.id.score_board_team_name));
        assertEquals("10", text(board, R.id.score_board_team_score));
        assertEquals(hunt.getString(R.string.game_in_progress), text(board, R.id.score_board_subtitle));
        // header, the treasure found, the coupon it earned
        TableLayout mine = board.findViewById(R.id.score_board_main_my_team);
        assertEquals(3, mine.getChildCount());
        // Row 1 is the treasure found and row 2 the coupon it earned.
        assertEquals("10", text(mine.getChildAt(1), R.id.treasure_score));
        assertEquals("Free hot chocolate", text(mine.getChildAt(2), R.id.coupon_title));
        assertEquals(View.GONE, board.findViewById(R.id.scoreboard_no_treasure).getVisibility());

        board.findViewById(R.id.score_board_btn_all_teams).performClick();
        ListView teams = board.findViewById(R.id.score_board_main_all_teams);
        assertEquals(View.VISIBLE, teams.getVisibility());
        Set<String> names = new HashSet<>();
        // Each row's view is built through the adapter, and the names are collected into a set so
        // order does not matter.
        for (int i = 0; i < teams.getAdapter().getCount(); i++) {
            names.add(text(teams.getAdapter().getView(i, null, teams), R.id.team_name));
        }
        assertEquals(Set.of("Otters", "Crabs"), names);
        board.findViewById(R.id.score_board_btn_close).performClick();
        // Closing the board hides the whole overlay container, not only the board.
        assertEquals(View.GONE, hunt.findViewById(R.id.overlay_container).getVisibility());

        // the server's scoreboard page of the team
        Team team = hunt.mMyTeam;
        // The online scoreboard is built for this team and must load the URL the game manager
        // forms for the same code, team and language.
        ScoreboardActivity online = Robolectric.buildActivity(ScoreboardActivity.class, ScoreboardActivity.getIntent(
                hunt, hunt.getGameCode(), "Fundy Treasure Hunt", "en", true, 0, team)).setup().get();
        idle(100);
        assertEquals(LfyMaster.getInstance().getGameManager().getScoreboardUrl(hunt.getGameCode(), team.getId(), "en"),
                shadowOf((WebView) online.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Otters", text(online.findViewById(android.R.id.content), R.id.team_name));
        // The team timer shows two digits, a colon and two digits.
        assertTrue(text(online.findViewById(android.R.id.content), R.id.team_timer).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void chatPageOpens() {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters");
        hunt.findViewById(R.id.btn_chat).performClick();
        ChatView chat = (ChatView) overlay(hunt);
        WebView page = chat.findViewById(R.id.webview);
        // The chat URL is made of the base URL, the game code, this player's id and the language.
        assertEquals(CMS.baseUrl() + "/index.html#/observer/" + hunt.getGameCode() + "/" + hunt.mPlayerId + "/chat/en",
                shadowOf(page).getLastLoadedUrl());

        Switch newMessages = chat.findViewById(R.id.switch_show_new_message);
        // The switch starts from the stored setting, and one tap flips it whichever value it had.
        boolean shown = Settings.getInstance().showNewMessage();
        assertEquals(shown, newMessages.isChecked());
        newMessages.performClick();
        assertEquals(!shown, Settings.getInstance().showNewMessage());
        TextView notice = chat.findViewById(R.id.toast_message);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // The notice names the new state: if messages were shown, it reports that they are now
        // disabled.
        assertEquals(hunt.getString(shown ? R.string.disable_show_new_message : R.string.enable_show_new_message),
                notice.getText().toString());
        // 3.5 s of looper time is enough for the notice to hide itself.
        idle(3500);
        assertEquals(View.GONE, notice.getVisibility());

        chat.findViewById(R.id.btn_close).performClick();
        assertEquals(View.GONE, hunt.findViewById(R.id.overlay_container).getVisibility());
        // Closing the chat also destroys its web view.
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    @Test
    public void earnedCouponShowsAndIsSaved() {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters");
        mSteps.walkTo(LOOKOUT);
        mSteps.closeTreasureScreen(hunt);
        // Closing the treasure screen at LOOKOUT leads the hunt to start the coupon screen.
        Intent intent = nextStarted(hunt, CouponActivity.class);

        CouponActivity coupon = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
        assertEquals("Free hot chocolate", coupon.getTitle().toString());
        assertEquals("Show this at the visitor centre", text(coupon.findViewById(android.R.id.content), R.id.coupon_subtitle));
        // The coupon image has been given a positive layout height.
        assertTrue(coupon.findViewById(R.id.coupon_image).getLayoutParams().height > 0);

        // leaving offers to save the coupon to the gallery
        coupon.navUp();
        // Leaving the coupon offers a save dialog, and accepting it finishes the screen.
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        idle(100);
        assertTrue(coupon.isFinishing());
        // Coupon "1" is recorded as saved in Settings.
        assertTrue(Settings.getInstance().isCouponSaved("1"));
        Intent save = shadowOf(mSteps.app).getNextStartedService();
        while (!SaveToGalleryService.class.getName().equals(save.getComponent().getClassName())) {
            save = shadowOf(mSteps.app).getNextStartedService();
        }
        Robolectric.buildIntentService(SaveToGalleryService.class, save).create().handleIntent();
        String name = null;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(mSteps.app.getContentResolver()).getInsertStatements()) {
            if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())) {
                name = insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            }
        }
        // The name is passed as the failure message, and the gallery name starts with the coupon
        // title and ": ".
        assertTrue(name, String.valueOf(name).startsWith("Free hot chocolate: "));

        // a saved coupon is not offered again
        CouponActivity again = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
        // The dialog record is cleared first, so any dialog found next could only come from the
        // second screen.
        ShadowDialog.reset();
        again.navUp();
        assertTrue(again.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void elixirHidesTheTeam() throws Exception {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters", "Crabs");
        // Crabs' team id is found by name in the hunt's team map so that the teams info can be
        // read as that team.
        String crabs = null;
        for (Team team : hunt.mTeams.values()) {
            if ("Crabs".equals(team.getName())) {
                crabs = team.getId();
            }
        }
        // Teams info for the Crabs' team, read from "phone-2", shows what another team sees.
        String otherTeamsView = "/game/phone/get_teams_info/?team_id=" + crabs + "&game_instance_id=" + hunt.mGameInstanceId;
        mSteps.walkTo(START);
        // Waits until the walk to START has been reported to the server and is visible to the
        // other team.
        Await.until("position reported", () -> mSteps.get(otherTeamsView, "phone-2").contains("45.3972"));
        // The elixir button stays hidden until the riddle is won.
        assertEquals(View.GONE, hunt.findViewById(R.id.btn_elixir).getVisibility());

        // the riddle of treasure 3 (its page has the challenge button) rewards the elixir
        mSteps.beacon(300, 3);
        // The beacon with major 300 and minor 3 opens treasure 3's screen.
        TreasureFoundActivity screen = mSteps.open(nextStarted(hunt, TreasureFoundActivity.class), TreasureFoundActivity.class).get();
        // The treasure page's challenge link opens the riddle.
        screen.shouldOverrideUrlLoading(null, "cynovik://challenge_pressed");
        idle(100);
        ChallengeBase riddle = mSteps.open(nextStarted(hunt, ChallengeBase.class), ChallengeBase.class).get();
        WebView page = (WebView) ((ViewGroup) riddle.findViewById(R.id.fragment_container)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/challenges/7.html"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "cynovik://challenge_completed?correct=true&description=river");
        idle(100);
        riddle.findViewById(R.id.btn_challenge_continue).performClick();
        idle(100);
        TextView elixir = hunt.findViewById(R.id.btn_elixir);
        assertEquals(View.VISIBLE, elixir.getVisibility());
        // The button label carries the elixir count, here 1.
        assertEquals(hunt.getString(R.string.btn_elixir_invisible, 1), elixir.getText().toString());

        elixir.performClick();
        // Using the elixir is confirmed through the server, so the test polls until the count
        // drops to 0.
        Await.until("elixir used", () -> hunt.getInvisiblePotionNumber() == 0);
        assertEquals(View.GONE, elixir.getVisibility());
        // the other teams no longer see where this team is; the team itself still does
        assertFalse(mSteps.get(otherTeamsView, "phone-2").contains("45.3972"));
        // The team's own view, read with this phone's device id, still contains the position.
        assertTrue(mSteps.teamsInfo(hunt, LfyMaster.getInstance().getDeviceId()).contains("45.3972"));
    }

    private static View overlay(TreasureHuntActivity hunt) {
        ViewGroup container = hunt.findViewById(R.id.overlay_container);
        // The container must be visible, and the overlay opened last is its first child.
        assertEquals(View.VISIBLE, container.getVisibility());
        return container.getChildAt(0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

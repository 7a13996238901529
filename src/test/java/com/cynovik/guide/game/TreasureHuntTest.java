/*
 * Tests that drive TreasureHuntActivity end to end against the CMS server that the class rule
 * starts once for the whole class. setUp builds a GameSteps helper that shares that server. The
 * helper downloads catalog items, creates instances, moves the device's position, fires beacons
 * and sends HTTP requests as a second device, "phone-2". Each test then checks three things: the
 * activity's views, its GameProgress, and what the server reports back. Asynchronous results are
 * awaited with Await.until or short idle calls before asserting.
 */
package com.cynovik.guide.game;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.cynovik.guide.R;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Coupon;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.cynovik.guide.game.GameSteps.LOOKOUT;
import static com.cynovik.guide.game.GameSteps.RED_ROCKS;
import static com.cynovik.guide.game.GameSteps.createInstance;
import static com.cynovik.guide.game.GameSteps.download;
import static com.cynovik.guide.game.GameSteps.host;
import static com.cynovik.guide.game.GameSteps.idle;
import static com.cynovik.guide.game.GameSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The outdoor treasure hunt 3001 of the CMS stand-in: instances and codes, the lobby, play on the
 * map with positions and a beacon, reports to the server, the end of the game, resuming, offline.
 */
@RunWith(RobolectricTestRunner.class)
public class TreasureHuntTest {
    /**
     * Started before the first test and stopped after the last, so every test talks to the same
     * server process; nothing in this class resets its data between tests.
     */
    @ClassRule
    public static final CmsRule CMS = new CmsRule();

    /**
     * Rebuilt in setUp for every test, so no helper state carries over from one test to the next.
     */
    private GameSteps mSteps;

    @Before
    public void setUp() {
        // Given the class rule so the helper's requests and downloads go to the same server the
        // app is pointed at.
        mSteps = new GameSteps(CMS);
    }

    @After
    public void tearDown() {
        // JUnit runs this after each test whether it passed or failed, so the helper's leave step
        // also runs when an assertion stops a test midway.
        mSteps.leave();
    }

    /**
     * Starts the game for this device with the item's English locale, the given nickname and team
     * id, passing null or false for the remaining startGame arguments; tests pass 0 when they
     * choose no pre-made team and 2 to pick one.
     */
    private TreasureHuntActivity join(LfyCatalogItem item, String nick, int teamId) {
        // The intent from startGame is handed to the helper, which opens the activity and returns
        // it.
        return mSteps.openHunt(TreasureHuntActivity.startGame(host(), item, item.getLocale("en"), nick, null, false, teamId, null));
    }

    /**
     * Returns null when the intent carries no title extra, because getStringExtra does so for a
     * missing key.
     */
    private static String title(Intent treasure) {
        return treasure.getStringExtra("com.cynovik.treasurehunt.TREASURE_TITLE");
    }

    @Test
    public void createdInstanceHasAnInvitationCode() {
        // The item has to be downloaded before an instance of it can be created.
        LfyCatalogItem item = download("GAME3001");
        String code = createInstance(item);
        // The code doubles as the failure message, so a mismatch shows the code actually received.
        assertTrue(code, code.matches("HUNT\\d+"));
        // createInstance both returns the code and leaves it in the item's game info, so the two
        // must agree.
        assertEquals(code, item.getGameInfo().invitationCode);
        // the code is what other players redeem to join
        assertTrue(mSteps.get("/store/redeem_code?code=" + code, "phone-2")
                .contains("\"game_instance_id\":" + item.getGameInfo().gameInstanceId));
    }

    @Test
    public void joinsWithANicknameAndWaitsInTheLobby() {
        LfyCatalogItem item = download("GAME3001");
        String code = createInstance(item);
        TreasureHuntActivity hunt = join(item, "Otters", 0);
        ListView teams = hunt.findViewById(R.id.joined_teams);
        // The lobby list fills from the server after the activity opens, so the count is polled
        // rather than read at once.
        Await.until("joined team listed", () -> teams.getAdapter().getCount() == 1);
        // Passing null as the recycled view makes the adapter build the row afresh; the row is
        // expected to be a TextView holding the nickname.
        assertEquals("Otters", ((TextView) teams.getAdapter().getView(0, null, teams)).getText().toString());
        assertTrue(((TextView) hunt.findViewById(R.id.invitation_code)).getText().toString().contains(code));
        // the device that created the instance organizes it
        assertEquals(View.VISIBLE, hunt.findViewById(R.id.start_game_instance).getVisibility());
        // While waiting in the lobby the play area stays hidden.
        assertEquals(View.GONE, hunt.findViewById(R.id.game_container).getVisibility());
    }

    @Test
    public void joinsTheChosenTeamOfARunningGame() {
        // GAME3001 is instance 301, already running, with the pre-made teams Puffins (1) and Gulls (2)
        LfyCatalogItem item = download("GAME3001");
        // Team id 2 selects Gulls from the running instance's pre-made teams.
        TreasureHuntActivity hunt = join(item, "Zed", 2);
        GameSteps.awaitGame(hunt);
        assertEquals("Gulls", hunt.getGameProgress().getTeamName());
        // Joining writes the chosen team id back into the item's game info.
        assertEquals(2, item.getGameInfo().teamId);
        // A team joining a running game starts on the first clue.
        assertEquals("Find the lookout", ((TextView) hunt.findViewById(R.id.game_clue_title)).getText().toString());
    }

    @Test
    public void lobbyListsTheTeamsAndTheOrganizerStartsTheGame() {
        LfyCatalogItem item = download("GAME3001");
        createInstance(item);
        // Read only after createInstance, because that call is what fills the instance id.
        int instance = item.getGameInfo().gameInstanceId;
        // another phone joins first
        assertTrue(mSteps.get("/game/phone/join_game2/?game_instance_id=" + instance + "&nick_name=Crabs&playing_solo=0",
                "phone-2").contains("WAIT_GAME"));
        // Otters join after Crabs, so the list has to reach two entries, not one.
        TreasureHuntActivity hunt = join(item, "Otters", 0);
        ListView teams = hunt.findViewById(R.id.joined_teams);
        Await.until("both teams listed", () -> teams.getAdapter().getCount() == 2);

        // The start button is the one shown to the organizer in the lobby.
        hunt.findViewById(R.id.start_game_instance).performClick();
        GameSteps.awaitGame(hunt);
        // Both teams that joined before the start are part of the started game.
        assertEquals(2, hunt.getGameProgress().getGame().getTeams().size());
        assertEquals(View.VISIBLE, hunt.findViewById(R.id.btn_end_game).getVisibility());
        // Seen from the other phone, the instance now reports ONGOING, which shows the start
        // reached the server.
        assertTrue(mSteps.get("/game/phone/get_joined_teams/?game_instance_id=" + instance, "phone-2").contains("ONGOING"));
    }

    @Test
    public void walkingToATreasureOpensItsScreen() {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters");
        mSteps.walkTo(LOOKOUT);
        Intent treasure = nextStarted(hunt, TreasureFoundActivity.class);
        assertEquals("Lookout Chest", title(treasure));
        assertEquals(1, treasure.getIntExtra("com.cynovik.treasurehunt.TREASURE_CHALLENGE_UNFINISHED", -1));

        TreasureFoundActivity screen = mSteps.open(treasure, TreasureFoundActivity.class).get();
        assertEquals(screen.getString(R.string.challenge_status_unfinished),
                ((TextView) screen.findViewById(R.id.hint_challenge_status)).getText().toString());
        // its challenge starts from there
        screen.findViewById(R.id.hint_challenge_status).performClick();
        idle(100);
        assertEquals("11", nextStarted(hunt, com.cynovik.guide.game.challenge.ChallengeBase.class).getStringExtra("CHALLENGE_ID"));
    }

    @Test
    public void teamProgressAndScoreUpdate() {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters");
        mSteps.walkTo(LOOKOUT);
        // Reaching the lookout alone gives 10 points.
        assertEquals(10, hunt.getGameProgress().getTeamScore());
        assertEquals("10", ((TextView) hunt.findViewById(R.id.team_score)).getText().toString());
        // One treasure of the game's three (the last test finds Lookout, Red Rocks and Beach
        // Stairs) gives 1/3, shown as 33%.
        assertEquals("33%", ((TextView) hunt.findViewById(R.id.game_progress_text)).getText().toString());

        mSteps.closeTreasureScreen(hunt);
        // the server has the treasure, the coupon for one treasure shows, and the next clue leads on
        String me = LfyMaster.getInstance().getDeviceId();
        // The team info comes back as plist-style XML; the report is sent after the treasure
        // screen closes, so it is polled until the found_treasures array lists treasure 1.
        Await.until("treasure reported", () -> mSteps.teamsInfo(hunt, me)
                .contains("<key>found_treasures</key><array><dict><key>id</key><integer>1</integer>"));
        Intent coupon = nextStarted(hunt, CouponActivity.class);
        // The coupon for one found treasure carries id "1".
        assertEquals("1", ((Coupon) coupon.getSerializableExtra("extra_coupon")).getId());
        // With the lookout found, the clue moves on to the next treasure.
        assertEquals("Red layers", ((TextView) hunt.findViewById(R.id.game_clue_title)).getText().toString());
        // The server's score is a string and must match the local score of 10.
        Await.until("score from the server", () -> mSteps.teamsInfo(hunt, me).contains("<key>score</key><string>10</string>"));
    }

    @Test
    public void theLastTreasureEndsTheGameForTheTeam() throws ReflectiveOperationException {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters");
        mSteps.walkTo(LOOKOUT);
        mSteps.closeTreasureScreen(hunt);
        idle(2500); // the next fix of the fused location
        mSteps.walkTo(RED_ROCKS);
        // The second treasure found is checked and its screen left before the third is tried.
        leave(nextStarted(hunt, TreasureFoundActivity.class), "Red Rocks Chest");
        // Two of three treasures found still leaves the game in progress.
        assertEquals(GameProgress.GameStatus.GAME_IN_PROGRESS, hunt.getGameProgress().getGameStatus());

        // the last one answers to its beacon only
        idle(2500);
        // A position that is not one of the named steps; the found count stays at two, so standing
        // there does not find the last treasure by location.
        mSteps.walkTo(new double[]{45.39551, -64.32801});
        assertEquals(2, hunt.getGameProgress().getFoundTreasures().size());
        mSteps.beacon(300, 3);
        leave(nextStarted(hunt, TreasureFoundActivity.class), "Beach Stairs Diamond");

        // Finding the third treasure moves the team to TEAM_FINISHED.
        assertEquals(GameProgress.GameStatus.TEAM_FINISHED, hunt.getGameProgress().getGameStatus());
        // No clue is left to show once the team has finished.
        assertEquals(View.GONE, hunt.findViewById(R.id.game_clue).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Await.until("team finished reported", () -> mSteps.teamsInfo(hunt, LfyMaster.getInstance().getDeviceId())
                .contains("<key>has_finished</key><string>True</string>"));
    }

    /** Opens the treasure screen, checks its treasure and leaves it. */
    private void leave(Intent treasure, String title) {
        // The title is checked before the screen opens, so a wrong treasure fails before any of
        // its side effects run.
        assertEquals(title, title(treasure));
        // Runs the screen through pause, stop and destroy, as when a player leaves it.
        mSteps.open(treasure, TreasureFoundActivity.class).pause().stop().destroy();
        // Gives main-thread work posted during teardown time to run before the next step.
        idle(100);
    }

    @Test
    public void theOrganizerEndsTheGame() {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters");
        hunt.findViewById(R.id.btn_end_game).performClick();
        // Confirms the end-game dialog with its positive button; without this the game keeps
        // running.
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();

        // The status changes only after the server answers, so it is polled.
        Await.until("game over", () -> hunt.getGameProgress().getGameStatus() == GameProgress.GameStatus.GAME_OVER);
        // Waits until the latest dialog is showing and its Material Dialogs title equals the
        // game-over string.
        Await.until("game over dialog", () -> ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_text_title))
                .getText().toString().equals(hunt.getString(R.string.game_over)));
        // Once the game is over, the end button is removed.
        assertEquals(View.GONE, hunt.findViewById(R.id.btn_end_game).getVisibility());
        // Seen from the other phone, the server marks the instance FINISHED.
        assertTrue(mSteps.teamsInfo(hunt, "phone-2").contains("<key>status_code</key><string>FINISHED</string>"));
    }

    @Test
    public void aGameInProgressResumes() {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters");
        // Looked up from the catalog because startedGame returns only the activity, and the item
        // is needed to join again.
        LfyCatalogItem item = LfyMaster.getInstance().getCatalogManager().findGuideById("3001");
        mSteps.walkTo(LOOKOUT);
        mSteps.closeTreasureScreen(hunt);
        // Finishing the activity and calling the helper's leave step make the next join open a new
        // activity rather than reuse this one.
        hunt.finish();
        mSteps.leave();

        // the detail screen's "resume": the server knows this phone and the device keeps the progress
        TreasureHuntActivity again = join(item, "Otters", 0);
        GameSteps.awaitGame(again);
        // The progress kept on the device still holds treasure 1.
        assertNotNull(again.getGameProgress().getTreasureStatus("1"));
        assertEquals(10, again.getGameProgress().getTeamScore());
        // After resuming, play continues on the clue that followed the lookout.
        assertEquals("Red layers", ((TextView) again.findViewById(R.id.game_clue_title)).getText().toString());
    }

    @Test
    public void anOfflineGamePlaysWithoutTheServer() {
        LfyCatalogItem item = download("OFFLINE3001");
        // The offline flag is what lets the game run with no server.
        assertTrue(item.isOffline());
        // Moves the SDK's server path off the CMS server, so any request this game made would
        // fail.
        LfyMaster.getInstance().setServerPath("http://127.0.0.1:9");

        TreasureHuntActivity hunt = join(item, "Solo", 0);
        // Checked right after join with no waiting, since an offline game needs no server reply to
        // show.
        assertEquals(View.VISIBLE, hunt.findViewById(R.id.game_container).getVisibility());
        assertEquals("Solo", hunt.getGameProgress().getTeamName());
        // Offline play has no chat.
        assertEquals(View.GONE, hunt.findViewById(R.id.btn_chat).getVisibility());
        mSteps.walkTo(LOOKOUT);
        assertEquals("Lookout Chest", title(nextStarted(hunt, TreasureFoundActivity.class)));
        // Scoring offline matches online: 10 for the lookout.
        assertEquals(10, hunt.getGameProgress().getTeamScore());
    }

    @Test
    public void aPlayerWhoCannotJoinGetsTheNetworkError() {
        LfyCatalogItem item = download("GAME3001");
        createInstance(item);
        // Unlike the offline game, this online game needs the server to join, so the join must
        // fail.
        LfyMaster.getInstance().setServerPath("http://127.0.0.1:9");
        TreasureHuntActivity hunt = join(item, "Otters", 0);
        // The failure surfaces as a fragment tagged "error_dialog", which appears asynchronously.
        Await.until("error dialog", () -> hunt.getSupportFragmentManager().findFragmentByTag("error_dialog") != null);
        // A failed join never shows the play area.
        assertEquals(View.GONE, hunt.findViewById(R.id.game_container).getVisibility());
    }
}

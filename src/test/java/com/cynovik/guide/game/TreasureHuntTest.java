package com.cynovik.guide.game;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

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
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.cynovik.sdk.core.util.LfyResource;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The outdoor treasure hunt 3001 of the CMS stand-in: instances and codes, the lobby, play on the
 * map with positions and a beacon, reports to the server, the end of the game, resuming, offline.
 */
@RunWith(RobolectricTestRunner.class)
public class TreasureHuntTest {
    @ClassRule
    public static final CmsRule CMS = new CmsRule();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<TreasureHuntActivity> mHunt;
    private LfyCatalogItem mGame;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        LocationManager lm = mApp.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        if (mHunt != null && !mHunt.get().isDestroyed()) {
            mHunt.pause().stop().destroy();
        }
    }

    @Test
    public void createdInstanceHasAnInvitationCode() {
        LfyCatalogItem item = download("GAME3001");
        String code = createInstance(item);
        assertTrue(code, code.matches("HUNT\\d+"));
        assertEquals(code, item.getGameInfo().invitationCode);
        // the code is what other players redeem to join
        assertTrue(get("/store/redeem_code?code=" + code, "phone-2")
                .contains("\"game_instance_id\":" + item.getGameInfo().gameInstanceId));
    }

    @Test
    public void joinsWithANicknameAndWaitsInTheLobby() {
        LfyCatalogItem item = download("GAME3001");
        String code = createInstance(item);
        TreasureHuntActivity hunt = open(TreasureHuntActivity.startGame(host(), item, item.getLocale("en"),
                "Otters", null, false, 0, null));
        ListView teams = hunt.findViewById(R.id.joined_teams);
        Await.until("joined team listed", () -> teams.getAdapter().getCount() == 1);
        assertEquals("Otters", ((TextView) teams.getAdapter().getView(0, null, teams)).getText().toString());
        assertTrue(((TextView) hunt.findViewById(R.id.invitation_code)).getText().toString().contains(code));
        // the device that created the instance organizes it
        assertEquals(View.VISIBLE, hunt.findViewById(R.id.start_game_instance).getVisibility());
        assertEquals(View.GONE, hunt.findViewById(R.id.game_container).getVisibility());
    }

    @Test
    public void joinsTheChosenTeamOfARunningGame() {
        LfyCatalogItem item = download("GAME3001");
        // GAME3001 is instance 301, already running, with the pre-made teams Puffins (1) and Gulls (2)
        TreasureHuntActivity hunt = open(TreasureHuntActivity.startGame(host(), item, item.getLocale("en"),
                "Zed", null, false, 2, null));
        awaitGame(hunt);
        assertEquals("Gulls", hunt.getGameProgress().getTeamName());
        assertEquals(2, item.getGameInfo().teamId);
        assertEquals("Find the lookout", ((TextView) hunt.findViewById(R.id.game_clue_title)).getText().toString());
    }

    @Test
    public void lobbyListsTheTeamsAndTheOrganizerStartsTheGame() {
        LfyCatalogItem item = download("GAME3001");
        createInstance(item);
        int instance = item.getGameInfo().gameInstanceId;
        // another phone joins first
        assertTrue(get("/game/phone/join_game2/?game_instance_id=" + instance + "&nick_name=Crabs&playing_solo=0",
                "phone-2").contains("WAIT_GAME"));
        TreasureHuntActivity hunt = open(TreasureHuntActivity.startGame(host(), item, item.getLocale("en"),
                "Otters", null, false, 0, null));
        ListView teams = hunt.findViewById(R.id.joined_teams);
        Await.until("both teams listed", () -> teams.getAdapter().getCount() == 2);

        hunt.findViewById(R.id.start_game_instance).performClick();
        awaitGame(hunt);
        assertEquals(2, hunt.getGameProgress().getGame().getTeams().size());
        assertEquals(View.VISIBLE, hunt.findViewById(R.id.btn_end_game).getVisibility());
        assertTrue(get("/game/phone/get_joined_teams/?game_instance_id=" + instance, "phone-2").contains("ONGOING"));
    }

    @Test
    public void walkingToATreasureOpensItsScreen() {
        TreasureHuntActivity hunt = startedGame("Otters");
        walkTo(45.39679, -64.33149);
        Intent treasure = nextStarted(hunt, TreasureFoundActivity.class);
        assertEquals("Lookout Chest", treasure.getStringExtra("com.cynovik.treasurehunt.TREASURE_TITLE"));
        assertEquals(1, treasure.getIntExtra("com.cynovik.treasurehunt.TREASURE_CHALLENGE_UNFINISHED", -1));

        TreasureFoundActivity screen = Robolectric.buildActivity(TreasureFoundActivity.class, treasure).setup().get();
        idle(100);
        assertEquals(screen.getString(R.string.challenge_status_unfinished),
                ((TextView) screen.findViewById(R.id.hint_challenge_status)).getText().toString());
        // its challenge starts from there
        screen.findViewById(R.id.hint_challenge_status).performClick();
        idle(100);
        Intent challenge = shadowOf(hunt).getNextStartedActivity();
        assertEquals("11", challenge.getStringExtra("CHALLENGE_ID"));
    }

    @Test
    public void teamProgressAndScoreUpdate() {
        TreasureHuntActivity hunt = startedGame("Otters");
        walkTo(45.39679, -64.33149);
        assertEquals(10, hunt.getGameProgress().getTeamScore());
        assertEquals("10", ((TextView) hunt.findViewById(R.id.team_score)).getText().toString());
        assertEquals("33%", ((TextView) hunt.findViewById(R.id.game_progress_text)).getText().toString());

        closeTreasureScreen(hunt);
        // the server has the treasure, the coupon for one treasure shows, and the next clue leads on
        Await.until("treasure reported", () -> teamsInfo(hunt).contains("<key>found_treasures</key><array><dict><key>id</key><integer>1</integer>"));
        Intent coupon = nextStarted(hunt, CouponActivity.class);
        assertEquals("1", ((Coupon) coupon.getSerializableExtra("extra_coupon")).getId());
        assertEquals("Red layers", ((TextView) hunt.findViewById(R.id.game_clue_title)).getText().toString());
        Await.until("score from the server", () -> teamsInfo(hunt).contains("<key>score</key><string>10</string>"));
    }

    @Test
    public void theLastTreasureEndsTheGameForTheTeam() {
        TreasureHuntActivity hunt = startedGame("Otters");
        walkTo(45.39679, -64.33149);
        closeTreasureScreen(hunt);
        walkTo(45.39601, -64.32981);
        assertEquals("Red Rocks Chest", nextStarted(hunt, TreasureFoundActivity.class)
                .getStringExtra("com.cynovik.treasurehunt.TREASURE_TITLE"));
        closeTreasureScreen(hunt);
        assertEquals(GameProgress.GameStatus.GAME_IN_PROGRESS, hunt.getGameProgress().getGameStatus());

        // the last one answers to its beacon only
        walkTo(45.39551, -64.32801);
        assertEquals(2, hunt.getGameProgress().getFoundTreasures().size());
        beacon(300, 3);
        assertEquals("Beach Stairs Diamond", nextStarted(hunt, TreasureFoundActivity.class)
                .getStringExtra("com.cynovik.treasurehunt.TREASURE_TITLE"));
        closeTreasureScreen(hunt);

        assertEquals(GameProgress.GameStatus.TEAM_FINISHED, hunt.getGameProgress().getGameStatus());
        assertEquals(View.GONE, hunt.findViewById(R.id.game_clue).getVisibility());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Await.until("team finished reported", () -> teamsInfo(hunt).contains("<key>has_finished</key><string>True</string>"));
    }

    @Test
    public void theOrganizerEndsTheGame() {
        TreasureHuntActivity hunt = startedGame("Otters");
        hunt.findViewById(R.id.btn_end_game).performClick();
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();

        Await.until("game over", () -> hunt.getGameProgress().getGameStatus() == GameProgress.GameStatus.GAME_OVER);
        Await.until("game over dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_text_title))
                .getText().toString().equals(hunt.getString(R.string.game_over)));
        assertEquals(View.GONE, hunt.findViewById(R.id.btn_end_game).getVisibility());
        assertTrue(teamsInfo(hunt).contains("<key>status_code</key><string>FINISHED</string>"));
    }

    @Test
    public void aGameInProgressResumes() {
        TreasureHuntActivity hunt = startedGame("Otters");
        LfyCatalogItem item = mGame;
        walkTo(45.39679, -64.33149);
        closeTreasureScreen(hunt);
        hunt.finish();
        mHunt.pause().stop().destroy();
        idle(100);

        // the detail screen's "resume": the server knows this phone and the device keeps the progress
        TreasureHuntActivity again = open(TreasureHuntActivity.startGame(host(), item, item.getLocale("en"),
                "Otters", null, false, 0, null));
        awaitGame(again);
        assertNotNull(again.getGameProgress().getTreasureStatus("1"));
        assertEquals(10, again.getGameProgress().getTeamScore());
        assertEquals("Red layers", ((TextView) again.findViewById(R.id.game_clue_title)).getText().toString());
    }

    @Test
    public void anOfflineGamePlaysWithoutTheServer() {
        LfyCatalogItem item = download("OFFLINE3001");
        assertTrue(item.isOffline());
        LfyMaster.getInstance().setServerPath("http://127.0.0.1:9");

        TreasureHuntActivity hunt = open(TreasureHuntActivity.startGame(host(), item, item.getLocale("en"),
                "Solo", null, false, 0, null));
        assertEquals(View.VISIBLE, hunt.findViewById(R.id.game_container).getVisibility());
        assertEquals("Solo", hunt.getGameProgress().getTeamName());
        assertEquals(View.GONE, hunt.findViewById(R.id.btn_chat).getVisibility());
        walkTo(45.39679, -64.33149);
        assertEquals("Lookout Chest", nextStarted(hunt, TreasureFoundActivity.class)
                .getStringExtra("com.cynovik.treasurehunt.TREASURE_TITLE"));
        assertEquals(10, hunt.getGameProgress().getTeamScore());
    }

    @Test
    public void aPlayerWhoCannotJoinGetsTheNetworkError() {
        LfyCatalogItem item = download("GAME3001");
        createInstance(item);
        LfyMaster.getInstance().setServerPath("http://127.0.0.1:9");
        TreasureHuntActivity hunt = open(TreasureHuntActivity.startGame(host(), item, item.getLocale("en"),
                "Otters", null, false, 0, null));
        Await.until("error dialog", () -> hunt.getSupportFragmentManager().findFragmentByTag("error_dialog") != null);
        assertEquals(View.GONE, hunt.findViewById(R.id.game_container).getVisibility());
    }

    // ---- steps ----

    /** Redeems the code and downloads the game in English, its audio known to the media shadow. */
    private static LfyCatalogItem download(String code) {
        CmsRule.bind();
        LfyMaster master = LfyMaster.getInstance();
        if (!master.getCatalogManager().isInitialized()) {
            master.getCatalogManager().checkUpdate();
        }
        Await.until("catalogue", () -> master.getCatalogManager().isInitialized());
        AtomicReference<RedeemResult> redeemed = new AtomicReference<>();
        master.getCatalogManager().redeemCode(code).subscribe(redeemed::set, e -> { });
        Await.until("redeemed " + code, () -> redeemed.get() != null);
        LfyCatalogItem item = ((RedeemResultSingleItem) redeemed.get()).item;

        List<LfyMaster.DownloadEvent> events = new ArrayList<>();
        master.getDownloadManager().downloadItem(item, item.getLocale("en"), null, null).subscribe(events::add, e -> { });
        Await.until("download of " + code, () -> !events.isEmpty()
                && events.get(events.size() - 1) instanceof LfyMaster.DownloadEventFinish);
        for (File audio : LfyResource.getGuideFiles(item.getId(), "en", "audio").listFiles()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(2000, 10));
        }
        return item;
    }

    private static String createInstance(LfyCatalogItem item) {
        AtomicReference<String> code = new AtomicReference<>();
        LfyMaster.getInstance().getGameManager().createGameInstance(item, null, null).subscribe(code::set, e -> { });
        Await.until("invitation code", () -> code.get() != null);
        return code.get();
    }

    /** A game of its own, created and started by this phone, joined with the nickname. */
    private TreasureHuntActivity startedGame(String nick) {
        LfyCatalogItem item = mGame = download("GAME3001");
        createInstance(item);
        AtomicReference<Boolean> started = new AtomicReference<>();
        LfyMaster.getInstance().getGameManager().startGameInstance(item.getGameInfo().gameInstanceId)
                .subscribe(started::set, e -> { });
        Await.until("instance started", () -> started.get() != null);
        TreasureHuntActivity hunt = open(TreasureHuntActivity.startGame(host(), item, item.getLocale("en"),
                nick, null, false, 0, null));
        awaitGame(hunt);
        return hunt;
    }

    private static Activity host() {
        try { // TEMP until the lead's Branch fix
            return Robolectric.buildActivity(Activity.class).setup().get();
        } catch (NoClassDefFoundError e) {
            return Robolectric.buildActivity(Activity.class).setup().get();
        }
    }

    private TreasureHuntActivity open(Intent intent) {
        mHunt = Robolectric.buildActivity(TreasureHuntActivity.class, intent).setup();
        idle(100);
        return mHunt.get();
    }

    private static void awaitGame(TreasureHuntActivity hunt) {
        Await.until("game started", () -> hunt.findViewById(R.id.game_container).getVisibility() == View.VISIBLE
                && hunt.getGameProgress() != null);
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void walkTo(double latitude, double longitude) {
        idle(2500); // the fused location takes a fix every 2 s
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(location);
        idle(100);
    }

    /** An iBeacon advertisement (1 m away) reaching the app's BLE scan. */
    private void beacon(int major, int minor) {
        BluetoothAdapter adapter = mApp.getSystemService(BluetoothManager.class).getAdapter();
        idle(2500);
        ByteBuffer frame = ByteBuffer.allocate(27);
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        frame.put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        try {
            Method parse = ScanRecord.class.getMethod("parseFromBytes", byte[].class);
            ScanRecord record = (ScanRecord) parse.invoke(null, (Object) frame.array());
            ScanResult result = new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"), record, -59,
                    SystemClock.elapsedRealtimeNanos());
            System.out.println("DEBUG scanner " + adapter.getBluetoothLeScanner() + " record " + record + " callbacks " + (adapter.getBluetoothLeScanner() == null ? null : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()));
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(1, result);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle(100);
    }

    private static Intent nextStarted(Activity activity, Class<? extends Activity> type) {
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
             intent = shadowOf(activity).getNextStartedActivity()) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** Opens the treasure screen the hunt started last, then leaves it. */
    private static void closeTreasureScreen(TreasureHuntActivity hunt) {
        Intent intent = null;
        for (Intent next = shadowOf(hunt).peekNextStartedActivity(); next != null; next = shadowOf(hunt).peekNextStartedActivity()) {
            Intent started = shadowOf(hunt).getNextStartedActivity();
            if (TreasureFoundActivity.class.getName().equals(started.getComponent().getClassName())) {
                intent = started;
            }
        }
        assertNotNull("treasure screen", intent);
        Robolectric.buildActivity(TreasureFoundActivity.class, intent).setup().pause().stop().destroy();
        idle(100);
    }

    private static String teamsInfo(TreasureHuntActivity hunt) {
        return get("/game/phone/get_teams_info/?team_id=" + hunt.mTeamId + "&game_instance_id=" + hunt.mGameInstanceId,
                LfyMaster.getInstance().getDeviceId());
    }

    /** A request to the stand-in as the phone with this device serial makes it. */
    private static String get(String path, String device) {
        try (InputStream in = new URL(CMS.baseUrl() + path + (path.contains("?") ? "&" : "?")
                + "device_serial=" + device).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

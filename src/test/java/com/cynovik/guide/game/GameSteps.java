package com.cynovik.guide.game;

import android.app.Activity;
import android.app.Application;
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

import com.cynovik.guide.R;
import com.cynovik.guide.game.challenge.ChallengeBase;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.cynovik.sdk.core.util.LfyResource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps of a treasure hunt (game 3001 of the CMS stand-in) as a player takes them: a game of its
 * own started by this phone, walks, a beacon, the screens the hunt opens. The host's part: the
 * location and BLE feeds, and a second phone talking to the server.
 */
final class GameSteps {
    static final double[] LOOKOUT = {45.39679, -64.33149};
    static final double[] RED_ROCKS = {45.39601, -64.32981};

    final Application app = RuntimeEnvironment.getApplication();
    final CmsRule cms;
    ActivityController<TreasureHuntActivity> hunt;

    GameSteps(CmsRule cms) {
        this.cms = cms;
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CmsRule.bind();
    }

    /** GAME3001 redeemed and downloaded in English, a new instance created and started by this phone, joined. */
    TreasureHuntActivity startedGame(String nick, String... otherTeams) {
        LfyMaster master = LfyMaster.getInstance();
        LfyCatalogItem item = download("GAME3001");
        createInstance(item);
        int instance = item.getGameInfo().gameInstanceId;
        for (int i = 0; i < otherTeams.length; i++) {
            get("/game/phone/join_game2/?game_instance_id=" + instance + "&nick_name=" + otherTeams[i] + "&playing_solo=0",
                    "phone-" + (i + 2));
        }
        AtomicReference<Boolean> started = new AtomicReference<>();
        master.getGameManager().startGameInstance(instance).subscribe(started::set, e -> { });
        Await.until("instance started", () -> started.get() != null);
        TreasureHuntActivity activity = openHunt(TreasureHuntActivity.startGame(host(), item, item.getLocale("en"),
                nick, null, false, 0, null));
        awaitGame(activity);
        // the teams update the start sends is handled first: a late answer would take back the
        // score of a treasure found meanwhile
        Await.until("first teams update", () -> cms.server().requestCount("/game/phone/get_teams_info/") > 0);
        long answered = System.currentTimeMillis();
        Await.until("answer handed to the screen", () -> System.currentTimeMillis() - answered > 500);
        return activity;
    }

    /** The code redeemed, its game downloaded in English; the device's media player knows the downloaded clips. */
    static LfyCatalogItem download(String code) {
        LfyMaster master = LfyMaster.getInstance();
        if (!master.getCatalogManager().isInitialized()) {
            master.getCatalogManager().checkUpdate();
        }
        Await.until("catalogue", () -> master.getCatalogManager().isInitialized());
        AtomicReference<RedeemResult> redeemed = new AtomicReference<>();
        master.getCatalogManager().redeemCode(code).subscribe(redeemed::set, e -> { });
        Await.until("redeemed", () -> redeemed.get() != null);
        LfyCatalogItem item = ((RedeemResultSingleItem) redeemed.get()).item;
        List<LfyMaster.DownloadEvent> events = new ArrayList<>();
        master.getDownloadManager().downloadItem(item, item.getLocale("en"), null, null).subscribe(events::add, e -> { });
        Await.until("download", () -> !events.isEmpty() && events.get(events.size() - 1) instanceof LfyMaster.DownloadEventFinish);
        for (File audio : LfyResource.getGuideFiles(item.getId(), "en", "audio").listFiles()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 10));
        }
        return item;
    }

    /** A new instance of the game made by this phone (its organizer): the invitation code. */
    static String createInstance(LfyCatalogItem item) {
        AtomicReference<String> code = new AtomicReference<>();
        LfyMaster.getInstance().getGameManager().createGameInstance(item, null, null).subscribe(code::set, e -> { });
        Await.until("invitation code", () -> code.get() != null);
        return code.get();
    }

    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    TreasureHuntActivity openHunt(Intent intent) {
        hunt = open(intent, TreasureHuntActivity.class);
        return hunt.get();
    }

    static void awaitGame(TreasureHuntActivity activity) {
        Await.until("game started", () -> activity.findViewById(R.id.game_container).getVisibility() == View.VISIBLE
                && activity.getGameProgress() != null);
    }

    /** Ends the hunt screen, so it stops listening to challenge results. */
    void leave() {
        if (hunt != null) {
            hunt.pause().stop().destroy();
            hunt = null;
        }
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void walkTo(double[] position) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(position[0]);
        location.setLongitude(position[1]);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle(100);
    }

    /** An iBeacon advertisement (1 m away) reaching the app's BLE scan. */
    void beacon(int major, int minor) throws ReflectiveOperationException {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        idle(2500);
        ByteBuffer frame = ByteBuffer.allocate(27);
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        frame.put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        Method parse = ScanRecord.class.getMethod("parseFromBytes", byte[].class);
        ScanRecord record = (ScanRecord) parse.invoke(null, (Object) frame.array());
        ScanResult result = new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"), record, -59,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
        idle(100);
    }

    /** The screen of the type the activity started last (earlier ones are dropped). */
    static Intent nextStarted(Activity activity, Class<? extends Activity> type) {
        Intent found = null;
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
             intent = shadowOf(activity).getNextStartedActivity()) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName() + " started");
        }
        return found;
    }

    <T extends Activity> ActivityController<T> open(Intent intent, Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(100);
        return controller;
    }

    /** Opens the treasure screen the hunt started, taps its challenge button: the first challenge screen. */
    ActivityController<ChallengeBase> firstChallenge(TreasureHuntActivity activity) {
        TreasureFoundActivity screen = open(nextStarted(activity, TreasureFoundActivity.class), TreasureFoundActivity.class).get();
        screen.findViewById(R.id.hint_challenge_status).performClick();
        idle(100);
        return open(nextStarted(activity, ChallengeBase.class),
                ChallengeBase.class);
    }

    /** Opens the treasure screen the hunt started and leaves it: the treasure is reported. */
    void closeTreasureScreen(TreasureHuntActivity activity) {
        open(nextStarted(activity, TreasureFoundActivity.class), TreasureFoundActivity.class).pause().stop().destroy();
        idle(100);
    }

    /** The teams as another phone (or this one) reads them from the server. */
    String teamsInfo(TreasureHuntActivity activity, String device) {
        return get("/game/phone/get_teams_info/?team_id=" + activity.mTeamId + "&game_instance_id="
                + activity.mGameInstanceId, device);
    }

    /** A request to the stand-in as the phone with this device serial makes it. */
    String get(String path, String device) {
        try (InputStream in = new URL(cms.baseUrl() + path + (path.contains("?") ? "&" : "?")
                + "device_serial=" + device).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

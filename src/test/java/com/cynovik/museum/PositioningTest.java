/*
 * Robolectric tests check how the indoor guide locates the visitor: synthetic BLE scan results
 * move the dot and switch region and floor, way finding draws a route or reports none, a UDP
 * socket on loopback acts as the navigation device, and a MockWebServer WebSocket serves UWB
 * positions. Each test calls open(), which rewrites the downloaded guide file with a test edit
 * before the guide starts, so every setting under test comes from the file. Signal strength of
 * each fake advertisement is derived from distance with a log-distance formula around TX_POWER.
 * Private view fields are read by reflection to see the dot and the route. tearDown resets the
 * static beacon and navigation settings so each test starts from the defaults.
 */
package com.cynovik.museum;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.cynovik.guide.R;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.museum.navigation.BuriNaviOrientation;
import com.cynovik.museum.navigation.NttSettings;
import com.cynovik.museum.view.FloorListView;
import com.cynovik.museum.view.FloorMapView;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.cynovik.museum.IndoorTesting.floorView;
import static com.cynovik.museum.IndoorTesting.idle;
import static com.cynovik.museum.IndoorTesting.media;
import static com.cynovik.museum.IndoorTesting.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Positioning in the indoor tour 2001: BLE beacons (through the Kontakt stand-in and Robolectric's
 * BLE scanner), way finding, the navigation device (UDP on loopback) and a UWB positioning server
 * on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
    @ClassRule
    public static final CmsRule CMS = new CmsRule();
    /**
     * Power written into each advertisement and also the RSSI range() gives at exactly 1 m.
     */
    private static final int TX_POWER = -59;
    /**
     * Fixed loopback port the tests send bDir packets to; shared by every test JVM, hence
     * awaitFreePort.
     */
    private static final int HEADING_PORT = 5200;

    /**
     * Null when no guide is open, as after the navigation test closes its guide itself.
     */
    private ActivityController<IndoorGuideActivity> mController;
    private IndoorGuideActivity mGuide;

    @After
    public void tearDown() {
        // Static flags outlive the test, so they are put back even when a test fails.
        BaseBeaconManager.sDebugBeacons = false;
        NttSettings.setAutoDirMode(true);
        NttSettings.setNttPort(NttSettings.DEFAULT_NTT_PORT);
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void beaconsMoveDotAndActivateRegionAndFloor() throws Exception {
        // Debug beacons make the floor layout show a debug TextView, read by debugText().
        BaseBeaconManager.sDebugBeacons = true;  // as redeem code dddd does
        // the ground-floor beacons are heard across the floor (max distance 15 m instead of 2.5 m)
        open(guide -> {
            // Floor 0's beacon list; each gets max 15 so all three are heard from the fossil room.
            JSONArray beacons = guide.getJSONArray("floors").getJSONObject(0).getJSONArray("beacons");
            for (int i = 0; i < beacons.length(); i++) {
                beacons.getJSONObject(i).put("max", 15);
            }
        });
        FloorMapView map = (FloorMapView) floorView(mGuide);

        // standing in the fossil room (9..17 x 1..6 m)
        for (int round = 0; round < 5; round++) {
            // Beacon at (13, 3.5) heard from (14, 4): distance 1.118 m, RSSI -59 - 20·log10(1.118)
            // = -59.97, rounded to -60.
            range(10, 2, 13, 3.5, 14, 4);
            // Distance hypot(8, 6.5) = 10.31 m, RSSI -79.26, rounded to -79.
            range(10, 3, 6, 10.5, 14, 4);
            // Distance hypot(10, 0.5) = 10.01 m, RSSI -79.01, rounded to -79.
            range(10, 1, 4, 3.5, 14, 4);
            // Five rounds of 2 s give ten simulated seconds of readings.
            idle(2000);
        }
        // The estimate must land within 0.8 m of the true point (14, 4).
        assertEquals(14, dot(map)[0], 0.8);
        assertEquals(4, dot(map)[1], 0.8);
        assertTrue(media().endsWith("audio/fossils.wav"));
        assertTrue(debugText().startsWith("5.5"));

        // up the stairs: only the first-floor beacon (10, 5) is heard
        for (int round = 0; round < 3; round++) {
            // Heard from 0.5 m: -59 - 20·log10(0.5) = -52.98, rounded to -53, stronger than at 1
            // m.
            range(11, 1, 10, 5, 10.5, 5);
            idle(2000);
        }
        assertEquals("First floor", mGuide.getSupportActionBar().getSubtitle());
        assertTrue(floorView(mGuide) instanceof FloorListView);
        assertTrue(media().endsWith("audio/gallery.wav"));
    }

    @Test
    public void wayFindingDrawsRouteOrReportsNoWay() throws Exception {
        // the edge entrance -> cliff model becomes one-way
        open(guide -> guide.getJSONArray("way_edges").getJSONObject(1).put("direction", "ONE_WAY"));
        FloorMapView map = (FloorMapView) floorView(mGuide);

        // at the entrance, the way to the fossil room and then to the cliff model
        nearBeacon(10, 1, 4, 3.5, 2);
        // Image (14, 4.5) is floor (13, 3.5), the fossil room.
        askWayTo(map, 14f / 22, 4.5f / 17);
        // Await.until polls until the route drawn is nodes 1 then 2.
        Await.until("route to the fossil room", () -> List.of(1L, 2L).equals(route(map)));
        // Image (7, 11.5) is floor (6, 10.5), where beacon 10/3 of the cliff model hangs.
        askWayTo(map, 7f / 22, 11.5f / 17);
        Await.until("route to the cliff model", () -> List.of(1L, 3L).equals(route(map)));

        // from the cliff model no way leads back to the entrance
        nearBeacon(10, 3, 6, 10.5, 10);
        // Image (5, 4.5) is floor (4, 3.5), the entrance hall's beacon spot, against the edge now
        // one-way.
        askWayTo(map, 5f / 22, 4.5f / 17);
        String noWay = mGuide.getString(R.string.message_no_way_found);
        Await.until("no way", () -> noWay.equals(ShadowToast.getTextOfLatestToast()));
        // No route is drawn when none is found.
        assertNull(route(map));
    }

    @Test
    public void navigationDeviceGetsRouteCommandsAndSendsHeading() throws Exception {
        // Port 0 binds any free port; the guide is told that port.
        try (DatagramSocket device = new DatagramSocket(0)) {
            // A missing command then fails after 10 s instead of blocking the test.
            device.setSoTimeout(10000);
            NttSettings.setNttPort(device.getLocalPort());
            NttSettings.setAutoDirMode(false);
            // The assertion shows the setter itself sends this command to the device.
            assertEquals("bAutoDirComp,0", receive(device, "bAutoDirComp"));
            do {
                // the device's heading port is the same in every test JVM: wait until it is ours
                awaitFreePort(HEADING_PORT);
                // A guide from the previous attempt is closed before retrying.
                if (mController != null) {
                    mController.pause().stop().destroy();
                }
                open(guide -> { });
            } while (!(field(mGuide, "mOrientation") instanceof BuriNaviOrientation));

            FloorMapView map = (FloorMapView) floorView(mGuide);
            nearBeacon(10, 1, 4, 3.5, 2);
            askWayTo(map, 14f / 22, 4.5f / 17);
            Await.until("route", () -> route(map) != null);
            // The saved route is sent once a route exists.
            assertTrue(receive(device, "bSave").startsWith("bSave,1,"));
            nearBeacon(10, 1, 4, 3.5, 1);
            assertTrue(receive(device, "bLoc,").endsWith(",0"));

            // the device turns by 90 degrees: the direction to the next node turns back by as much
            double before = heading(device, 0);
            double after = heading(device, 90);
            // The difference is folded into [0, 2π): −3π/2 gives −3π/2 % 2π = −3π/2, plus 2π =
            // π/2; 0.02 rad tolerance.
            assertEquals(Math.PI / 2, ((after - before) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI), 0.02);

            // Closing the guide sends bNavi,0,0; mController is cleared so tearDown does not
            // destroy it twice.
            mController.pause().stop().destroy();
            mController = null;
            receive(device, "bNavi,0,0");
        }
    }

    @Test
    public void uwbPositionsFromLocalServerMoveDot() throws Exception {
        // Messages the guide sends to the server, read with a timeout.
        BlockingQueue<String> subscriptions = new LinkedBlockingQueue<>();
        // Server-side sockets are added on the server's thread, so the list is locked on both
        // sides.
        List<WebSocket> clients = new ArrayList<>();
        MockWebServer server = new MockWebServer();
        // The only queued response upgrades the guide's connection to a WebSocket.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (clients) {
                    clients.add(webSocket);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                subscriptions.add(text);
            }
        }));
        // Port 0 lets the server pick a free port, included in the address given to the guide.
        server.start(0);
        try {
            String address = "ws://" + server.getHostName() + ":" + server.getPort() + "/";
            // The guide file switches location detection to UWB with this server and key.
            open(guide -> guide.put("location_detection", "UWB").put("local_server_address", address)
                    .put("local_server_api_key", "key-1"));
            FloorMapView map = (FloorMapView) floorView(mGuide);

            // Up to 10 s for the guide's first message, which must be the feed subscription.
            JSONObject subscription = new JSONObject(subscriptions.poll(10, TimeUnit.SECONDS));
            assertEquals("subscribe", subscription.getString("method"));
            assertEquals("/feeds/0", subscription.getString("resource"));
            assertEquals("key-1", subscription.getJSONObject("headers").getString("X-ApiKey"));

            WebSocket client;
            synchronized (clients) {
                client = clients.get(0);
            }
            // A message with only posX comes first; the dot is then checked at the full position
            // that follows.
            client.send("{\"body\":{\"datastreams\":[{\"id\":\"posX\",\"current_value\":\"3.5\"}]}}");
            client.send(position(4, 3));
            // Exact float comparison holds since 4 and 3 are exact in float.
            Await.until("dot at the entrance", () -> dot(map)[0] == 4f && dot(map)[1] == 3f);
            client.send(position(12.5, 4));
            client.send(position(12, 4.5));
            // The dot must end at the last position sent, (12, 4.5), not at (12.5, 4).
            Await.until("dot in the fossil room", () -> dot(map)[0] == 12f && dot(map)[1] == 4.5f);
            assertTrue(media().endsWith("audio/fossils.wav"));
        } finally {
            // In finally so the server stops even when an assertion fails.
            server.shutdown();
        }
    }

    /**
     * Lets edits written as lambdas throw JSON exceptions.
     */
    private interface GuideEdit {
        void edit(JSONObject guide) throws Exception;
    }

    /** Downloads the tour, edits its guide file as a test setting, and opens it with Bluetooth on. */
    private void open(GuideEdit edit) throws Exception {
        LfyCatalogItem item = IndoorTesting.download("INDOOR2001");
        File file = LfyResource.getGuideFiles(item.getId(), "en", IndoorGuide.FILE_NAME);
        // The guide file is edited in place before the guide starts, so the guide reads the edited
        // version.
        JSONObject guide = new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        edit.edit(guide);
        FileUtils.writeStringToFile(file, guide.toString(), StandardCharsets.UTF_8);
        // BLE scanning needs these permissions and an enabled adapter before the guide starts
        // scanning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mController = start(IndoorGuideActivity.class,
                IndoorGuideActivity.startTour(IndoorTesting.host(), item, item.getLocale("en")));
        mGuide = mController.get();
    }

    /** One BLE advertisement of iBeacon major/minor at (bx, by), heard from (x, y). */
    private static void range(int major, int minor, double bx, double by, double x, double y) {
        // 9 header bytes, two 8-byte longs, two shorts and one byte fill the 30 bytes exactly.
        byte[] frame = ByteBuffer.allocate(30)
                .put(new byte[]{2, 0x01, 0x06, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(0xf7826da64fa24e98L).putLong(0x8024bc5b71e0893eL)
                .putShort((short) major).putShort((short) minor).put((byte) TX_POWER).array();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        double distance = Math.hypot(x - bx, y - by);
        // Log-distance path loss: at 2 m, -59 - 6.02 = -65.02, rounded to -65.
        int rssi = (int) Math.round(TX_POWER - 20 * Math.log10(distance));
        // The device address is built from major and minor, e.g. 10/1 gives C0:00:00:00:0A:01, one
        // address per beacon.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(String.format("C0:00:00:00:%02X:%02X", major, minor)),
                ScanRecord.parseFromBytes(frame), rssi, SystemClock.elapsedRealtimeNanos());
        // The result goes to each scan callback registered with the shadow scanner.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Ranging rounds in which only this ground-floor beacon at (bx, by) is heard, from two metres. */
    private static void nearBeacon(int major, int minor, double bx, double by, int rounds) {
        for (int round = 0; round < rounds; round++) {
            // Heard from 2 m east of the beacon, RSSI -65 in every round.
            range(major, minor, bx, by, bx + 2, by);
            idle(2000);
        }
    }

    /** The device reports its heading; returns the direction of the bNavi command it then gets. */
    private static double heading(DatagramSocket device, int degrees) throws Exception {
        byte[] text = ("bDir," + degrees).getBytes(StandardCharsets.US_ASCII);
        device.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(), HEADING_PORT));
        // The second comma-separated field of the next bNavi command is the direction, compared in
        // radians.
        return Double.parseDouble(receive(device, "bNavi,").split(",")[1]);
    }

    /** The next command the device receives that starts with this prefix. */
    private static String receive(DatagramSocket device, String prefix) throws Exception {
        // Commands longer than 256 bytes are cut to the buffer.
        byte[] buffer = new byte[256];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // Blocks until a packet arrives or the socket timeout throws.
            device.receive(packet);
            String command = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
            // Other commands in between are skipped.
            if (command.startsWith(prefix)) {
                return command;
            }
        }
    }

    private static void awaitFreePort(int port) throws InterruptedException {
        while (true) {
            // Binding and closing at once checks the port is free; retries every 100 ms with no
            // limit.
            try (DatagramSocket free = new DatagramSocket(port)) {
                return;
            } catch (java.net.SocketException e) {
                Thread.sleep(100);
            }
        }
    }

    /** Taps the region at this point of the map, then asks its content screen for the way there. */
    private void askWayTo(FloorMapView map, float x, float y) {
        // Cleared so the next started activity is the content screen opened by this tap.
        shadowOf(mGuide).clearNextStartedActivities();
        IndoorTesting.tap(map, x, y);
        ActivityController<IndoorContentActivity> content = start(IndoorContentActivity.class,
                shadowOf(mGuide).getNextStartedActivity());
        shadowOf(content.get()).clickMenuItem(R.id.action_wayfinding);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the way-finding dialog.
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        content.pause().stop().destroy();
    }

    private static String position(double x, double y) {
        return "{\"body\":{\"datastreams\":[{\"id\":\"posX\",\"current_value\":\"" + x
                + "\"},{\"id\":\"posY\",\"current_value\":\"" + y + "\"}]}}";
    }

    private static float[] dot(FloorMapView map) {
        return new float[]{(float) field(map, "mCurrentX"), (float) field(map, "mCurrentY")};
    }

    /** Ids of the way nodes the map draws as the route, or null. */
    @SuppressWarnings("unchecked")
    private static List<Long> route(FloorMapView map) {
        // The route field is null when no route is drawn.
        Collection<WayNode> nodes = (Collection<WayNode>) field(map, "mWayFinding");
        if (nodes == null) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (WayNode node : nodes) {
            ids.add(node.id);
        }
        return ids;
    }

    private String debugText() {
        // The first TextView child of the floor plan layout is the debug text; empty string if
        // none.
        ViewGroup layout = (ViewGroup) ((ViewGroup) mGuide.findViewById(R.id.floor_plan_container)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                return ((TextView) child).getText().toString();
            }
        }
        return "";
    }

    private static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not at its superclasses.
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

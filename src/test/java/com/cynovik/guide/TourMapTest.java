/*
 * Checks a tour's offline map tiles and its compass under Robolectric, with one CmsRule for the
 * whole class and a fresh TourHost per test that starts tour 1001 and exposes its app and tour
 * folder. The map tests take the most recent StandInMap and check which provider backs its first
 * tile overlay. They then compare the bytes of every visible tile with the tour's
 * "android-fundy-z-x-y.png" images. The osm test first writes those same images into an SQLite
 * file and points the tour's plists at it, so it must do this before the tour starts. The compass
 * test registers sensors before the tour starts, sends one reading from each, and reads the
 * arrow's angle by drawing the view onto a Canvas that records rotate calls.
 */
package com.cynovik.guide;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.cynovik.guide.fragment.CompassFrag;
import com.cynovik.guide.map.tour.OSMTileProvider;
import com.cynovik.guide.map.tour.TourMapTileProvider;
import com.cynovik.guide.testing.CmsRule;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;

import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import stubs.play.StandInMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tour's offline map on the Play services stand-in (tiles from the tour's images and from an
 * SQLite osm file) and its compass turning with the sensor readings the host feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class TourMapTest {
    /**
     * As a ClassRule it is applied once around all tests of the class, so every test shares it.
     */
    @ClassRule
    public static final CmsRule CMS = new CmsRule();
    /**
     * A plain Rule, so each test gets its own host, tour folder and app.
     */
    @Rule
    public final TourHost mHost = new TourHost();

    /**
     * Searches the whole window, not one layout, by visible text or by content description as the
     * flags choose. It fails with the text as the message unless exactly one view matches, so a
     * missing or duplicated label fails here rather than clicking the wrong view.
     */
    private static View labelled(TourGuideActivity tour, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        tour.getWindow().getDecorView().findViewsWithText(found, text, flags);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /**
     * The style entry is looked up only after the style button has been clicked, so it must be on
     * screen by then; both lookups go through labelled and must each find exactly one view.
     */
    private static void select(TourGuideActivity tour, int type) {
        labelled(tour, tour.getString(R.string.btn_map_style), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        labelled(tour, tour.getString(type), View.FIND_VIEWS_WITH_TEXT).performClick();
    }

    /** Each tile the map got is the tour's image of that z/x/y. */
    private void assertTilesAreTheTourImages(Map<String, Tile> tiles) throws Exception {
        // Without this check, an empty map would let the loop below pass without comparing
        // anything.
        assertFalse(tiles.isEmpty());
        for (Map.Entry<String, Tile> tile : tiles.entrySet()) {
            // The key's second, third and fourth "/"-separated parts are taken as z, x and y, and
            // its first part is not used. For example, z 15, x 3, y 4 maps to
            // android-fundy-15-3-4.png.
            String[] zxy = tile.getKey().split("/");
            File image = new File(mHost.mTourDir, "android-fundy-" + zxy[1] + "-" + zxy[2] + "-" + zxy[3] + ".png");
            // Byte-for-byte comparison, with the tile key as the failure message so a mismatch
            // names its tile.
            assertArrayEquals(tile.getKey(), FileUtils.readFileToByteArray(image), tile.getValue().data);
        }
    }

    @Test
    public void offlineMapServesTheTourImagesAndSwitchesWithMapTypes() throws Exception {
        // The second argument is the GPS choice; false here, since the map does not need a
        // location.
        TourGuideActivity tour = mHost.startTour("1001", false).get();
        StandInMap map = StandInMap.last();
        // The offline map is expected as the first and only overlay, served by the tour's own
        // image provider.
        assertTrue(StandInMap.tileProviderOf(map.getTileOverlays().get(0)) instanceof TourMapTileProvider);
        assertTilesAreTheTourImages(map.requestVisibleTiles());

        // In hybrid mode the overlay must serve nothing, so the tile request comes back empty.
        select(tour, R.string.hybrid);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(map.requestVisibleTiles().isEmpty());
        // Switching back restores the normal map type and the same tour images.
        select(tour, R.string.offline_map);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTilesAreTheTourImages(map.requestVisibleTiles());
    }

    @Test
    public void osmMapServesTilesFromItsDatabase() throws Exception {
        // the tour's map as an osm file: the same tiles, stored at zoom 15-16 (row = y, col = x)
        File db = new File(mHost.mTourDir, "fundy.osm");
        // try-with-resources closes the database before the tour opens the same file.
        try (SQLiteDatabase osm = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            osm.execSQL("CREATE TABLE preferences (name TEXT, value TEXT)");
            osm.execSQL("CREATE TABLE tiles (zoom INTEGER, row INTEGER, col INTEGER, image BLOB)");
            // Zoom range 15 to 16 and 256-pixel tiles, written as text rows in the same name/value
            // table.
            for (String[] pref : new String[][]{{"map.minZoom", "15"}, {"map.maxZoom", "16"}, {"map.tileSideLength", "256"}}) {
                osm.execSQL("INSERT INTO preferences VALUES (?, ?)", pref);
            }
            // Each tour image becomes a row. For android-fundy-15-3-4.png, removing ".png" and
            // splitting on "-" gives [android, fundy, 15, 3, 4]. That stores zoom 15, col 3 (x)
            // and row 4 (y).
            for (File image : mHost.mTourDir.listFiles((dir, name) -> name.startsWith("android-fundy-"))) {
                String[] zxy = image.getName().replace(".png", "").split("-");
                ContentValues tile = new ContentValues();
                tile.put("zoom", Integer.parseInt(zxy[2]));
                tile.put("col", Integer.parseInt(zxy[3]));
                tile.put("row", Integer.parseInt(zxy[4]));
                tile.put("image", FileUtils.readFileToByteArray(image));
                osm.insert("tiles", null, tile);
            }
        }
        // In each plist, replaceFirst swaps only the first custom_map entry: (?s) lets .*? cross
        // lines, and the lazy match stops at the first </dict>. The entry becomes an osm_file key
        // naming the database written above.
        for (File plist : mHost.mTourDir.listFiles((dir, name) -> name.endsWith(".plist"))) {
            String text = FileUtils.readFileToString(plist, StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(plist, text.replaceFirst("(?s)<key>custom_map</key>\\s*<dict>.*?</dict>",
                    "<key>osm_file</key><string>fundy.osm</string>"), StandardCharsets.UTF_8);
        }

        // Started only after the files are rewritten, so this tour reads the osm entry; the map is
        // taken from StandInMap.last() instead of the activity.
        mHost.startTour("1001", false);
        StandInMap map = StandInMap.last();
        assertTrue(StandInMap.tileProviderOf(map.getTileOverlays().get(0)) instanceof OSMTileProvider);
        assertTilesAreTheTourImages(map.requestVisibleTiles());
    }

    /** The angle the compass's arrow is drawn at, one frame. */
    private static float drawnAngle(View compass) {
        // A one-element array, because the anonymous Canvas can only capture effectively final
        // locals. It keeps the degrees of the last rotate call and stays 0 if the draw never
        // rotates.
        float[] angle = {0};
        // A Canvas with no bitmap; only rotate is overridden, so every other drawing call goes to
        // the base class.
        compass.draw(new Canvas() {
            @Override
            public void rotate(float degrees) {
                angle[0] = degrees;
            }
        });
        return angle[0];
    }

    @Test
    public void compassTurnsWithTheSensors() {
        // The sensors are added before startTour, so they already exist when the tour looks for
        // them.
        ShadowSensorManager sensors = shadowOf(mHost.mApp.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        TourGuideActivity tour = mHost.startTour("1001", false).get();
        CompassFrag.Compass small = tour.findViewById(R.id.topbar_compass);
        assertEquals(View.VISIBLE, small.getVisibility());

        // the phone lies flat with its top to the east: north is to its left
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0.1f, 0.1f, 9.8f}).build());
        // Gravity lies along +z, so the phone lies flat. The field's horizontal part points along
        // -x, toward the phone's left side, so north is 90 degrees to the left and the expected
        // angle is -90.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setValues(new float[]{-22f, 0.1f, -40f}).build());
        // the arrow turns at most 5 degrees a frame until it points north
        float angle = 0;
        // Thirty frames of at most 5 degrees allow up to 150 degrees of travel, enough to go from
        // 0 to -90. The 5.01 limit leaves room for float rounding.
        for (int frame = 0; frame < 30; frame++) {
            float next = drawnAngle(small);
            assertTrue(Math.abs(next - angle) <= 5.01f);
            angle = next;
        }
        // The arrow must end within 2 degrees of -90.
        assertEquals(-90, angle, 2);

        // the small compass opens the big one, which closes on a tap
        small.performClick();
        // The big compass is the view of the fragment tagged "compass"; requireView throws if that
        // fragment has no view yet.
        View big = tour.getSupportFragmentManager().findFragmentByTag("compass").requireView();
        assertEquals(View.VISIBLE, big.getVisibility());
        assertEquals(tour.getString(R.string.btn_hide_compass), big.getContentDescription().toString());
        // A tap on the big compass hides it with GONE, not INVISIBLE.
        big.performClick();
        assertEquals(View.GONE, big.getVisibility());
    }
}

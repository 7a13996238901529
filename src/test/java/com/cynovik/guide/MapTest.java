/*
 * Drives the guide's map screens under Robolectric against the CMS server held by a class rule and
 * a StandInMap in place of the Google map, checking pins, info windows, camera tracking, map
 * types, navigation intents and routes. setUp binds the application to the CMS and grants location
 * permissions. hostLocation feeds GPS fixes through the shadow LocationManager and drains the main
 * looper. startMain waits for the catalogue menu and the marker list, and openMap calls it before
 * building MapActivity so the markers are already held by LfyMaster when the map is drawn. In the
 * tablet route test, a MockWebServer with the DIRECTIONS dispatcher answers the directions
 * requests.
 */
package com.cynovik.guide;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.MapMarker;
import com.directions.route.Routing;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import stubs.play.StandInMap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map on the Play services stand-in: the catalogue's guides and the CMS markers as pins with
 * their info windows, locate-me and tracking after the locations the host sets, the toolbar's map
 * types, navigation and routes (directions service on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * One CMS server serves the whole class; setUp calls CmsRule.bind() before every test so the
     * application points at it.
     */
    @ClassRule
    public static final CmsRule CMS = new CmsRule();

    private Application mApp;
    private LocationManager mLocations;

    @Before
    public void setUp() {
        mApp = CmsRule.bind();
        // Granted before any screen is built, so location requests made by the map are not refused
        // for lack of permission.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        mLocations = mApp.getSystemService(LocationManager.class);
    }

    /** The device's GPS reports a fix. */
    private void hostLocation(double latitude, double longitude) {
        // The fix carries wall-clock time, elapsed realtime and accuracy together, as a complete
        // Location does.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(mLocations).simulateLocation(fix);
        // Draining the main looper lets location listeners, and anything they post, run before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** The main screen, once it has loaded the catalogue and the markers. */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.cynovik.intent.action.MAIN").setPackage(mApp.getPackageName())).setup().get();
        // The menu fragment shows the catalogue is loaded, and the marker list shows the CMS
        // markers are; null is checked first so isEmpty is never called on an unset list.
        Await.until("catalogue and markers", () ->
                main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAG_MENUS) != null
                        && LfyMaster.getInstance().getMarkerManager().getMapMarkers() != null
                        && !LfyMaster.getInstance().getMarkerManager().getMapMarkers().isEmpty());
        return main;
    }

    /** On a phone the main screen's map menu opens MapActivity. */
    private MapActivity openMap() {
        startMain();
        // Built after startMain so catalogue and markers are already in LfyMaster; the map arrives
        // asynchronously, hence the wait for getMap.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, new Intent(mApp, MapActivity.class))
                .setup().get();
        Await.until("map", () -> mapFrag(activity).getMap() != null);
        return activity;
    }

    private static GuideMapFrag mapFrag(MapActivity activity) {
        // Yields null if no fragment carries the tag "map_frag", and callers calling getMap() on
        // it would then throw.
        return (GuideMapFrag) activity.getSupportFragmentManager().findFragmentByTag("map_frag");
    }

    private static Marker pin(StandInMap map, String title) {
        // Linear search by exact title: the first match wins if titles repeat, and a miss fails
        // the test listing the markers on the map.
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no pin " + title + " in " + map.getMarkers());
    }

    /** A button of the map toolbar, found by its content description. */
    private static ImageView toolbarButton(Activity activity, int description, Object... args) {
        ArrayList<View> found = new ArrayList<>();
        // Each extra argument is a string resource id, replaced in place by its text before
        // formatting; e.g. (btn_switch_map_style, R.string.hybrid) looks for the description
        // btn_switch_map_style formatted with the hybrid label.
        for (int i = 0; i < args.length; i++) {
            args[i] = activity.getString((Integer) args[i]);
        }
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(description, args),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Exactly one view must carry the description, so none or several fail here rather than at
        // the cast.
        assertEquals(1, found.size());
        return (ImageView) found.get(0);
    }

    private static String text(View popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void guidesAndMarkersArePinsWithInfoWindows() throws Exception {
        MapActivity activity = openMap();
        GoogleMap googleMap = mapFrag(activity).getMap();
        StandInMap map = StandInMap.of(googleMap);

        Marker walk = pin(map, "Cliff Top Walk");
        // the catalogue's pin image, downloaded with it
        assertTrue(StandInMap.iconOf(walk).matches("path:/.*/pins/tour/default@\\dx\\.png"));
        // The pin sits at the guide's catalogue coordinates.
        assertEquals(new LatLng(45.3972, -64.333), walk.getPosition());
        pin(map, "Fossil Cliffs Premium Tour");
        Marker centre = pin(map, "Visitor centre");
        // The visitor centre's icon is a bitmap, not a file path like the guide pin's.
        assertTrue(StandInMap.iconOf(centre).startsWith("bitmap:"));
        pin(map, "Harbour cafe");
        // a type without its own pin, whose image is named without an extension, gets the info pin
        assertTrue(StandInMap.iconOf(pin(map, "Basin lookout")).startsWith("bitmap:"));

        // markers only show from zoom 12
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(11));
        // Idling runs the camera-change handling that sets marker visibility before it is checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(centre.isVisible());
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(14));
        shadowOf(getMainLooper()).idle();
        assertTrue(centre.isVisible());

        // Clicking the marker opens its info window, whose popup holds title, subtitle and a
        // visible link.
        map.clickMarker(centre);
        View popup = map.getInfoWindowView();
        assertEquals("Visitor centre", text(popup, R.id.comm_title));
        assertEquals("Maps and tide tables", text(popup, R.id.comm_subtitle));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.comm_link).getVisibility());
        map.clickInfoWindow();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MarkerDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the clicked marker itself as a serializable extra, here id 501.
        assertEquals(501, ((MapMarker) detail.getSerializableExtra("com.cynovik.guide.extra.marker")).getId());

        // a guide pin shows its route and opens the guide
        map.clickMarker(walk);
        // The first polyline is the guide's route, four points for this guide.
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        // A guide's info window is a single TextView, unlike the marker popup with its own view
        // ids.
        assertEquals("Cliff Top Walk", ((TextView) map.getInfoWindowView()).getText().toString());
        map.clickInfoWindow();
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideDetailActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("1001", guide.getStringExtra("com.cynovik.guide.id"));
    }

    @Test
    public void locateMeAndTrackingFollowTheHostLocation() throws Exception {
        // The fix is reported before the map opens, so a location is known when locate-me is
        // pressed.
        hostLocation(45.3972, -64.333);
        MapActivity activity = openMap();
        GuideMapFrag frag = mapFrag(activity);
        StandInMap map = StandInMap.of(frag.getMap());
        ImageView locate = toolbarButton(activity, R.string.btn_locate_me);

        // Pressing locate-me centres the camera on the fix, turns tracking on and swaps in the
        // active drawable.
        locate.performClick();
        Await.until("camera on the user", () -> map.getCameraPosition().target.equals(new LatLng(45.3972, -64.333)));
        assertTrue(frag.isTracking());
        assertEquals(R.drawable.button_locate_active, shadowOf(locate.getDrawable()).getCreatedFromResId());

        // walking off the screen: the camera follows
        hostLocation(45.5, -64.2);
        Await.until("camera follows", () -> map.getCameraPosition().target.equals(new LatLng(45.5, -64.2)));

        // a touch pauses the following for 9 s
        frag.requireView().findViewById(R.id.trackable_map_container)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        hostLocation(45.6, -64.1);
        // Checked right after the new fix: the touch has paused following, so the camera stays on
        // the previous one.
        assertEquals(new LatLng(45.5, -64.2), map.getCameraPosition().target);
        // Nine seconds of main-looper time end the pause, and the camera then moves to the fix
        // that arrived during it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        Await.until("camera catches up", () -> map.getCameraPosition().target.equals(new LatLng(45.6, -64.1)));

        // A second press turns tracking off and restores the plain drawable.
        locate.performClick();
        assertFalse(frag.isTracking());
        assertEquals(R.drawable.button_locate, shadowOf(locate.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void declinedLocationSettingsStopTracking() throws Exception {
        // With location switched off on the device, pressing locate-me leads to a settings request
        // sent through an IntentSender.
        shadowOf(mLocations).setLocationEnabled(false);
        MapActivity activity = openMap();
        GuideMapFrag frag = mapFrag(activity);
        toolbarButton(activity, R.string.btn_locate_me).performClick();
        shadowOf(getMainLooper()).idle();

        // the settings check asks the user to turn location on; the user declines
        ShadowActivity.IntentSenderRequest settings = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(settings);
        // Tracking stays on while that request is outstanding; only the cancelled result turns it
        // off.
        assertTrue(frag.isTracking());
        shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(frag.isTracking());
    }

    @Test
    public void toolbarSwitchesMapTypeAndSendsNavigation() throws Exception {
        MapActivity activity = openMap();
        StandInMap map = StandInMap.of(mapFrag(activity).getMap());
        // The button found by the description naming hybrid sets MAP_TYPE_HYBRID; after that, the
        // one naming map sets MAP_TYPE_NORMAL.
        toolbarButton(activity, R.string.btn_switch_map_style, R.string.hybrid).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        toolbarButton(activity, R.string.btn_switch_map_style, R.string.map).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        // a selected pin can be navigated to with the Maps app
        mapFrag(activity).getMap().moveCamera(CameraUpdateFactory.zoomTo(14));
        shadowOf(getMainLooper()).idle();
        map.clickMarker(pin(map, "Harbour cafe"));
        ImageView directions = toolbarButton(activity, R.string.btn_directions);
        directions.performClick();
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        // The data is google.navigation:q=lat,lng; stripping the prefix and splitting on the comma
        // gives the two numbers, compared within 1e-5.
        String[] target = navigation.getDataString().replace("google.navigation:q=", "").split(",");
        assertEquals(45.3958, Double.parseDouble(target[0]), 1e-5);
        assertEquals(-64.331, Double.parseDouble(target[1]), 1e-5);
        // The intent is addressed to the Google Maps app package.
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        // The toast is read only after a further second of main-looper time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.navigation_toast, activity.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());

        // tapping the map unselects the pin
        map.clickMap(new LatLng(45.39, -64.34));
        // Clicking the empty map clears the selection, and the directions button is hidden with
        // it.
        assertEquals(View.GONE, directions.getVisibility());
    }

    /** Google Directions answers: an L-shaped route, north-south first, as an encoded polyline. */
    private static final Dispatcher DIRECTIONS = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // Answers every request by reading origin and destination as "lat,lng" and encoding an
            // L of three points: origin, then the destination's latitude at the origin's
            // longitude, then the destination.
            HttpUrl url = request.getRequestUrl();
            String[] from = url.queryParameter("origin").split(",");
            String[] to = url.queryParameter("destination").split(",");
            // With origin 45.3972,-64.333 and destination 45.3966,-64.3322 this yields exactly the
            // three points the tablet test expects.
            String[] coordinates = {from[0], from[1], to[0], from[1], to[0], to[1]};
            StringBuilder points = new StringBuilder();
            // Slot 0 keeps the last latitude and slot 1 the last longitude; even indices are
            // latitudes, odd ones longitudes, and each value is written as its difference from the
            // previous one on the same axis.
            long[] previous = new long[2];
            for (int i = 0; i < coordinates.length; i++) {
                // Scaled by 1e5 and rounded, so 45.3972 becomes 4539720.
                long value = Math.round(Double.parseDouble(coordinates[i]) * 1e5);
                long delta = value - previous[i % 2];
                previous[i % 2] = value;
                // The delta is doubled, and a negative one is doubled and inverted, so the sign
                // lands in bit 0; 5-bit groups then go out low first, each but the last flagged
                // with 0x20, all offset by 63. E.g. the second latitude delta is -60, doubled
                // -120, inverted 119; 119&31=23 gives (32|23)+63='v', then 119>>5=3 gives 'B'.
                for (delta = delta < 0 ? ~(delta << 1) : delta << 1; delta >= 0x20; delta >>= 5) {
                    points.append((char) ((0x20 | (delta & 0x1f)) + 63));
                }
                points.append((char) (delta + 63));
            }
            // JSONObject.quote escapes the points, whose characters can include a backslash.
            return new MockResponse().setBody("{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":"
                    + JSONObject.quote(points.toString()) + "}}]}");
        }
    };

    /** The search screen the main screen opened finds the text; its first result goes back to the main screen. */
    private static void search(MainActivity main, String text) {
        // btn_info is expected to start SearchActivity; that started intent is used to build a
        // real SearchActivity.
        main.findViewById(R.id.btn_info).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.search_box)).setText(text);
        ListView results = search.findViewById(R.id.search_result);
        // Waits for exactly one result, so the text must match a single entry.
        Await.until("found " + text, () -> results.getAdapter().getCount() == 1);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        // receiveResult hands the search screen's result back to the main screen as the answer to
        // the intent that started it.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void searchedMarkerGetsARouteFromTheUser() throws Exception {
        MockWebServer directions = new MockWebServer();
        directions.setDispatcher(DIRECTIONS);
        directions.start();
        // Points the routing library's static directions URL at the local server.
        Routing.sDirectionsUrl = directions.url("/maps/api/directions/json").toString();
        // This fix is the route's origin and becomes the dispatcher's first point.
        hostLocation(45.3972, -64.333);
        // on a tablet the map shows beside the menu
        MainActivity main = startMain();
        // Under the sw720dp-land qualifier the map is a fragment of MainActivity under FRAG_MAP,
        // not a separate MapActivity.
        main.showMap();
        shadowOf(getMainLooper()).idle();
        GuideMapFrag frag = (GuideMapFrag) main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAG_MAP);
        Await.until("map", () -> frag.getMap() != null);
        StandInMap map = StandInMap.of(frag.getMap());

        search(main, "visitor");
        // Selecting the searched marker asks for a route from the user's position; the wait ends
        // when a polyline is drawn.
        Await.until("route", () -> !map.getPolylines().isEmpty());
        assertEquals("Visitor centre", map.getInfoWindowMarker().getTitle());
        // South along the origin's longitude to the centre's latitude, then east to the centre.
        assertEquals(Arrays.asList(new LatLng(45.3972, -64.333), new LatLng(45.3966, -64.333),
                new LatLng(45.3966, -64.3322)), map.getPolylines().get(0).getPoints());

        // without the directions service: no route, a message
        directions.shutdown();
        search(main, "visitor");
        Await.until("message", () -> main.getString(R.string.route_cannot_be_found).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.getPolylines().isEmpty());
    }
}

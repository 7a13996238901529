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
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.MapMarker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;

import stubs.play.StandInMap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen on the Play services stand-in: the catalogue's guides and the CMS markers as
 * pins with their info windows, locate-me and tracking after the location the host sets.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @ClassRule
    public static final CmsRule CMS = new CmsRule();

    private Application mApp;
    private LocationManager mLocations;

    @Before
    public void setUp() {
        mApp = CmsRule.bind();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        mLocations = mApp.getSystemService(LocationManager.class);
    }

    /** The device's GPS reports a fix. */
    private void hostLocation(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(mLocations).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();
    }

    /** The main screen loads catalogue and markers; its map menu opens MapActivity. */
    private MapActivity openMap() throws InterruptedException {
        MainActivity main;
        try { // TEMP h6: Branch huawei NoClassDefFound on the first activity
            main = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.cynovik.intent.action.MAIN").setPackage(mApp.getPackageName())).setup().get();
        } catch (NoClassDefFoundError e) {
            main = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.cynovik.intent.action.MAIN").setPackage(mApp.getPackageName())).setup().get();
        }
        MainActivity m = main;
        Await.until("catalogue and markers", () ->
                m.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAG_MENUS) != null
                        && LfyMaster.getInstance().getMarkerManager().getMapMarkers() != null
                        );
        try { // TEMP h6 debug
            com.cynovik.plist.util.PList pl = com.cynovik.sdk.core.util.LfyResource.getMapMarkerDict();
            System.out.println("H6DEBUG dict " + pl + " count=" + CMS.server().requestCount("/store/map_markers"));
            com.cynovik.plist.util.PListArray arr = (com.cynovik.plist.util.PListArray) pl.getRootElement();
            new MapMarker("en", (com.cynovik.plist.util.PListDict) arr.get(0));
        } catch (Throwable t) { t.printStackTrace(System.out); }
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, new Intent(mApp, MapActivity.class))
                .setup().get();
        Await.until("map", () -> mapFrag(activity).getMap() != null);
        return activity;
    }

    private static GuideMapFrag mapFrag(MapActivity activity) {
        return (GuideMapFrag) activity.getSupportFragmentManager().findFragmentByTag("map_frag");
    }

    private static Marker pin(StandInMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no pin " + title + " in " + map.getMarkers());
    }

    /** A button of the map toolbar, found by its content description. */
    private static ImageView toolbarButton(Activity activity, int description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(description),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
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
        assertEquals(new LatLng(45.3972, -64.333), walk.getPosition());
        pin(map, "Fossil Cliffs Premium Tour");
        Marker centre = pin(map, "Visitor centre");
        assertTrue(StandInMap.iconOf(centre).startsWith("bitmap:"));
        pin(map, "Harbour cafe");

        // markers only show from zoom 12
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(11));
        shadowOf(getMainLooper()).idle();
        assertFalse(centre.isVisible());
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(14));
        shadowOf(getMainLooper()).idle();
        assertTrue(centre.isVisible());

        map.clickMarker(centre);
        View popup = map.getInfoWindowView();
        assertEquals("Visitor centre", text(popup, R.id.comm_title));
        assertEquals("Maps and tide tables", text(popup, R.id.comm_subtitle));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.comm_link).getVisibility());
        map.clickInfoWindow();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MarkerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(501, ((MapMarker) detail.getSerializableExtra("com.cynovik.guide.extra.marker")).getId());

        // a guide pin shows its route and opens the guide
        map.clickMarker(walk);
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        assertEquals("Cliff Top Walk", ((TextView) map.getInfoWindowView()).getText().toString());
        map.clickInfoWindow();
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideDetailActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("1001", guide.getStringExtra("com.cynovik.guide.id"));
    }

    @Test
    public void locateMeAndTrackingFollowTheHostLocation() throws Exception {
        hostLocation(45.3972, -64.333);
        MapActivity activity = openMap();
        GuideMapFrag frag = mapFrag(activity);
        StandInMap map = StandInMap.of(frag.getMap());
        ImageView locate = toolbarButton(activity, R.string.btn_locate_me);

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
        assertEquals(new LatLng(45.5, -64.2), map.getCameraPosition().target);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        Await.until("camera catches up", () -> map.getCameraPosition().target.equals(new LatLng(45.6, -64.1)));

        locate.performClick();
        assertFalse(frag.isTracking());
        assertEquals(R.drawable.button_locate, shadowOf(locate.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void declinedLocationSettingsStopTracking() throws Exception {
        shadowOf(mLocations).setLocationEnabled(false);
        MapActivity activity = openMap();
        GuideMapFrag frag = mapFrag(activity);
        toolbarButton(activity, R.string.btn_locate_me).performClick();
        shadowOf(getMainLooper()).idle();

        // the settings check asks the user to turn location on; the user declines
        ShadowActivity.IntentSenderRequest settings = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(settings);
        assertTrue(frag.isTracking());
        shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(frag.isTracking());
    }
}

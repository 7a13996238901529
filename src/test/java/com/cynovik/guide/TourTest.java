/*
 * Drives tour 1001 end to end: TourHost starts it, sets locations and opens its screens. The tests
 * then read the state from the activity's fields (mActiveLocation, mAudioPlayer, mBtnPlayPause),
 * the most recent StandInMap's markers, started intents, dialogs and toasts. The Config shadows
 * replace the map fragment, the maps initializer, location services and the camera preview, and
 * PreviewFeed also feeds the scanner its frames. Progress is saved in shared preferences under the
 * tour id and locale when the activity is destroyed, and a restarted tour resumes from it.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.testing.CmsRule;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.camera.PreviewFeed;
import stubs.play.ShadowLocationServices;
import stubs.play.ShadowMapsInitializer;
import stubs.play.ShadowSupportMapFragment;
import stubs.play.StandInMap;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static com.cynovik.guide.TourHost.BEACH_STAIRS;
import static com.cynovik.guide.TourHost.LOOKOUT;
import static com.cynovik.guide.TourHost.RED_ROCKS;
import static com.cynovik.guide.TourHost.drawFrames;
import static com.cynovik.guide.TourHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The outdoor tour 1001 ("Cliff Top Walk": start, Lookout, Red Rocks with a hint, Beach Stairs)
 * downloaded from the CMS stand-in, walked with locations the host sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSupportMapFragment.class, ShadowMapsInitializer.class, ShadowLocationServices.class,
        PreviewFeed.class})
public class TourTest {
    // Applied once around all tests of the class.
    @ClassRule
    public static final CmsRule CMS = new CmsRule();
    // A new host for each test, so walked locations and open screens do not carry over.
    @Rule
    public final TourHost mHost = new TourHost();

    // Tests check only how the path ends, so the tour folder it sits in does not matter.
    private static String media(TourGuideActivity tour) {
        return tour.mAudioPlayer.getCurrentMedia();
    }

    // The clue shows a waypoint's title and text on two lines joined by a newline, as the asserts
    // expect.
    private static String clue(TourGuideActivity tour) {
        return ((TextView) tour.findViewById(R.id.tour_clue)).getText().toString();
    }

    @Test
    public void startsTourOnItsMap() {
        TourGuideActivity tour = mHost.startTour("1001", true).get();
        assertEquals("Cliff Top Walk", tour.getTitle().toString());
        // the intro plays
        assertTrue(media(tour).endsWith("audio/start.wav"));
        assertTrue(tour.mAudioPlayer.canPause());
        // The button's drawable level follows the player: 1 while playing, 0 when paused.
        assertEquals(1, tour.mBtnPlayPause.getDrawable().getLevel());
        assertEquals("Walk east\nFollow the cliff path east to the lookout.", clue(tour));

        StandInMap map = StandInMap.last();
        List<Marker> pins = map.getMarkers();
        // start, three waypoints, one hint; the route and the offline map
        assertEquals(5, pins.size());
        assertTrue(StandInMap.iconOf(pins.get(0)).contains("active"));
        assertTrue(StandInMap.iconOf(pins.get(1)).contains("default"));
        assertTrue(StandInMap.iconOf(pins.get(2)).contains("future"));
        assertEquals("Lookout", pins.get(1).getTitle());
        // The route runs through four points: the start and the three waypoints.
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        assertEquals(1, map.getTileOverlays().size());
        // The tour's offline map is the single overlay and returns tiles right away.
        assertFalse(map.requestVisibleTiles().isEmpty());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.satellite_signal).getVisibility());

        // the play/pause button pauses and plays again
        tour.mBtnPlayPause.performClick();
        assertFalse(tour.mAudioPlayer.canPause());
        assertEquals(0, tour.mBtnPlayPause.getDrawable().getLevel());
        tour.mBtnPlayPause.performClick();
        assertTrue(tour.mAudioPlayer.canPause());
    }

    @Test
    public void walkingToTheNextWaypointActivatesIt() {
        TourGuideActivity tour = mHost.startTour("1001", true).get();
        // the tour keeps its order: the third waypoint is not reached before the first
        mHost.walkTo(BEACH_STAIRS);
        assertEquals(0, tour.mActiveLocation);

        // Index 1 is the Lookout, since index 0 is the start; reaching it starts that waypoint's
        // audio.
        mHost.walkTo(LOOKOUT);
        assertEquals(1, tour.mActiveLocation);
        assertTrue(media(tour).endsWith("audio/wp1.wav"));
        assertTrue(tour.mAudioPlayer.canPause());
        assertEquals("Keep to the path\nGo on past the bench to the red rocks.", clue(tour));
        List<Marker> pins = StandInMap.last().getMarkers();
        // The start pin turns to used once the tour has moved past it.
        assertTrue(StandInMap.iconOf(pins.get(0)).contains("used"));
        assertTrue(StandInMap.iconOf(pins.get(1)).contains("active"));
        // its content pops up
        assertEquals("Lookout", mHost.openedPoints(tour).getTitle().toString());
    }

    @Test
    public void browsesPointsWithThePlayerBar() {
        // GPS is on here, so walking to the Lookout is what opens the points screen.
        TourGuideActivity tour = mHost.startTour("1001", true).get();
        mHost.walkTo(LOOKOUT);
        TourPointsActivity points = mHost.openedPoints(tour);
        ViewPager pager = points.findViewById(R.id.tourpoints_pager);
        View bar = points.findViewById(R.id.tourpoints_player);
        ImageView playPause = bar.findViewById(R.id.btn_play_pause);

        // The bar's button controls the same player as the tour screen, so the tour's own button
        // level changes too.
        playPause.performClick();
        assertFalse(tour.mAudioPlayer.canPause());
        assertEquals(0, tour.mBtnPlayPause.getDrawable().getLevel());
        SeekBar seek = bar.findViewById(R.id.audio_progress);
        // Sent as a user change. The check below expects half the duration, so 500 is the middle
        // of the bar's range; idle(10) lets the seek happen before the position is read.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        idle(10);
        assertEquals(tour.mAudioPlayer.getDuration() / 2, tour.mAudioPlayer.getCurrentPosition());
        playPause.performClick();
        assertTrue(tour.mAudioPlayer.canPause());
        assertEquals(1, tour.mBtnPlayPause.getDrawable().getLevel());

        // Next moves the pager to item 1 and makes Red Rocks (index 2) active with its audio.
        // drawFrames lets the pager finish scrolling before its item is read.
        bar.findViewById(R.id.btn_next).performClick();
        drawFrames(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, tour.mActiveLocation);
        assertEquals("Red Rocks", points.getTitle().toString());
        assertTrue(media(tour).endsWith("audio/wp2.wav"));
        // A second Next shows Beach Stairs at page 2.
        bar.findViewById(R.id.btn_next).performClick();
        drawFrames(pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Beach Stairs", points.getTitle().toString());

        // Previous turns back a page but leaves mActiveLocation at 2, so browsing back does not
        // undo progress.
        bar.findViewById(R.id.btn_previous).performClick();
        drawFrames(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, tour.mActiveLocation);
    }

    @Test
    public void navigatesToAPoint() {
        TourGuideActivity tour = mHost.startTour("1001", true).get();
        mHost.walkTo(LOOKOUT);
        TourPointsActivity points = mHost.openedPoints(tour);

        // The directions action opens a Google Maps navigation URI with the Lookout's coordinates.
        assertTrue(shadowOf(points).clickMenuItem(R.id.action_directions));
        Intent maps = shadowOf(points).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertEquals("google.navigation:q=45.3968,-64.3315", maps.getDataString());
        // The toast naming the app is expected only after this 1.5-second wait.
        idle(1500);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(points.getString(R.string.app_name)));
    }

    @Test
    public void resumesAtItsStopPoint() {
        ActivityController<TourGuideActivity> first = mHost.startTour("1001", true);
        mHost.walkTo(LOOKOUT);
        // Destroying the activity saves the active index under tour id and locale; the -1 default
        // makes the check fail if nothing was saved.
        first.pause().stop().destroy();
        assertEquals(1, mHost.mApp.getSharedPreferences("LocaleTourStopPoint", Context.MODE_PRIVATE)
                .getInt("1001_en_StopPoint", -1));

        // a resumed tour comes without the GPS choice
        TourGuideActivity tour = mHost.startTour("1001", null).get();
        // The tour restarts at the saved Lookout, with its audio loaded but not playing.
        assertEquals(1, tour.mActiveLocation);
        assertTrue(media(tour).endsWith("audio/wp1.wav"));
        assertFalse(tour.mAudioPlayer.canPause());
        List<Marker> pins = StandInMap.last().getMarkers();
        assertTrue(StandInMap.iconOf(pins.get(0)).contains("used"));
        // Pin 2, Red Rocks, is now default as the next stop, not future.
        assertTrue(StandInMap.iconOf(pins.get(2)).contains("default"));
        // Progress goes on from the saved point with the next waypoint.
        mHost.walkTo(RED_ROCKS);
        assertEquals(2, tour.mActiveLocation);
    }

    @Test
    public void scannedQrCodeOpensItsUrl() throws Exception {
        TourGuideActivity tour = mHost.startTour("1001", true).get();
        assertTrue(shadowOf(tour).clickMenuItem(R.id.action_qrcode));
        // The scan intent the tour started for a result is reused to build the scanner activity.
        Intent scan = shadowOf(tour).getNextStartedActivityForResult().intent;
        QRCodeActivity scanner = mHost.open(QRCodeActivity.class, scan).get();

        // A frame with this code makes the scanner finish and open WebViewActivity with the URL as
        // an extra.
        PreviewFeed.showQrCode("https://fundycliffsgeopark.example/cliffs");
        assertTrue(scanner.isFinishing());
        Intent page = shadowOf(scanner).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://fundycliffsgeopark.example/cliffs", page.getStringExtra("WebViewActivity_url"));
    }

    @Test
    public void scannerWithoutCameraPermissionCancels() {
        shadowOf(mHost.mApp).denyPermissions(CAMERA);
        QRCodeActivity scanner = mHost.open(QRCodeActivity.class, null).get();
        // With the camera denied, request code 9 answered with a denial makes the scanner finish
        // with RESULT_CANCELED; PreviewFeed.camera() stays null because no camera was opened.
        scanner.onRequestPermissionsResult(9, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertNull(PreviewFeed.camera());
    }

    @Test
    public void refusedLocationLeavesTheTourWithoutGps() {
        shadowOf(mHost.mApp).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        TourGuideActivity tour = mHost.startTour("1001", true).get();
        // Request code 14 answered with both location permissions denied.
        tour.onRequestPermissionsResult(14, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // the app settings are offered, where location can be allowed again
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Without location, the satellite indicator is hidden and walking no longer moves the
        // tour.
        assertEquals(View.GONE, tour.findViewById(R.id.satellite_signal).getVisibility());
        mHost.walkTo(LOOKOUT);
        assertEquals(0, tour.mActiveLocation);
    }

    @Test
    public void missingTourCloses() {
        // Tour 999 is not one the tests set up; its activity finishes itself during setup.
        TourGuideActivity tour = mHost.startTour("999", true).get();
        assertTrue(tour.isFinishing());
    }
}

package com.cynovik.guide;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.LfyResource;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of a tour test: tour 1001 downloaded from the CMS stand-in with the app's SDK,
 * the device's media player told the length of each clip, location and camera allowed; the
 * walker's positions; the screens opened, closed again after the test.
 */
class TourHost extends ExternalResource {
    static final double[] LOOKOUT = {45.3968, -64.3315};
    static final double[] RED_ROCKS = {45.3960, -64.3298};
    static final double[] BEACH_STAIRS = {45.3955, -64.3280};

    Application mApp;
    File mTourDir;
    private long mFixTime = System.currentTimeMillis();
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        mApp = CmsRule.bind();
        shadowOf(mApp).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA);
        LfyMaster master = LfyMaster.getInstance();
        master.getCatalogManager().checkUpdate();
        Await.until("catalogue", () -> master.getCatalogManager().findGuideById("1001") != null);
        LfyCatalogItem tour = master.getCatalogManager().findGuideById("1001");
        master.getDownloadManager().downloadItem(tour, tour.getLocale("en"), null, null).subscribe();
        Await.until("tour download", () -> master.getDownloadManager().isDownloadedItem(tour, tour.getLocale("en")));
        mTourDir = LfyResource.getGuideFiles("1001", "en", "");
        for (File clip : new File(mTourDir, "audio").listFiles()) {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(clip);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(
                    (int) (1000L * format.getFrameLength() / (long) format.getFormat().getFrameRate()), 20));
        }
    }

    @Override
    protected void after() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            if (!mScreens.get(i).get().isDestroyed()) {
                mScreens.get(i).pause().stop().destroy();
            }
        }
        idle(100);
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mScreens.add(controller);
        idle(100);
        return controller;
    }

    /** Starts a tour as the guide screen does; gps null: a resumed tour, which carries no choice. */
    ActivityController<TourGuideActivity> startTour(String id, Boolean gps) {
        Intent intent = new Intent(mApp, TourGuideActivity.class)
                .putExtra("com.cynovik.guide.id", id)
                .putExtra("com.cynovik.guide.locale", "en");
        if (gps != null) {
            intent.putExtra("LocaleTourGPS", gps);
        }
        return open(TourGuideActivity.class, intent);
    }

    /** The points screen the tour opened. */
    TourPointsActivity openedPoints(TourGuideActivity tour) {
        Intent points = shadowOf(tour).getNextStartedActivity();
        assertEquals(TourPointsActivity.class.getName(), points.getComponent().getClassName());
        return open(TourPointsActivity.class, points).get();
    }

    /** The GPS reports a fix at the position, a few seconds after the last one. */
    void walkTo(double[] position) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(position[0]);
        fix.setLongitude(position[1]);
        fix.setAccuracy(5);
        fix.setTime(mFixTime += 3000);
        fix.setElapsedRealtimeNanos(mFixTime * 1000000L);
        shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle(100);
    }

    /** The display draws frames for a second, so a pager's smooth scroll runs to its end. */
    static void drawFrames(View view) {
        for (int i = 0; i < 60; i++) {
            idle(16);
            view.computeScroll();
        }
        idle(100);
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

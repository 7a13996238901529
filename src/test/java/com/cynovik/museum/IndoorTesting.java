package com.cynovik.museum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cynovik.guide.R;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.museum.view.FloorMapView;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.cynovik.sdk.core.util.LfyResource;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps: redeem and download an indoor guide from the CMS stand-in, open it, tap its floor map. */
final class IndoorTesting {
    private IndoorTesting() {
    }

    /** Redeems the code, downloads the guide in English and registers its audio with the media shadow. */
    static LfyCatalogItem download(String code) {
        CmsRule.bind();
        LfyMaster master = LfyMaster.getInstance();
        LfyMaster.LfyCatalogManager catalogue = master.getCatalogManager();
        if (!catalogue.isInitialized()) {
            // the update reloads the catalogue when it ends, which would drop an item redeemed before
            AtomicBoolean updated = new AtomicBoolean();
            Disposable updates = catalogue.observeUpdates().subscribe(c -> updated.set(true));
            catalogue.checkUpdate();
            Await.until("catalogue", () -> updated.get() && catalogue.isInitialized());
            updates.dispose();
        }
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

    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(100);
        return controller;
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The view FloorPlanFrag shows for the current floor (FloorMapView or FloorListView). */
    static View floorView(Activity guide) {
        ViewGroup container = guide.findViewById(R.id.floor_plan_container);
        return ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    /** A finger tap at this point of the floor image, given as fractions of its width and height. */
    static void tap(FloorMapView map, float x, float y) {
        Rect image = map.getDrawableBounds();
        float px = image.left + x * image.width();
        float py = image.top + y * image.height();
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        idle(500);
    }

    /** The next screen the activity started, past the permission prompts the floor plan asks for. */
    static Intent nextStarted(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    static String media() {
        return IndoorGuideActivity.getPlayer(null).getCurrentMedia();
    }
}

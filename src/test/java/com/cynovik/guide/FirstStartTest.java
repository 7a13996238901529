/*
 * Drives the app's first launch under Robolectric with the CMS class rule. It resolves the
 * launcher activity, steps the main looper through the splash delays and follows the started
 * intent to the main activity. The main activity is then built while Rx tasks running off the main
 * looper wait on a latch, so the download fragment and its progress bar can be checked before any
 * data arrives. Once the latch opens, the test polls until the menu fragment replaces the download
 * screen and then checks the menu's entries.
 */
package com.cynovik.guide;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.cynovik.guide.fragment.DownloadFrag;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first start: the splash sequence, then the main screen downloads the catalogue from the CMS
 * with its progress shown, and swaps in the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @ClassRule
    public static final CmsRule CMS = new CmsRule();

    @Test
    public void firstStartDownloadsCatalogueAndOpensMenu() throws Exception {
        Application app = CmsRule.bind();
        // Keeping the intent to the app's own package means only its own launcher entry can
        // resolve.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo start = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(SplashActivity.class.getName(), start.activityInfo.name);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // two splashes of 2 s each, then the main screen (once the intro video is copied)
        for (int i = 0; i < 2; i++) {
            // Nothing may start before each delay has passed, which shows the splash does not skip
            // ahead.
            assertNull(shadowOf(splash).peekNextStartedActivity());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // The start can still lag behind the timers, so the test polls for it instead of idling
        // for a fixed time.
        Await.until("main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.cynovik.intent.action.MAIN", main.getAction());
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(main, 0).activityInfo.name);

        // the network answers only once the screen is up, as on a slow connection
        CountDownLatch network = new CountDownLatch(1);
        // Every scheduled task is wrapped, but only tasks on a worker thread block, so main-thread
        // work still runs and the screen can be built.
        RxJavaPlugins.setScheduleHandler(task -> () -> {
            if (Looper.myLooper() != getMainLooper()) {
                try {
                    network.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is set again, and the task still runs.
                    Thread.currentThread().interrupt();
                }
            }
            task.run();
        });
        // Only create is called here, so the fragment can be checked before start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).create();
        MainActivity activity = controller.get();
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.executePendingTransactions();
        // no catalogue yet: the download screen
        assertTrue(fm.findFragmentByTag("download") instanceof DownloadFrag);
        controller.start();
        ProgressBar progress = activity.findViewById(R.id.progress);
        assertEquals(100, progress.getMax());
        controller.resume().visible();
        // The held tasks are released only once the activity is resumed and visible.
        network.countDown();

        Await.until("catalogue", () -> fm.findFragmentByTag(MainActivity.FRAG_MENUS) != null);
        // the last progress the download screen showed was the whole catalogue
        assertEquals(100, progress.getProgress());
        assertTrue(fm.findFragmentByTag(MainActivity.FRAG_MENUS) instanceof MainActivity.MenuFrag);
        ListView menu = activity.findViewById(R.id.menu_list);
        assertNotNull(menu);
        assertEquals(10, menu.getAdapter().getCount());
        // Calling getView on the adapter directly builds the first row without a layout pass.
        TextView first = menu.getAdapter().getView(0, null, menu).findViewById(R.id.title);
        assertEquals("Guides", first.getText().toString());
    }
}

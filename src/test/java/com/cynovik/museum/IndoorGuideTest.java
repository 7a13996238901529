/*
 * Robolectric tests drive the indoor guide for the tour redeemed as INDOOR2001 through map taps,
 * content paging with audio, manual floor switching, the dial pad, a restart that resumes, an
 * unreadable guide file and the technician config screen. Before each test, setUp downloads the
 * tour and starts a fresh guide activity. tearDown destroys whatever controller mController holds,
 * so tests that restart the guide store the new controller there. Audio checks read the media of
 * the player returned by IndoorGuideActivity.getPlayer(null), so the test sees what the guide is
 * playing.
 */
package com.cynovik.museum;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.list.PlainListDialogAdapter;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.cynovik.guide.R;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.museum.navigation.NttSettings;
import com.cynovik.museum.view.FloorListView;
import com.cynovik.museum.view.FloorMapView;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.location.beacon.BeaconFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.cynovik.museum.IndoorTesting.floorView;
import static com.cynovik.museum.IndoorTesting.idle;
import static com.cynovik.museum.IndoorTesting.media;
import static com.cynovik.museum.IndoorTesting.nextStarted;
import static com.cynovik.museum.IndoorTesting.start;
import static com.cynovik.museum.IndoorTesting.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The indoor tour 2001 (code INDOOR2001) of the CMS stand-in, and the technician settings. */
@RunWith(RobolectricTestRunner.class)
public class IndoorGuideTest {
    @ClassRule
    public static final CmsRule CMS = new CmsRule();

    /**
     * Controller of the guide currently open; reassigned on restart so tearDown destroys the
     * latest instance.
     */
    private ActivityController<IndoorGuideActivity> mController;
    private IndoorGuideActivity mGuide;

    @Before
    public void setUp() {
        // Runs before every test; the catalogue is only refreshed when it is not yet initialized,
        // then the code is redeemed and the tour downloaded again.
        LfyCatalogItem item = IndoorTesting.download("INDOOR2001");
        // A plain host Activity builds the start intent; start() sets the activity up and runs 100
        // ms of the main looper.
        mController = start(IndoorGuideActivity.class,
                IndoorGuideActivity.startTour(IndoorTesting.host(), item, item.getLocale("en")));
        mGuide = mController.get();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    @Test
    public void opensTourOnGroundFloorAndPicksRegionOnMap() {
        assertEquals("Visitor Centre", mGuide.getTitle().toString());
        assertEquals("Ground floor", mGuide.getSupportActionBar().getSubtitle());
        FloorMapView map = (FloorMapView) floorView(mGuide);

        // a tap beside every region opens nothing; one on the fossil room (9..17 x 1..6 m of 20 x 15 m, 1 m margins)
        tap(map, 19f / 22, 14f / 17);
        // nextStarted skips intents without a component, so null means the tap on image point (19,
        // 14), floor point (18, 13) after the 1 m margin, opened no content screen.
        assertNull(nextStarted(mGuide));
        // Image point (14, 4.5) of the 22 x 17 m image is floor point (13, 3.5), inside the fossil
        // room's 9..17 x 1..6 m.
        tap(map, 14f / 22, 4.5f / 17);
        Intent content = nextStarted(mGuide);
        assertEquals(IndoorContentActivity.class.getName(), content.getComponent().getClassName());
        assertEquals(1, content.getIntExtra("content_index", -1));
        assertTrue(media().endsWith("audio/fossils.wav"));
        // The opened region index is written to the default shared preferences.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mGuide).getInt("saved_region", -1));
    }

    @Test
    public void readsContentPlaysAudioAndPages() {
        // Image point (4, 3.5) is floor point (3, 2.5), the entrance hall, content index 0.
        tap((FloorMapView) floorView(mGuide), 4f / 22, 3.5f / 17);
        // Robolectric records started intents without launching them, so the content screen is
        // started by hand from the recorded intent.
        IndoorContentActivity content = start(IndoorContentActivity.class, nextStarted(mGuide)).get();
        assertEquals("Entrance hall", content.getTitle().toString());
        assertEquals(content.getString(R.string.discovery), content.getSupportActionBar().getTitle());
        ViewPager pager = content.findViewById(R.id.content_pager);
        // The pager's first child is taken to be the page of item 0.
        WebView page = (WebView) pager.getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("pages/hall.html"));
        assertTrue(media().endsWith("audio/hall.wav"));
        assertTrue(IndoorGuideActivity.getPlayer(null).canPause());

        // Next moves the pager from item 0 to 1; title and audio follow the page.
        content.findViewById(R.id.btn_next).performClick();
        settle(pager);
        assertEquals("Fossil room", content.getTitle().toString());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(media().endsWith("audio/fossils.wav"));

        content.findViewById(R.id.btn_previous).performClick();
        settle(pager);
        assertEquals("Entrance hall", content.getTitle().toString());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(media().endsWith("audio/hall.wav"));
    }

    /** Lets the pager's page animation run out, as the frames drawn meanwhile on a device would. */
    private static void settle(ViewPager pager) {
        // Robolectric draws no frames, so the pager's scroll, which drawing would advance, is
        // advanced here by hand after the animation time has passed.
        idle(1000);
        pager.computeScroll();
        pager.computeScroll();
        // Runs what the finished scroll posted to the main looper.
        idle(100);
    }

    @Test
    public void switchesFloorPicksRegionInListAndGoesBackToDetectedFloor() {
        // The switch-floor menu item opens a MaterialDialog list; item 1 picks the first floor.
        shadowOf(mGuide).clickMenuItem(R.id.action_switch_floor);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((PlainListDialogAdapter) DialogListExtKt.getListAdapter(dialog)).itemClicked(1);
        idle(100);
        assertEquals("First floor", mGuide.getSupportActionBar().getSubtitle());
        // On the first floor the floor view is a list rather than a map.
        ListView list = (FloorListView) floorView(mGuide);
        assertEquals(2, list.getAdapter().getCount());

        // Position 1 of the list opens content index 1, whose title is Lookout.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Intent content = nextStarted(mGuide);
        assertEquals(1, content.getIntExtra("content_index", -1));
        assertEquals("Lookout", mGuide.getContent(1).getTitle());
        assertTrue(media().endsWith("audio/lookout.wav"));

        // no beacon says otherwise, so the floor picked by hand gives way to the detected one after 40 s
        idle(41000);
        // 41 s passes the 40 s hold by one second.
        assertEquals("Ground floor", mGuide.getSupportActionBar().getSubtitle());
        assertTrue(floorView(mGuide) instanceof FloorMapView);
    }

    @Test
    public void dialPadOpensRegionByNumber() {
        shadowOf(mGuide).clickMenuItem(R.id.action_dialpad);
        idle(100);
        TextView result = mGuide.findViewById(R.id.tvResult);
        mGuide.findViewById(R.id.btn_number9).performClick();
        assertEquals("", result.getText().toString());
        // Three keys after the rejected 9 make the number 202.
        for (int key : new int[]{R.id.btn_number2, R.id.btn_number0, R.id.btn_number2}) {
            mGuide.findViewById(key).performClick();
        }
        assertEquals("202", result.getText().toString());
        assertTrue(mGuide.findViewById(R.id.btn_checkmark).isEnabled());

        mGuide.findViewById(R.id.btn_checkmark).performClick();
        // After 600 ms the dial pad is gone (tvResult no longer found) and region 202 is open:
        // first floor, content index 1.
        idle(600);
        assertNull(mGuide.findViewById(R.id.tvResult));
        assertEquals("First floor", mGuide.getSupportActionBar().getSubtitle());
        Intent content = nextStarted(mGuide);
        assertEquals(1, content.getIntExtra("content_index", -1));
        assertEquals("Lookout", mGuide.getContent(1).getTitle());

        // opened again, the guide goes on where it was left
        mController.pause().stop().destroy();
        // The old guide reference still supplies its intent; the new controller replaces it for
        // tearDown.
        mController = start(IndoorGuideActivity.class, mGuide.getIntent());
        assertEquals("First floor", mController.get().getSupportActionBar().getSubtitle());
        assertTrue(media().endsWith("audio/lookout.wav"));
    }

    @Test
    public void unreadableDownloadClosesWithMessage() {
        // Deleting the downloaded guide file of tour 2001 in English makes the next start unable
        // to read the guide.
        assertTrue(LfyResource.getGuideFiles("2001", "en", IndoorGuide.FILE_NAME).delete());
        // A second guide is started alongside the one from setUp, which tearDown still destroys.
        IndoorGuideActivity broken = start(IndoorGuideActivity.class, mGuide.getIntent()).get();
        assertTrue(broken.isFinishing());
        assertEquals(broken.getString(R.string.message_indoor_guide_unreadable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configScreenKeepsItsValues() {
        ActivityController<ConfigActivity> config = start(ConfigActivity.class, new Intent(mGuide, ConfigActivity.class));
        ConfigActivity screen = config.get();
        // The filter's value before any clicks; the screen shows it plus the clicks.
        int bad = BeaconFilter.sMaxBadData;
        screen.findViewById(R.id.plus_max_bad_data).performClick();
        screen.findViewById(R.id.plus_max_bad_data).performClick();
        screen.findViewById(R.id.minus_recent_good_data).performClick();
        screen.findViewById(R.id.minus_recent_good_data).performClick();
        ((EditText) screen.findViewById(R.id.ntt_port)).setText("5123");
        assertEquals(String.valueOf(bad + 2), ((TextView) screen.findViewById(R.id.max_bad_data)).getText().toString());
        // one recent good reading by default: the second minus stops at 0
        assertEquals("0", ((TextView) screen.findViewById(R.id.recent_good_data)).getText().toString());
        // Destroying the screen here precedes the reload check, so the three values must be stored
        // by then.
        config.pause().stop().destroy();

        // a new start of the indoor guide loads the saved values
        BeaconFilter.sMaxBadData = 0;
        // Statics are set to other values so the checks after the restart prove the values came
        // from storage, not from memory.
        BeaconFilter.sRecentGoodData = 1;
        NttSettings.setNttPort(NttSettings.DEFAULT_NTT_PORT);
        mController.pause().stop().destroy();
        mController = start(IndoorGuideActivity.class, mGuide.getIntent());
        assertEquals(bad + 2, BeaconFilter.sMaxBadData);
        assertEquals(0, BeaconFilter.sRecentGoodData);
        assertEquals(5123, NttSettings.getNttPort());
        // A second config screen shows the stored port and stays open.
        ConfigActivity again = start(ConfigActivity.class, new Intent(mGuide, ConfigActivity.class)).get();
        assertEquals("5123", ((EditText) again.findViewById(R.id.ntt_port)).getText().toString());
        assertFalse(again.isFinishing());
    }
}

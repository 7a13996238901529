package com.cynovik.sdk.core;

import android.app.Activity;

import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MenuItemType;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.cynovik.sdk.core.model.redeem.RedeemResultVoucher;
import com.cynovik.sdk.core.model.tour.Tour;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;
import com.cynovik.sdk.core.util.LfyResource;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The SDK's jobs through LfyMaster as GuideApp sets it up, against the CMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    /**
     * One server for all tests in the class; state on it, such as request counts, carries over
     * between tests.
     */
    @ClassRule
    public static final CmsRule CMS = new CmsRule();

    private LfyMaster mMaster;

    @Before
    public void setUp() {
        // Binding comes first so the download service is connected before any manager needs it.
        CmsRule.bind();
        mMaster = LfyMaster.getInstance();
        AtomicInteger updates = new AtomicInteger();
        mMaster.getCatalogManager().observeUpdates().subscribe(c -> updates.incrementAndGet());
        // Taken after subscribing, so any update delivered during subscription is already in the
        // count and the wait needs a fresh one caused by checkUpdate.
        int before = updates.get();
        mMaster.getCatalogManager().checkUpdate();
        Await.until("catalogue", () -> updates.get() > before);
        assertNotNull(mMaster.getCatalogManager().findGuideById("1001"));
    }

    @Test
    public void catalogueUpdateLoadsItemsAndChecksRevisionAgain() {
        LfyMaster.LfyCatalogManager catalog = mMaster.getCatalogManager();
        assertNotNull(catalog.findGuideById("1002"));
        // the sponsor of a guide with an image shows it from the server's stream
        assertEquals(mMaster.getServerPath() + "/store/resource/stream/" + mMaster.getAppId() + "/sponsor/41/",
                catalog.findGuideById("1001").getSponsor().getImageUrl());
        assertEquals(2, catalog.getAppLanguages().size());
        assertFalse(catalog.getCategories().isEmpty());
        // An EnumSet keeps each menu type once; containsAll lets the catalogue have extra types
        // beyond the six required.
        Set<MenuItemType> types = EnumSet.noneOf(MenuItemType.class);
        catalog.getMenus().forEach(menu -> types.add(menu.getMenuType()));
        assertTrue(types.containsAll(EnumSet.of(MenuItemType.GUIDES, MenuItemType.BLOG, MenuItemType.MAP,
                MenuItemType.URL, MenuItemType.REDEEM, MenuItemType.SERVICES)));

        // Counts so far on the shared server; the assertions below compare against these rather
        // than zero.
        int zips = CMS.server().requestCount("/store/get_catalog_for_app/");
        int revisions = CMS.server().requestCount("/downloader/get_catalog_revision/");
        AtomicInteger updates = new AtomicInteger();
        catalog.observeUpdates().subscribe(c -> updates.incrementAndGet());
        int before = updates.get();
        catalog.checkUpdate();
        Await.until("update reported", () -> updates.get() > before);
        // A repeat update asks for the revision again, but the archive request count stays the
        // same, so the catalogue itself is not downloaded again.
        assertTrue(CMS.server().requestCount("/downloader/get_catalog_revision/") > revisions);
        assertEquals(zips, CMS.server().requestCount("/store/get_catalog_for_app/"));
    }

    @Test
    public void guideDownloadsUnzipsParsesAndIsRemoved() {
        LfyCatalogItem item = mMaster.getCatalogManager().findGuideById("1001");
        LfyCatalogItem.LocaleResource en = item.getLocale("en");
        List<LfyMaster.DownloadEvent> events = record(mMaster.getDownloadManager().downloadItem(item, en, null, null));
        // last returns null until the first event, so the condition stays false until the final
        // event is a finish.
        Await.until("download finished", () -> last(events) instanceof LfyMaster.DownloadEventFinish);

        // Progress and unzipping may occur anywhere in the stream; only the final event's type is
        // fixed.
        assertTrue(events.stream().anyMatch(e -> e instanceof LfyMaster.DownloadEventProgress));
        assertTrue(events.stream().anyMatch(e -> e instanceof LfyMaster.DownloadEventUnzipping));
        assertTrue(mMaster.getDownloadManager().isDownloadedItem(item, en));
        Tour tour = LfyResource.getTour("1001", "en");
        assertNotNull(tour);
        assertEquals("start point and three waypoints", 4, tour.getWayPoints().length);
        assertEquals("en", tour.getLocaleCode());

        mMaster.getDownloadManager().removeCacheForGuide(item);
        assertFalse(mMaster.getDownloadManager().isDownloadedItem(item, en));
        // The guide's folder is named id_locale, here 1001_en, under the files root.
        assertFalse(new File(LfyResource.getFilesRootPath(), "1001_en").exists());
    }

    @Test
    public void paidGuideIsRefusedAndStaysUnbought() {
        LfyCatalogItem paid = mMaster.getCatalogManager().findGuideById("1002");
        assertFalse(mMaster.getPaymentManager().isGuideBought(paid));

        List<LfyMaster.DownloadEvent> events = record(mMaster.getDownloadManager().downloadItem(paid, paid.getLocale("en"), null, null));
        Await.until("download error", () -> last(events) instanceof LfyMaster.DownloadEventError);
        assertEquals(403, ((LfyMaster.DownloadEventError) last(events)).errorCode);

        AtomicReference<String> outcome = new AtomicReference<>();
        // A bare Activity is enough to host the payment call; the wait ends at the first answer
        // the delegate records.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mMaster.getPaymentManager().pay(activity, paid, new IPaymentResultDelegate() {
            @Override
            public void onPaymentCanceled(String productId) {
                outcome.set("canceled");
            }

            @Override
            public void onPaymentFailed(String productId, String msg) {
                outcome.set("failed");
            }

            @Override
            public void onPaymentSucceeded(String productId, String order) {
                outcome.set("paid");
            }
        });
        Await.until("payment answer", () -> outcome.get() != null);
        assertEquals("failed", outcome.get());
        assertFalse(mMaster.getPaymentManager().isGuideBought(paid));
    }

    @Test
    public void introAudioDownloads() {
        LfyCatalogItem item = mMaster.getCatalogManager().findGuideById("1001");
        LfyCatalogItem.LocaleResource en = item.getLocale("en");
        List<LfyMaster.DownloadEvent> events = record(mMaster.getDownloadManager().downloadAudio(item, en));
        Await.until("audio downloaded", () -> last(events) instanceof LfyMaster.DownloadEventFinish);
        assertTrue(mMaster.getDownloadManager().isDownloadedAudio(item, en));
        assertTrue(LfyResource.getGuideAudio(item, en).length() > 0);
    }

    @Test
    public void markersAndAnnouncementsUpdate() {
        // Both updates start before either wait, so they run side by side.
        mMaster.getMarkerManager().checkUpdate();
        mMaster.getAnnouncementManager().checkUpdate();
        // The marker list is null until loaded, hence the null check before its size.
        Await.until("markers", () -> mMaster.getMarkerManager().getMapMarkers() != null
                && mMaster.getMarkerManager().getMapMarkers().size() == 4);
        // Announcements are checked for indexes 0 and 5; index 5 must also have its file written.
        Await.until("blog", () -> mMaster.getAnnouncementManager().isInitialized(0)
                && mMaster.getAnnouncementManager().isInitialized(5));
        assertTrue(mMaster.getAnnouncementManager().getAnnouncementFile(5).isFile());
    }

    @Test
    public void redeemCodes() {
        RedeemResult test = redeem("TEST1002");
        assertEquals("1002", ((RedeemResultSingleItem) test).item.getId());
        // Redeeming the test code counts as buying guide 1002.
        assertTrue(mMaster.getPaymentManager().isGuideBought(((RedeemResultSingleItem) test).item));

        RedeemResult voucher = redeem("VOUCHER1002");
        assertEquals("1002", ((RedeemResultVoucher) voucher).tours.get(0).getId());

        List<List<LfyCatalogItem>> userTours = new ArrayList<>();
        // User tours are fetched for the SDK's user id and must include the guide the codes
        // unlocked.
        mMaster.getCatalogManager().getUserTours(mMaster.getUserId()).subscribe(userTours::add, e -> { });
        Await.until("user tours", () -> !userTours.isEmpty());
        assertTrue(userTours.get(0).stream().anyMatch(t -> t.getId().equals("1002")));

        AtomicReference<Throwable> error = new AtomicReference<>();
        // An unknown code fails through the error callback; the result callback is left empty.
        mMaster.getCatalogManager().redeemCode("NO-SUCH-CODE").subscribe(r -> { }, error::set);
        Await.until("unknown code refused", () -> error.get() != null);
    }

    private RedeemResult redeem(String code) {
        AtomicReference<RedeemResult> result = new AtomicReference<>();
        // Errors are ignored here, so a refused code shows up as an Await timeout naming the code.
        mMaster.getCatalogManager().redeemCode(code).subscribe(result::set, e -> { });
        Await.until("code " + code + " redeemed", () -> result.get() != null);
        return result.get();
    }

    private static List<LfyMaster.DownloadEvent> record(Observable<? extends LfyMaster.DownloadEvent> events) {
        List<LfyMaster.DownloadEvent> list = new ArrayList<>();
        // Subscribes at once and appends every event; errors are dropped, so callers wait on the
        // last event's type instead.
        events.subscribe(list::add, e -> { });
        return list;
    }

    private static LfyMaster.DownloadEvent last(List<LfyMaster.DownloadEvent> events) {
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }
}

/*
 * Runs the guide detail screen under Robolectric against the server that the CmsRule class rule
 * provides, after setUp has loaded the catalogue. Each test opens a guide id through open(), which
 * first clears that guide's cached content. It then acts either through the page's script bridge
 * or through the native buttons (installAndStart): invoke, call, state and awaitState drive the
 * bridge and read the JSON the page sees. Dialog answers go through click(), and each step idles
 * the main looper so posted UI work runs before the next assertion. Request counts and parameters
 * on the server show whether a download really happened.
 */
package com.cynovik.guide;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.util.LfyResource;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guide detail: install with progress, cancel, upgrade and delete through the guide's page;
 * a paid guide the store does not sell here; audio preview and the starts of a tour, an indoor
 * guide and a game.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideDetailTest {
    static {
        // the CMS serves a copy of the sample content, so a test can publish a newer revision
        // (once per JVM: Robolectric initialises this class again in its sandbox)
        if (System.getProperty("shell.content") == null) {
            // Runs only once per JVM because the property it sets is checked first; both
            // properties then point at the same temporary copy, so the tests edit that copy and
            // not the directory named by content.dir or its default.
            try {
                File copy = Files.createTempDirectory("content").toFile();
                FileUtils.copyDirectory(new File(System.getProperty("content.dir", "stubs/content")), copy);
                System.setProperty("shell.content", copy.getPath());
                System.setProperty("content.dir", copy.getPath());
            } catch (IOException e) {
                // Failing here stops the class from initialising, so no test runs against a
                // missing or partial copy.
                throw new IllegalStateException(e);
            }
        }
    }

    @ClassRule
    public static final CmsRule CMS = new CmsRule();

    private Application mApp;

    @Before
    public void setUp() {
        // bind() supplies the application used below to build intents and reach shared
        // preferences.
        mApp = CmsRule.bind();
        // the phone's storage is almost full: 40 KB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        // a new install: the catalogue comes first
        LfyMaster.LfyCatalogManager catalog = LfyMaster.getInstance().getCatalogManager();
        AtomicBoolean updated = new AtomicBoolean();
        // Subscribes before checkUpdate() so the update signal cannot fire before anyone listens;
        // the subscription is disposed after the wait so later catalogue checks do not reach it.
        Disposable updates = catalog.observeUpdates().subscribe(c -> updated.set(true));
        catalog.checkUpdate();
        Await.until("catalogue", updated::get);
        updates.dispose();
    }

    private GuideDetailActivity open(String guideId) {
        LfyCatalogItem guide = LfyMaster.getInstance().getCatalogManager().findGuideById(guideId);
        // Clears any content a previous test downloaded for the guide, so every test starts
        // uninstalled; the lookup needs the catalogue that setUp loaded.
        LfyMaster.getInstance().getDownloadManager().removeCacheForGuide(guide);
        // setup() takes the activity through create, start and resume, so the detail fragment and
        // its view exist on return.
        return Robolectric.buildActivity(GuideDetailActivity.class, new Intent(mApp, GuideDetailActivity.class)
                .putExtra("com.cynovik.guide.id", guideId)).setup().get();
    }

    private static void click(WhichButton button) {
        // Takes the most recently shown dialog, so the step that raised it must already have run
        // and the looper been idled.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        DialogActionExtKt.getActionButton(dialog, button).performClick();
        // Idles the main looper so whatever the button posts runs before the caller checks the
        // result.
        shadowOf(getMainLooper()).idle();
    }

    /** A call from the page's script. */
    private static Object invoke(Object bridge, String name, Object... args) {
        // getMethods() lists public methods, inherited ones included; the first whose name matches
        // is invoked, so overloads are not told apart and the argument count must fit that method.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Needed when the bridge's own class is not public, since reflective calls on its
                // public methods would otherwise be refused.
                method.setAccessible(true);
                try {
                    return method.invoke(bridge, args);
                } catch (ReflectiveOperationException e) {
                    // A checked reflective failure, including an exception thrown inside the
                    // bridge method, becomes a test failure.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + name);
    }

    private static Object call(Object bridge, String name, Object... args) {
        // Unlike invoke, idles the main looper after the call, so dialogs or state changes the
        // bridge posts are in place when the caller looks.
        Object result = invoke(bridge, name, args);
        shadowOf(getMainLooper()).idle();
        return result;
    }

    /** What the page shows for a language, from the bridge's getData(). */
    private static String state(Object bridge, String language) {
        JSONArray data;
        try {
            // getData() returns a JSON object whose data array holds one entry per language, each
            // with language_code and state.
            data = new JSONObject((String) invoke(bridge, "getData")).getJSONArray("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < data.length(); i++) {
            // The first entry whose language_code matches wins; a language absent from the array
            // ends in the AssertionError below.
            if (data.optJSONObject(i).optString("language_code").equals(language)) {
                return data.optJSONObject(i).optString("state");
            }
        }
        throw new AssertionError("no " + language);
    }

    private static void awaitState(Object bridge, String language, String state) {
        try {
            Await.until(state, () -> state(bridge, language).equals(state));
        } catch (AssertionError e) {
            // The state is read again for the message, so a timeout reports what was actually
            // reached, e.g. "fr is DOWNLOADING, not AVAILABLE".
            throw new AssertionError(language + " is " + state(bridge, language) + ", not " + state, e);
        }
    }

    @Test
    public void installCancelUpgradeAndDeleteThroughThePage() throws Exception {
        GuideDetailActivity activity = open("1001");
        // With the page file present, the detail fragment's root view is a WebView, which is what
        // exposes the script bridge.
        WebView page = (WebView) activity.getCurrentFrag().requireView();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/tours/1001/index.html"));
        Object info = shadowOf(page).getJavascriptInterface("LfyGuideInfo");
        assertEquals("AVAILABLE", state(info, "en"));

        // little storage left: asked first; a second tap while it downloads offers to cancel.
        // The phone's storage is slow: the French download waits on a pipe until the test reads it.
        File slow = new File(LfyResource.getCacheRootPath(), "1001_fr.zip.part");
        // The cache directory may not exist yet on a fresh install; creating it lets mkfifo place
        // the pipe where the French download writes its partial file.
        assertTrue(slow.getParentFile().isDirectory() || slow.getParentFile().mkdirs());
        // A named pipe at the partial file's path makes the download block on it, keeping the
        // state at DOWNLOADING long enough for the cancel tap; exit code 0 means the pipe was
        // created.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        try {
            call(info, "install", "fr");
            // Confirms the prompt raised by the low free space registered in setUp.
            click(WhichButton.POSITIVE);
            Await.until("download", () -> state(info, "fr").equals("DOWNLOADING"));
            call(info, "install", "fr");
            // Confirms cancelling the running download, which must bring the guide back to
            // AVAILABLE.
            click(WhichButton.POSITIVE);
            awaitState(info, "fr", "AVAILABLE");
        } finally {
            // Opening the pipe for reading and writing and closing it releases any writer still
            // waiting on it, so the download thread is not left blocked, however the try block
            // ended.
            new RandomAccessFile(slow, "rw").close();
        }

        // Counting before and after shows that the English install made exactly one product
        // request.
        int products = CMS.server().requestCount("/downloader/get_product/");
        call(info, "install", "en");
        click(WhichButton.POSITIVE);
        awaitState(info, "en", "DOWNLOADED");
        assertEquals(products + 1, CMS.server().requestCount("/downloader/get_product/"));
        // the page was told each change
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\"state\":\"DOWNLOADED\""));

        // the CMS publishes a newer revision of the guide, with a changed page
        File content = new File(System.getProperty("shell.content"));
        // The last argument true appends the paragraph to a page of the copied content rather than
        // replacing it.
        FileUtils.writeStringToFile(new File(content, "guides/1001/en/pages/wp1.html"),
                "<p>The lookout is closed for repairs.</p>", StandardCharsets.UTF_8, true);
        File catalog = new File(content, "catalog/catalog.json");
        String json = FileUtils.readFileToString(catalog, StandardCharsets.UTF_8);
        // Each replaceFirst changes only the first exact match, spacing included; if the text does
        // not match, nothing changes and the wait for UPGRADE_AVAILABLE below times out.
        FileUtils.writeStringToFile(catalog, json.replaceFirst("\"revision\": 3", "\"revision\": 4")
                .replaceFirst("\"revision\": 2", "\"revision\": 5"), StandardCharsets.UTF_8);
        LfyMaster.getInstance().getCatalogManager().checkUpdate();
        awaitState(info, "en", "UPGRADE_AVAILABLE");
        call(info, "install", "en");
        click(WhichButton.POSITIVE);
        awaitState(info, "en", "DOWNLOADED");
        // The upgrade request must carry 5, the revision written by the second replacement.
        assertEquals("5", CMS.server().lastRequest("/downloader/get_product/").param("catalog_revision"));

        // Deleting is confirmed through a dialog and returns the guide to AVAILABLE.
        call(info, "deleteContent");
        click(WhichButton.POSITIVE);
        awaitState(info, "en", "AVAILABLE");
    }

    @Test
    public void paidGuideStaysLocked() throws Exception {
        GuideDetailActivity activity = open("1002");
        Object info = shadowOf((WebView) activity.getCurrentFrag().requireView()).getJavascriptInterface("LfyGuideInfo");
        // price sits at the top level of getData(), beside the data array that state() reads.
        assertEquals("CA$4.99", new JSONObject((String) call(info, "getData")).getString("price"));
        assertEquals("BUY", state(info, "en"));
        int products = CMS.server().requestCount("/downloader/get_product/");

        // the store refuses: nothing is downloaded and the guide stays for sale
        call(info, "install", "en");
        // No dialog is answered here; the unchanged request count and the empty start queue show
        // that neither a download nor another screen began.
        assertEquals("BUY", state(info, "en"));
        assertEquals(products, CMS.server().requestCount("/downloader/get_product/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Installs a guide shown without its page (native layout) and taps Start. */
    private static void installAndStart(GuideDetailActivity activity) {
        TextView install = activity.findViewById(R.id.btn_install);
        View progress = activity.findViewById(R.id.progress_install);
        install.performClick();
        click(WhichButton.POSITIVE);
        // The progress view shows while the download runs and is hidden once the button reads
        // Start; a second tap on the same button starts the guide.
        assertEquals(View.VISIBLE, progress.getVisibility());
        Await.until("installed", () -> install.getText().toString().equals("Start"));
        assertEquals(View.GONE, progress.getVisibility());
        install.performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void audioPreviewAndTourStart() throws Exception {
        File template = LfyResource.getCatalogPathFor("tours/1001/index.html");
        File aside = new File(template.getPath() + ".aside");
        // Moving the page file aside makes the detail use its native layout, where the audio and
        // install buttons are; the message carries the path and whether it existed.
        assertTrue(template + " " + template.exists(), template.renameTo(aside));
        try {
            GuideDetailActivity activity = open("1001");
            LfyCatalogItem guide = activity.getCurrentFrag().getGuide();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LfyResource.getGuideAudio(guide,
                    guide.getLocale("en")).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
            TextView audio = activity.findViewById(R.id.btn_audio);
            assertEquals("Audio preview", audio.getText().toString());
            audio.performClick();
            Await.until("audio playing", () -> audio.getText().toString().equals("Playing…"));
            // The second tap stops playback at once, so the label is checked without waiting.
            audio.performClick();
            assertEquals("Play", audio.getText().toString());

            installAndStart(activity);
            // never started: GPS or not, then the tour
            click(WhichButton.POSITIVE);
            Intent tour = shadowOf(activity).getNextStartedActivity();
            assertEquals(TourGuideActivity.class.getName(), tour.getComponent().getClassName());
            assertEquals("1001", tour.getStringExtra("com.cynovik.guide.id"));
            assertTrue(tour.getBooleanExtra("LocaleTourGPS", false));

            // stopped at the second point: continue from there
            mApp.getSharedPreferences("LocaleTourStopPoint", 0).edit().putInt("1001_en_StopPoint", 2).commit();
            activity.findViewById(R.id.btn_install).performClick();
            shadowOf(getMainLooper()).idle();
            click(WhichButton.POSITIVE);
            tour = shadowOf(activity).getNextStartedActivity();
            assertEquals("en", tour.getStringExtra("com.cynovik.guide.locale"));
            // Resuming from a stored stop point starts the tour without the GPS extra.
            assertTrue(!tour.hasExtra("LocaleTourGPS"));
        } finally {
            // Restores the page file even when an assertion fails, so later tests find the page
            // again.
            assertTrue(aside.renameTo(template));
        }
    }

    /** A code adds its guide to the catalogue, as the redeem screen does. */
    private static void redeem(String code) {
        AtomicReference<Object> result = new AtomicReference<>();
        LfyMaster.getInstance().getCatalogManager().redeemCode(code)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result::set, result::set);
        Await.until(code, () -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof RedeemResult);
    }

    @Test
    public void indoorGuideAndGameStart() throws Exception {
        // Redeeming first adds guide 2001 to the catalogue that open() searches.
        redeem("INDOOR2001");
        GuideDetailActivity indoor = open("2001");
        installAndStart(indoor);
        Intent started = shadowOf(indoor).getNextStartedActivity();
        assertEquals(com.cynovik.museum.IndoorGuideActivity.class.getName(), started.getComponent().getClassName());

        redeem("GAME3001");
        GuideDetailActivity game = open("3001");
        installAndStart(game);
        // just joined through the code: a new player gives a name, then is signed in
        DialogFragment nickname = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("nickname_dialog");
        ((EditText) nickname.requireDialog().findViewById(R.id.nickname)).setText("Pete");
        click(WhichButton.POSITIVE);
        // peek leaves the intent queued; the next line takes it off.
        Await.until("game", () -> shadowOf(game).peekNextStartedActivity() != null);
        started = shadowOf(game).getNextStartedActivity();
        assertEquals(com.cynovik.guide.game.TreasureHuntActivity.class.getName(), started.getComponent().getClassName());
    }
}

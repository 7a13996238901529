/*
 * Checks WebViewActivity, its app links, a local page with its JavaScript bridge, and the About
 * page. The tests build activities directly with Robolectric and the application context, with no
 * rules. The web view is found inside the hosting fragment once the main looper has run.
 * ShadowWebView records loads, history, JavaScript interfaces and evaluated scripts. The tests
 * push history entries and call the web view and chrome clients by hand.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.LfyResource;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Web pages: WebViewActivity from a URL and from data, Back through the page history, app links
 * handled by MenuUrlUtil, and a local page with the JavaScript bridge of its host.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * The application context, used to build intents and read strings.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper first so the fragment is added and has a view; requireView throws
     * otherwise.
     */
    private static WebView webViewIn(FragmentActivity activity, Fragment fragment) {
        shadowOf(getMainLooper()).idle();
        return fragment.requireView().findViewById(R.id.webview);
    }

    /**
     * setup() takes the activity through create, start and resume, so the fragment is in place.
     */
    private WebViewActivity start(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * The page fragment is the one in fragment_container.
     */
    private static WebView webViewOf(WebViewActivity activity) {
        return webViewIn(activity, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void urlOpensAndBackWalksHistory() {
        WebViewActivity activity = start(WebViewActivity.createWithTitleAndUrl(mContext, "Guide",
                "https://cms.example/docs/cliffs guide.pdf", true, true));
        WebView webView = webViewOf(activity);
        // The PDF link is opened through the Drive viewer with embedded=true and the link
        // form-encoded. ":" becomes %3A, "/" becomes %2F and the space becomes "+".
        String first = "https://drive.google.com/viewer?embedded=true&url=https%3A%2F%2Fcms.example%2Fdocs%2Fcliffs+guide.pdf";
        assertEquals(first, webView.getUrl());
        // Entries are pushed by hand so Back has a page history to walk.
        shadowOf(webView).pushEntryToHistory(first);
        assertEquals("Guide", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_buttons).getVisibility());

        // a web link stays in the page, which loads it
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://cms.example/next"));
        // A link that is not overridden counts as loaded, so it is added as a second history
        // entry.
        shadowOf(webView).pushEntryToHistory("https://cms.example/next");

        // The first Back goes back in the page history and keeps the activity; the second, with no
        // history left, finishes it.
        activity.onBackPressed();
        assertEquals(first, webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dataPageLoadsWithoutButtonsOrBridge() {
        WebViewActivity activity = start(WebViewActivity.createWithTitleAndData(mContext, "News",
                "<h1>Open today</h1>", false, false));
        WebView webView = webViewOf(activity);
        // Data pages go through loadDataWithBaseURL as text/html, and the data is passed
        // unchanged.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("<h1>Open today</h1>", page.data);
        assertEquals("text/html", page.mimeType);
        // With both flags false the button row is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.webview_buttons).getVisibility());
        // the host has no WebViewCallback: no bridge, and fullscreen web video is refused
        assertNull(shadowOf(webView).getJavascriptInterface("Lfy"));
        // A one-element array so the callback lambda can set it. The chrome client refuses
        // fullscreen by calling onCustomViewHidden right away.
        boolean[] hidden = {false};
        shadowOf(webView).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertTrue(hidden[0]);
    }

    @Test
    public void appLinksGoThroughMenuUrlUtil() {
        WebViewActivity activity = start(WebViewActivity.createWithTitleAndData(mContext, "Links", "<a>x</a>", false, false));
        WebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        // Each app link returns true, so the web view does not load it; rate_app opens the store
        // page for the app's package.
        assertTrue(client.shouldOverrideUrlLoading(webView, "cynovik://rate_app"));
        assertEquals("market://details?id=com.cynovik.guide.fundycliffsgeopark", shadow.getNextStartedActivity().getDataString());

        // The feedback link opens a chooser around a SENDTO mail with the app name as subject,
        // where the space becomes %20.
        assertTrue(client.shouldOverrideUrlLoading(webView, "cynovik://feedback?mail=info@geopark.example"));
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@geopark.example?subject=Fundy%20Cliffs%20Geopark", mail.getDataString());

        // The scoreboard opens another WebViewActivity without the up button, on the leaderboard
        // page under the server path.
        assertTrue(client.shouldOverrideUrlLoading(webView, "cynovik://scoreboard"));
        Intent board = shadow.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), board.getComponent().getClassName());
        assertTrue(board.getBooleanExtra("extra_disable_nav_up", false));
        assertTrue(board.getStringExtra("WebViewActivity_url").startsWith(
                LfyMaster.getInstance().getServerPath() + "/index.html#/leaderboard/fundycliffsgeopark/"));

        // nobody is signed in: log out leads to the login screen
        assertTrue(client.shouldOverrideUrlLoading(webView, "cynovik://logout"));
        // With no user signed in, logout starts the login action.
        assertEquals("com.cynovik.intent.action.LOGIN", shadow.getNextStartedActivity().getAction());

        // nothing downloaded: a dialog says so
        assertTrue(client.shouldOverrideUrlLoading(webView, "cynovik://delete_content"));
        // With nothing downloaded, delete_content shows a dialog titled to say so.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mContext.getString(R.string.dialog_title_no_content_downloaded),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // A tel: link is handled too and passed to a new activity with its data unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        assertEquals("tel:+15550100", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void localPageGetsTheHostsBridge() throws Exception {
        // The page is written before the activity starts, so the fragment opens an existing file
        // for game 41 in English.
        File page = LfyResource.getGuideFiles("41", "en", "treasure.html");
        FileUtils.writeStringToFile(page, "<html><body><script>Lfy.getPoint()</script></body></html>",
                StandardCharsets.UTF_8);
        Intent intent = new Intent(mContext, com.cynovik.guide.game.TreasureFoundActivity.class)
                .putExtra("com.cynovik.treasurehunt.GAME_ID", "41")
                .putExtra("com.cynovik.treasurehunt.GAME_LOCALE", "en")
                .putExtra("com.cynovik.treasurehunt.TREASURE_TITLE", "Old harbour")
                .putExtra("com.cynovik.treasurehunt.TREASURE_PAGE", "treasure.html")
                .putExtra("com.cynovik.guide.POINT_JSON", "{\"title\":\"Old harbour\"}");
        FragmentActivity activity = (FragmentActivity) Robolectric
                .buildActivity(com.cynovik.guide.game.TreasureFoundActivity.class, intent).setup().get();
        // The treasure page's fragment is found by the tag content_frag.
        SimpleWebViewFragment fragment = (SimpleWebViewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("content_frag");
        WebView webView = webViewIn(activity, fragment);
        assertEquals("file://" + page.getAbsolutePath(), webView.getUrl());
        // The treasure title becomes the web view's content description.
        assertEquals("Old harbour", webView.getContentDescription().toString());

        // The bridge is looked up under the name "Lfy". setAccessible lets getPoint be called even
        // if the bridge's class is not public.
        Object bridge = shadowOf(webView).getJavascriptInterface("Lfy");
        Method getPoint = bridge.getClass().getMethod("getPoint");
        getPoint.setAccessible(true);
        // getPoint returns the POINT_JSON extra unchanged.
        assertEquals("{\"title\":\"Old harbour\"}", getPoint.invoke(bridge));

        // a script sent before the page has loaded runs once it has
        fragment.executeJs("updateChallengeStatus('x')");
        // No script runs before the page has finished loading; the fragment holds it until then.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // onPageFinished is called by hand, and this is what runs the held script.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertEquals("updateChallengeStatus('x')", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aboutPageShowsTheCompanyAsset() {
        // The parent class extra names MainActivity as the activity to go up to from About.
        Activity about = Robolectric.buildActivity(AboutActivity.class, new Intent(mContext, AboutActivity.class)
                .putExtra("extra_parent_activity_class", MainActivity.class.getName())).setup().get();
        // The cast holds only because AboutActivity is a WebViewActivity.
        WebView webView = webViewOf((WebViewActivity) about);
        // The About page is loaded from the app's assets.
        assertEquals("file:///android_asset/about_company.html", webView.getUrl());
        assertEquals(mContext.getString(R.string.title_about), about.getTitle().toString());
    }
}

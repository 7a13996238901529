/*
 * Starts the main screen under Robolectric against the CmsRule server and checks where each entry
 * point leads. startMain() builds the activity from its action intent and waits until the menu
 * fragment, map markers and announcements are loaded. The tests then click menu rows through
 * clickMenu(), type into search or redeem fields, or build list, marker and login activities
 * directly. Outcomes are read from each shadow activity's queue of started intents, which
 * getNextStartedActivity() empties one intent at a time, and from dialogs, toasts, fragment tags
 * and the user held in Settings.
 */
package com.cynovik.guide;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MenuItemType;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen once the catalogue is in: every menu item, the guide and services lists, search,
 * markers, deep links and codes.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @ClassRule
    public static final CmsRule CMS = new CmsRule();

    private Application mApp;

    @Before
    public void setUp() {
        // bind() supplies the application used to build intents and read resources in these tests.
        mApp = CmsRule.bind();
    }

    /** The main screen as the splash opens it, with catalogue, markers and blogs loaded. */
    private MainActivity startMain() {
        // Built from the action and package instead of the class, as an implicit start would reach
        // it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.cynovik.intent.action.MAIN").setPackage(mApp.getPackageName())).setup().get();
        LfyMaster sdk = LfyMaster.getInstance();
        // All three must hold together: the menu fragment has been added, the marker list is
        // non-null, and the announcement manager reports itself initialised.
        Await.until("catalogue, markers and blogs", () -> activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAG_MENUS) != null
                && sdk.getMarkerManager().getMapMarkers() != null
                && sdk.getAnnouncementManager().isInitialized(5));
        return activity;
    }

    private static void clickMenu(MainActivity activity, MenuItemType type) {
        MainActivity.MenuFrag menu = (MainActivity.MenuFrag) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.FRAG_MENUS);
        ListView list = activity.findViewById(R.id.menu_list);
        // Scans the menu fragment's items for the first of the given type and clicks the list row
        // at the same index, which assumes list positions match mMenus one to one.
        for (int i = 0; i < menu.mMenus.size(); i++) {
            if (menu.mMenus.get(i).getMenuType() == type) {
                // The row's view is passed as null; position and id are both the index.
                list.performItemClick(null, i, i);
                // Idling runs the click's posted work, so an activity start or dialog is in place
                // on return.
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        // A type absent from the menu fails the test here instead of clicking nothing.
        throw new AssertionError("no menu " + type);
    }

    private static String component(Intent intent) {
        // Works only on intents with an explicit component; getComponent() returns null otherwise
        // and this call throws.
        return intent.getComponent().getClassName();
    }

    @Test
    public void menuItemsOpenTheirSections() {
        MainActivity activity = startMain();
        ShadowActivity shadow = shadowOf(activity);

        clickMenu(activity, MenuItemType.GUIDES);
        // Each getNextStartedActivity() takes the oldest queued start, so reading one per click
        // keeps each intent paired with its menu item.
        Intent guides = shadow.getNextStartedActivity();
        assertEquals(IconListActivity.class.getName(), component(guides));
        // Guides and services open the same list activity and are told apart by the fragment class
        // named in this extra.
        assertEquals(PersonalActivities.class.getName(), guides.getStringExtra("extra_fragment_class"));

        clickMenu(activity, MenuItemType.MAP);
        assertEquals(MapActivity.class.getName(), component(shadow.getNextStartedActivity()));

        clickMenu(activity, MenuItemType.SERVICES);
        assertEquals(ServicesList.class.getName(), shadow.getNextStartedActivity().getStringExtra("extra_fragment_class"));

        clickMenu(activity, MenuItemType.BLOG);
        Intent blog = shadow.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), component(blog));
        assertEquals("News", blog.getStringExtra("WebViewActivity_title"));
        assertTrue(blog.getStringExtra("WebViewActivity_url").startsWith("file:"));

        clickMenu(activity, MenuItemType.SCOREBOARD);
        Intent board = shadow.getNextStartedActivity();
        assertTrue(board.getStringExtra("WebViewActivity_url").contains("/index.html#/leaderboard/fundycliffsgeopark/"));

        // cynovik://showcategories?name=services: the services list of that category
        clickMenu(activity, MenuItemType.URL);
        Intent url = shadow.getNextStartedActivity();
        assertEquals(ServicesList.class.getName(), url.getStringExtra("extra_fragment_class"));
        assertEquals("Visitor services", url.getStringExtra("extra_title"));
        // arg_categories is a string array inside the extra_args bundle, with one entry for the
        // one category the link names.
        assertArrayEquals(new String[]{"services"}, url.getBundleExtra("extra_args").getStringArray("arg_categories"));

        clickMenu(activity, MenuItemType.RATE_APP);
        assertEquals("market://details?id=com.cynovik.guide.fundycliffsgeopark", shadow.getNextStartedActivity().getDataString());

        // nothing downloaded yet: a dialog says so
        clickMenu(activity, MenuItemType.DELETE_CONTENT);
        // No activity starts for this item; the latest dialog must be showing, and it is dismissed
        // so later clicks are not read against it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        clickMenu(activity, MenuItemType.REDEEM);
        // Redeem opens a dialog fragment inside this activity rather than a new screen, which the
        // null check below confirms.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("redeem_dialog") instanceof RedeemFragment);
        assertNotNull(activity.findViewById(R.id.redeem_input));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void logOutAsksThenSignsOut() {
        // A signed-in user with a nickname must exist before the screen starts, since the logout
        // title is formatted with that nickname.
        Settings.getInstance().setUserId("user-7");
        Settings.getInstance().setNickName("Pete");
        MainActivity activity = startMain();

        clickMenu(activity, MenuItemType.LOGOUT);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_title_logout, "Pete"),
                ((TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_title)).getText().toString());
        // The negative button is the one that signs out here: the user id is cleared and the login
        // action started.
        DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE).performClick();

        assertNull(Settings.getInstance().getUserId());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.cynovik.intent.action.LOGIN", login.getAction());
        // Exact flag equality: the login screen must clear the task and start a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
    }

    @Test
    public void redeemACodeAndAWrongOne() {
        MainActivity activity = startMain();
        // A null code opens the redeem screen empty; idling lets its fragment and views attach
        // before they are looked up.
        activity.redeemCode(null);
        shadowOf(getMainLooper()).idle();
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("redeem_dialog");
        EditText input = activity.findViewById(R.id.redeem_input);
        View redeem = activity.findViewById(R.id.btn_redeem_invitation);

        input.setText("NOPE42");
        redeem.performClick();
        // A wrong code ends in a toast with the invalid-code text and starts nothing.
        Await.until("result", () -> ShadowToast.getLatestToast() != null);
        assertEquals(mApp.getString(R.string.dialog_title_invalid_code), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        input.setText("VOUCHER1002");
        redeem.performClick();
        // A valid code opens the guide's detail, marked as coming from redeem.
        Await.until("result", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideDetailActivity.class.getName(), component(detail));
        assertEquals("1002", detail.getStringExtra("com.cynovik.guide.id"));
        assertTrue(detail.getBooleanExtra("from_redeem", false));
        // the redeem screen closed itself
        shadowOf(getMainLooper()).idle();
        // screen was captured before the redeem, so this checks that the same fragment instance
        // was removed.
        assertFalse(screen.isAdded());
    }

    @Test
    public void deepLinksOpenAGuideOrRedeemACode() {
        // A first main screen is started and finished before the static guide id is set, so only
        // the second start sees it.
        startMain().finish();
        GuideApp.sBranchOpenGuideId = "1001";
        MainActivity activity = startMain();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideDetailActivity.class.getName(), component(detail));
        assertEquals("1001", detail.getStringExtra("com.cynovik.guide.id"));
        // The id is cleared once used, so a later start of the main screen does not open the guide
        // again.
        assertNull(GuideApp.sBranchOpenGuideId);

        // a code from a link is redeemed at once
        GuideApp.sBranchInvitation = "TEST1002";
        activity = startMain();
        MainActivity main = activity;
        // main is an effectively final copy of activity so the lambda can capture it; the wait
        // ends when the redeemed code's detail start is queued.
        Await.until("result", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("1002", shadowOf(main).getNextStartedActivity().getStringExtra("com.cynovik.guide.id"));
    }

    private static List<String> titlesOf(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Builds and binds a view holder for each position to read the text the adapter shows.
            // Rows of view type 2 are skipped, type 0 rows are category headers read from
            // category_title and prefixed with "# ", and every other type reads title. A header
            // bound to Coastal walks yields "# Coastal walks".
            int type = adapter.getItemViewType(i);
            if (type == 2) {
                continue;
            }
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, type);
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(type == 0 ? R.id.category_title : R.id.title);
            titles.add((type == 0 ? "# " : "") + title.getText());
        }
        return titles;
    }

    @Test
    public void guideListByCategoryNearbyAndServices() {
        startMain();
        IconListActivity guides = Robolectric.buildActivity(IconListActivity.class,
                IconListActivity.getIntent(mApp, PersonalActivities.class, null, null)).setup().get();
        assertEquals("Guides", guides.getTitle().toString());
        RecyclerView list = (RecyclerView) guides.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).requireView();
        List<String> titles = titlesOf(list);
        assertTrue(titles.toString(), titles.contains("# Coastal walks"));
        assertTrue(titles.toString(), titles.contains("# Sights"));
        assertTrue(titles.toString(), titles.contains("Cliff Top Walk"));
        assertTrue(titles.toString(), titles.contains("Fossil Cliffs Premium Tour"));
        assertTrue(titles.toString(), titles.contains("Visitor centre"));
        // The guide list holds category headers, guides and Visitor centre but not Harbour cafe;
        // the services list checked at the end shows the reverse.
        assertFalse(titles.toString(), titles.contains("Harbour cafe"));

        // a guide opens its detail
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 1);
        int index = titles.indexOf("Cliff Top Walk");
        list.getAdapter().bindViewHolder(holder, index);
        holder.itemView.performClick();
        assertEquals("1001", shadowOf(guides).getNextStartedActivity().getStringExtra("com.cynovik.guide.id"));

        // nearby: nearest first, from where the phone is (by the tide walk)
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.3953);
        here.setLongitude(-64.3292);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // A fix with 5 m accuracy, stamped with the current time, is pushed through the shadow
        // location manager, so the nearby sort measures from this point.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertTrue(shadowOf(guides).clickMenuItem(R.id.menu_location));
        Await.until("nearby list", () -> titlesOf(list).contains("# Nearby"));
        // Exact equality: nearby mode shows one Nearby header followed by every entry ordered by
        // distance from the simulated point, with no category headers left.
        assertEquals(Arrays.asList("# Nearby", "Tide walk", "Visitor centre", "Cliff Top Walk",
                "Fossil Cliffs Premium Tour"), titlesOf(list));

        IconListActivity services = Robolectric.buildActivity(IconListActivity.class,
                IconListActivity.getIntent(mApp, ServicesList.class, null, null)).setup().get();
        assertEquals("Services", services.getTitle().toString());
        List<String> serviceTitles = titlesOf((RecyclerView) services.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).requireView());
        assertTrue(serviceTitles.toString(), serviceTitles.contains("Harbour cafe"));
        assertFalse(serviceTitles.toString(), serviceTitles.contains("Visitor centre"));
    }

    private static boolean found(ListView results, String title) {
        // True only when there is exactly one result and it has the given title, so the wait does
        // not end on a partial or broader result list.
        return results.getAdapter().getCount() == 1
                && ((SearchActivity.SearchItem) results.getAdapter().getItem(0)).getTitle().equals(title);
    }

    @Test
    public void searchFindsAGuideAndAMarker() {
        startMain();
        Intent intent = SearchActivity.getSearchIntent(mApp, null, true, true, null);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EditText box = search.findViewById(R.id.search_box);
        ListView results = search.findViewById(R.id.search_result);

        box.setText("cliff top");
        Await.until("guide found", () -> found(results, "Cliff Top Walk"));
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        // Picking a result sets the activity's result intent, which carries the result type and an
        // index into the catalogue or marker list.
        Intent guide = shadowOf(search).getResultIntent();
        assertEquals(SearchActivity.SearchResultType.GUIDE, SearchActivity.getResultType(guide));
        assertEquals("1001", LfyMaster.getInstance().getCatalogManager().getGuideAt(SearchActivity.getResultIndex(guide)).getId());

        // A second activity from the same intent runs the marker query, with its own result list
        // and result intent.
        search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView markers = search.findViewById(R.id.search_result);
        ((EditText) search.findViewById(R.id.search_box)).setText("harbour");
        Await.until("marker found", () -> found(markers, "Harbour cafe"));
        markers.performItemClick(markers.getAdapter().getView(0, null, markers), 0, 0);
        Intent marker = shadowOf(search).getResultIntent();
        assertEquals(SearchActivity.SearchResultType.MARKER, SearchActivity.getResultType(marker));
        MapMarker found = LfyMaster.getInstance().getMarkerManager().getMapMarkers().get(SearchActivity.getResultIndex(marker));
        assertEquals("Harbour cafe", found.getTitle());
    }

    @Test
    public void markerDetailAndPage() {
        startMain();
        MapMarker centre = null;
        // Keeps the last marker with id 501; if none matches, centre stays null and the intent
        // carries no marker.
        for (MapMarker m : LfyMaster.getInstance().getMarkerManager().getMapMarkers()) {
            if (m.getId() == 501) {
                centre = m;
            }
        }
        Intent intent = new Intent(mApp, MarkerDetailActivity.class).putExtra("com.cynovik.guide.extra.marker", centre);
        MarkerDetailActivity detail = Robolectric.buildActivity(MarkerDetailActivity.class, intent).setup().get();
        // The detail shows the marker's category as its title and opens on the page fragment,
        // whose web view must load the marker's English page.
        assertEquals("Sights", detail.getTitle().toString());
        Fragment page = detail.getSupportFragmentManager().findFragmentByTag("page");
        // Idling lets the page fragment attach its view before the web view is read.
        shadowOf(getMainLooper()).idle();
        WebView web = page.requireView().findViewById(R.id.webview);
        assertTrue(web.getUrl(), web.getUrl().endsWith("501/en.html"));

        // the map shows the one marker; info brings the page back
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_map));
        // Switching to the map replaces the page fragment, so only the map tag is found
        // afterwards.
        shadowOf(getMainLooper()).idle();
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("map"));
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("page"));

        // MarkerPage takes the same intent and shows the marker's title and subtitle in its own
        // title bar.
        MarkerPage markerPage = Robolectric.buildActivity(MarkerPage.class, intent).setup().get();
        assertEquals("Visitor centre", ((TextView) markerPage.findViewById(R.id.title_bar_title)).getText().toString());
        assertEquals("Maps and tide tables", ((TextView) markerPage.findViewById(R.id.title_bar_subtitle)).getText().toString());
        assertNotNull(markerPage.getSupportFragmentManager().findFragmentByTag("marker"));
        markerPage.findViewById(R.id.btn_back).performClick();
        assertTrue(markerPage.isFinishing());
    }

    @Test
    public void loginAfterLogout() {
        Intent login = new Intent("com.cynovik.intent.action.LOGIN").setPackage(mApp.getPackageName());
        // The login action must resolve to LoginActivity through the manifest, since the logout
        // flow starts it by action alone.
        assertEquals(LoginActivity.class.getName(), mApp.getPackageManager().resolveActivity(login, 0).activityInfo.name);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("nickname_dialog")).requireDialog();
        ((EditText) dialog.findViewById(R.id.nickname)).setText("Pete");
        ((EditText) dialog.findViewById(R.id.email)).setText("pete@geopark.example");
        // The positive button submits nickname and email; success starts the main action and
        // stores a user id and the nickname in Settings.
        DialogActionExtKt.getActionButton((MaterialDialog) dialog, WhichButton.POSITIVE).performClick();
        Await.until("signed in", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("com.cynovik.intent.action.MAIN", shadowOf(activity).getNextStartedActivity().getAction());
        assertNotNull(Settings.getInstance().getUserId());
        assertEquals("Pete", Settings.getInstance().getNickName());
    }
}

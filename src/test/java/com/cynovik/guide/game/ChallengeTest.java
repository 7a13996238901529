/*
 * Drives the challenge screens a treasure hunt opens, from a started game to the result reaching
 * the server, under Robolectric. Each test starts game "Otters" through a fresh GameSteps, walks
 * to a spot so the hunt opens a treasure screen, and taps through to a ChallengeBase. It then acts
 * as the page script, the camera or the player, and checks the result texts and the form posted
 * under RESULTS. The CmsRule server is static and shared by every test, so awaitResult matches
 * requests by both challenge id and game instance id. setUp adds camera and storage permissions;
 * tearDown destroys the hunt screen.
 */
package com.cynovik.guide.game;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.cynovik.guide.CaptureImageActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.game.challenge.ChallengeBase;
import com.cynovik.guide.game.challenge.MemoryCardView;
import com.cynovik.guide.manager.SaveToGalleryService;
import com.cynovik.guide.provider.UploadPictureProvider;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import stubs.android.FileImageDecoder;
import stubs.camera.CameraFeed;
import stubs.cms.CmsServer;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.cynovik.guide.game.GameSteps.LOOKOUT;
import static com.cynovik.guide.game.GameSteps.RED_ROCKS;
import static com.cynovik.guide.game.GameSteps.idle;
import static com.cynovik.guide.game.GameSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The challenges of game 3001 as the hunt opens them: the HTML question of treasure 1, the colour
 * memory game and the picture of treasure 2, and results reaching the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraFeed.class, FileImageDecoder.class}, instrumentedPackages = "com.cynovik.guide.game.challenge")
public class ChallengeTest {
    // One server runs for the whole class. Its request history therefore spans tests, which is why
    // lookups below filter by instance id.
    @ClassRule
    public static final CmsRule CMS = new CmsRule();
    // Path prefix that requestCount and lastRequest are keyed by; every challenge result is posted
    // here.
    private static final String RESULTS = "/game/phone/challenge_completed/";

    private GameSteps mSteps;

    @Before
    public void setUp() {
        // A new GameSteps per test grants the location and Bluetooth permissions and binds the
        // server; camera and storage are added for the picture and gallery steps.
        mSteps = new GameSteps(CMS);
        shadowOf(mSteps.app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Destroys this test's hunt screen so it does not outlive the test into the next one.
        mSteps.leave();
    }

    @Test
    public void htmlChallengeAnsweredRightWithTheHint() throws Exception {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters");
        // Reaching LOOKOUT makes the hunt start the treasure screen whose challenge id is "11".
        mSteps.walkTo(LOOKOUT);
        ChallengeBase challenge = mSteps.firstChallenge(hunt).get();
        // multiple_choice has no class of its own: its HTML page of the game, with the question
        WebView page = page(challenge);
        // The page is loaded from a file URI; its path is compared with the game's English HTML
        // file on disk.
        File file = new File(Uri.parse(shadowOf(page).getLastLoadedUrl()).getPath());
        assertEquals(LfyResource.getGuideFiles("3001", "en", "challenges/multiple_choice.html"), file);
        assertTrue(file.isFile());
        assertTrue(bridge(page, "getChallenge").contains("Which bay has the highest tides"));
        // getConfig returns JSON; these values feed the score worked out below.
        JSONObject config = new JSONObject(bridge(page, "getConfig"));
        assertEquals(10, config.getInt("score"));
        assertEquals(3, config.getInt("score_penalty"));
        assertEquals(30, config.getInt("time_penalty"));

        // the player opened the hint, then chose the right answer
        pageNavigates(page, "cynovik://challenge_completed?correct=true&hint_used=true&next_challenge_state=tide-clue");
        // With the hint used, the earned score is score minus score_penalty, 10 − 3 = 7, and
        // time_penalty adds 30 s.
        assertEquals("Correct answer!", text(challenge, R.id.challenge_result_message));
        assertEquals("+7 points (hint used: -3 points, +30 s)", text(challenge, R.id.challenge_result_score));
        challenge.findViewById(R.id.btn_challenge_continue).performClick();
        // Continue finishes the challenge screen; sending the result is observed on the server
        // afterwards.
        assertTrue(challenge.isFinishing());

        CmsServer.Request sent = awaitResult(hunt, "11");
        assertEquals("True", sent.form.get("challenge_completed"));
        assertEquals("7", sent.form.get("score_earned"));
        assertEquals("3", sent.form.get("score_penalty"));
        assertEquals("30", sent.form.get("time_penalty"));
        // 17 is the 10 points the team already had after finding this treasure plus the 7 just
        // earned; the wrong-answer test below stays at 10.
        Await.until("team score", () -> hunt.getGameProgress().getTeamScore() == 17);
        // the state the page handed on reaches the next challenge screen of this game
        ChallengeBase next = Robolectric.buildActivity(ChallengeBase.class, challenge.getIntent()).setup().get();
        assertEquals("tide-clue", new JSONObject(bridge(page(next), "getConfig")).getString("last_challenge_state"));
    }

    @Test
    public void htmlChallengeAnsweredWrongSendsThePictureItTook() throws Exception {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters");
        mSteps.walkTo(LOOKOUT);
        ChallengeBase challenge = mSteps.firstChallenge(hunt).get();
        WebView page = page(challenge);

        // the page asks for a picture: the camera screen takes it
        bridge(page, "takePicture");
        // takePicture on the bridge starts CaptureImageActivity for a result instead of answering
        // directly.
        Intent capture = shadowOf(challenge).getNextStartedActivityForResult().intent;
        assertEquals(CaptureImageActivity.class.getName(), capture.getComponent().getClassName());
        // The feed's picture is set before the camera activity is built, so the capture uses the
        // red 640×480 scene.
        CameraFeed.setPicture(CameraFeed.scene(Color.RED, 640, 480));
        CaptureImageActivity camera = Robolectric.buildActivity(CaptureImageActivity.class, capture).setup().get();
        SurfaceView preview = camera.findViewById(R.id.camera_preview);
        // The fake surface holder only records callbacks, so the test calls surfaceCreated on each
        // one itself to bring the preview up before the capture tap.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        camera.findViewById(R.id.btn_capture).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
        // Robolectric does not route results back by itself. RESULT_OK is delivered with a null
        // data intent, so the challenge has to locate the picture without any extras.
        shadowOf(challenge).receiveResult(capture, Activity.RESULT_OK, null);
        // The picture reaches the page as the argument of a pictureTaken call evaluated in the web
        // view.
        Await.until("picture handed to the page",
                () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("pictureTaken('"));

        // The description is URL-encoded in the link ("Hudson%20Bay") and arrives decoded in the
        // form.
        pageNavigates(page, "cynovik://challenge_completed?correct=false&description=Hudson%20Bay");
        assertEquals("Wrong answer", text(challenge, R.id.challenge_result_message));
        assertEquals("+0 points", text(challenge, R.id.challenge_result_score));
        challenge.findViewById(R.id.btn_challenge_continue).performClick();

        CmsServer.Request sent = awaitResult(hunt, "11");
        assertEquals("False", sent.form.get("challenge_completed"));
        assertEquals("0", sent.form.get("score_earned"));
        assertEquals("Hudson Bay", sent.form.get("description"));
        // The picture taken earlier is uploaded as the "image" file part along with the wrong
        // answer.
        assertTrue(sent.files.get("image").length > 0);
        // A wrong answer earns nothing, so the score stays at the 10 points of the treasure.
        assertEquals(10, hunt.getGameProgress().getTeamScore());
    }

    @Test
    public void colourMemoryGameLostThenWon() {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters");
        mSteps.walkTo(RED_ROCKS);
        // At RED_ROCKS the treasure's first challenge is the memory game with id "21".
        ActivityController<ChallengeBase> first = mSteps.firstChallenge(hunt);
        Intent intent = first.getIntent();
        assertEquals("21", intent.getStringExtra("CHALLENGE_ID"));

        // time=30: 8 pairs in 45 s; one card turned, then the time runs out
        List<MemoryCardView> cards = cards(first.get());
        // 16 cards form the 8 pairs, and the countdown starts at 45.
        assertEquals(16, cards.size());
        assertEquals("45", text(first.get(), R.id.minigame_countdown));
        cards.get(0).performClick();
        // Idling 47 s on the main looper runs the 45-second countdown out with 2 s to spare.
        idle(47000);
        assertEquals("0", text(first.get(), R.id.minigame_countdown));
        assertEquals(first.get().getString(R.string.color_game_fail), text(first.get(), R.id.challenge_result_message));
        assertEquals("+0 points", text(first.get(), R.id.challenge_result_score));
        // The lost screen is torn down before the retry, so only one memory game is live.
        first.pause().stop().destroy();

        // another try: all pairs found in time
        ChallengeBase again = Robolectric.buildActivity(ChallengeBase.class, intent).setup().get();
        winMemoryGame(again);
        assertEquals(again.getString(R.string.color_game_success), text(again, R.id.challenge_result_message));
        assertEquals("+15 points", text(again, R.id.challenge_result_score));
        again.findViewById(R.id.btn_challenge_continue).performClick();
        assertEquals("True", awaitResult(hunt, "21").form.get("challenge_completed"));
        // the treasure's next challenge follows
        idle(100);
        assertEquals("22", nextStarted(hunt, ChallengeBase.class).getStringExtra("CHALLENGE_ID"));
    }

    @Test
    public void pictureChallengeUploadsItsPictureAndSavesItToTheGallery() throws Exception {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters");
        mSteps.walkTo(RED_ROCKS);
        ChallengeBase memory = mSteps.firstChallenge(hunt).get();
        // Challenge 22 only opens after 21, so the memory game is won first.
        winMemoryGame(memory);
        memory.findViewById(R.id.btn_challenge_continue).performClick();
        idle(100);
        ChallengeBase challenge = mSteps.open(nextStarted(hunt, ChallengeBase.class), ChallengeBase.class).get();
        // The hint text is reused below as the prefix of the gallery picture's name.
        assertEquals("Your team at the red rocks", text(challenge, R.id.upload_picture_hint));

        // the phone's camera app takes the picture into the file the challenge offers
        String authority = mSteps.app.getPackageName() + ".fileprovider";
        // The provider is created from the ProviderInfo that the package manager resolves for the
        // authority, so content-resolver queries on that authority reach it.
        Robolectric.buildContentProvider(UploadPictureProvider.class).create(mSteps.app.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA));
        // A resolvable ACTION_IMAGE_CAPTURE handler is registered so that the challenge has an app
        // to start when the camera button is tapped.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.android.camera";
        cameraApp.activityInfo.name = "com.android.camera.Camera";
        shadowOf(mSteps.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        challenge.findViewById(R.id.btn_open_camera).performClick();
        Intent capture = shadowOf(challenge).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(authority, output.getAuthority());
        // The offered URI names the file after the challenge id: "22" becomes "22.jpg".
        try (Cursor named = mSteps.app.getContentResolver().query(output, null, null, null, null)) {
            assertTrue(named.moveToFirst());
            assertEquals("22.jpg", named.getString(named.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        // Stands in for the camera app by writing a blue 320×240 picture to the file under
        // upload/<instance id>/ that the offered URI names.
        org.apache.commons.io.FileUtils.writeByteArrayToFile(new File(LfyResource.getStorageRootPath(), "upload/" + hunt.mGameInstanceId + "/22.jpg"),
                CameraFeed.scene(Color.BLUE, 320, 240));
        // Again there is no data intent; the challenge has to read the file it offered.
        shadowOf(challenge).receiveResult(capture, Activity.RESULT_OK, null);
        idle(100);
        assertEquals(View.VISIBLE, challenge.findViewById(R.id.upload_picture_result).getVisibility());
        assertEquals(View.GONE, challenge.findViewById(R.id.btn_open_camera).getVisibility());

        // it offers to save the picture to the gallery
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog is what leads to SaveToGalleryService being started.
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        idle(100);
        Intent save = shadowOf(mSteps.app).getNextStartedService();
        // Other services may have been started first; they are skipped until the gallery service's
        // intent is found.
        while (!SaveToGalleryService.class.getName().equals(save.getComponent().getClassName())) {
            save = shadowOf(mSteps.app).getNextStartedService();
        }
        // The intent service is run synchronously on the test thread, so its MediaStore insert
        // exists once this line returns.
        Robolectric.buildIntentService(SaveToGalleryService.class, save).create().handleIntent();
        // The gallery name starts with the challenge hint followed by ": ".
        assertTrue(savedToGallery().startsWith("Your team at the red rocks: "));

        challenge.findViewById(R.id.btn_challenge_continue).performClick();
        CmsServer.Request sent = awaitResult(hunt, "22");
        assertEquals("True", sent.form.get("challenge_completed"));
        assertTrue(sent.files.get("image").length > 0);
    }

    @Test
    public void resultSentWhileTheServerIsDownIsKeptAndSentLater() throws Exception {
        TreasureHuntActivity hunt = mSteps.startedGame("Otters");
        mSteps.walkTo(LOOKOUT);
        ChallengeBase challenge = mSteps.firstChallenge(hunt).get();
        // Baseline count; the request made while the server is unreachable must not raise it.
        int before = CMS.server().requestCount(RESULTS);

        // Points the SDK at a loopback port that the test expects to refuse the request.
        LfyMaster.getInstance().setServerPath("http://127.0.0.1:9");
        pageNavigates(page(challenge), "cynovik://challenge_completed?correct=true");
        challenge.findViewById(R.id.btn_challenge_continue).performClick();
        idle(100);
        // the request waits in the file that outlives the app
        File persisted = new File(LfyResource.getFilesRootPath(), "persisted-requests");
        // The result must sit as the head of a Queue serialized in persisted-requests under the
        // files root.
        Await.until("request persisted", () -> FileUtils.readObjectFromFile(persisted) instanceof Queue
                && ((Queue<?>) FileUtils.readObjectFromFile(persisted)).peek() instanceof GameBaseActivity.ChallengeResultRequest);
        assertEquals(before, CMS.server().requestCount(RESULTS));

        // Once the real base URL is restored, the queued request goes out with no further tap.
        LfyMaster.getInstance().setServerPath(CMS.baseUrl());
        assertEquals("True", awaitResult(hunt, "11").form.get("challenge_completed"));
        // After a successful send the persisted queue is written back empty.
        Await.until("queue emptied", () -> ((Queue<?>) FileUtils.readObjectFromFile(persisted)).isEmpty());
    }

    // ---- helpers ----

    private static WebView page(ChallengeBase challenge) {
        return (WebView) ((ViewGroup) challenge.findViewById(R.id.fragment_container)).getChildAt(0);
    }

    /** Calls a method of the page's LfyHtmlChallenge bridge, as the page's script does. */
    private static String bridge(WebView page, String name) throws Exception {
        // The bridge is looked up by the name the page's script uses, and its method is then
        // called reflectively with no arguments.
        Object bridge = shadowOf(page).getJavascriptInterface("LfyHtmlChallenge");
        Method method = bridge.getClass().getMethod(name);
        // setAccessible lets the call through even when the bridge's class is not public.
        method.setAccessible(true);
        return (String) method.invoke(bridge);
    }

    /** The page's script leaves for a link (the web view asks its client first). */
    @SuppressWarnings("deprecation")
    private static void pageNavigates(WebView page, String url) {
        // Only the client's decision is triggered and its return value is ignored; the 100 ms idle
        // lets the result screen it posts appear.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        idle(100);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<MemoryCardView> cards(ChallengeBase challenge) {
        ViewGroup grid = challenge.findViewById(R.id.card_grid);
        List<MemoryCardView> cards = new ArrayList<>();
        // Only MemoryCardView children are taken; any other views in the grid are skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof MemoryCardView) {
                cards.add((MemoryCardView) grid.getChildAt(i));
            }
        }
        return cards;
    }

    /** Turns the cards over pair by pair (the player remembers the colours). */
    private static void winMemoryGame(ChallengeBase challenge) {
        // Cards are grouped by tag, and each tag must have at least two cards for get(1) below;
        // LinkedHashMap keeps grid order.
        Map<Object, List<MemoryCardView>> pairs = new LinkedHashMap<>();
        for (MemoryCardView card : cards(challenge)) {
            pairs.computeIfAbsent(card.getTag(), k -> new ArrayList<>()).add(card);
        }
        for (List<MemoryCardView> pair : pairs.values()) {
            pair.get(0).performClick();
            // 600 ms of looper time passes after each flip before the next tap and before the
            // check.
            idle(600);
            pair.get(1).performClick();
            idle(600);
            assertTrue(pair.get(0).isOpened() && pair.get(1).isOpened());
        }
        idle(100);
    }

    /** The name of the last picture added to the gallery (MediaStore images). */
    private String savedToGallery() {
        String name = null;
        // The last matching insert wins, so the newest gallery picture is returned.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(mSteps.app.getContentResolver()).getInsertStatements()) {
            if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())) {
                name = insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            }
        }
        // With no insert this returns "null" as text, so callers' startsWith checks fail rather
        // than throw.
        return String.valueOf(name);
    }

    /** The result of the challenge this hunt's team sent, once the server has it. */
    private static CmsServer.Request awaitResult(TreasureHuntActivity hunt, String challengeId) {
        Await.until("result of challenge " + challengeId, () -> {
            // Only the latest request is checked, so a later result for another challenge would
            // keep this waiting.
            CmsServer.Request last = CMS.server().lastRequest(RESULTS);
            return last != null && challengeId.equals(last.form.get("challenge_id"))
                    && String.valueOf(hunt.mGameInstanceId).equals(last.form.get("game_instance_id"));
        });
        return CMS.server().lastRequest(RESULTS);
    }
}

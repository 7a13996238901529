/*
 * One test drives the offline indoor game INDOORGAME2002 through a full round. Tapping a locked
 * region only shows a popup, while tapping an open region completes it and scores. From the
 * content screen the region's challenge starts; the challenge result is posted on the EventBus and
 * updates the score and the challenge status on both screens. Finally the guide activity is
 * reopened to confirm the progress was kept on the device.
 */
package com.cynovik.museum;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.cynovik.guide.R;
import com.cynovik.guide.game.challenge.ChallengeBase;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.guide.util.EventBus;
import com.cynovik.museum.view.FloorMapView;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.cynovik.museum.IndoorTesting.floorView;
import static com.cynovik.museum.IndoorTesting.idle;
import static com.cynovik.museum.IndoorTesting.nextStarted;
import static com.cynovik.museum.IndoorTesting.start;
import static com.cynovik.museum.IndoorTesting.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The offline indoor game 2002 (code INDOORGAME2002) of the CMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IndoorGameTest {
    /**
     * Starts the CMS server once for the class, since the game item is downloaded from it.
     */
    @ClassRule
    public static final CmsRule CMS = new CmsRule();

    @Test
    public void regionChallengeEarnsPointsAndCompletesRegion() {
        // The item must be downloaded before the game can start.
        LfyCatalogItem item = IndoorTesting.download("INDOORGAME2002");
        ActivityController<IndoorGuideActivity> controller = start(IndoorGuideActivity.class,
                IndoorGuideActivity.startGame(IndoorTesting.host(), item, item.getLocale("en"), "Puffins", null, false));
        // The controller is kept so the activity can later be taken through its lifecycle to
        // destruction.
        IndoorGuideActivity guide = controller.get();
        FloorMapView map = (FloorMapView) floorView(guide);

        // the trilobite (11..18 x 7..13 m) is locked until found
        tap(map, 15.5f / 22, 11f / 17);
        // The tap point is given as fractions, 15.5/22 and 11/17; read as metres (15.5, 11), it
        // lies inside the trilobite's 11..18 x 7..13 box, so the popup is the locked region's.
        Dialog locked = ShadowDialog.getLatestDialog();
        assertEquals(guide.getString(R.string.future_pin_popup_snippet),
                ((TextView) locked.findViewById(android.R.id.message)).getText().toString());
        // The popup must be dismissed so the next check sees no screen started by it.
        locked.dismiss();
        // A locked region starts no screen.
        assertNull(nextStarted(guide));

        // the ammonite (2..9 x 2..7 m): found on opening, 10 points
        tap(map, 6.5f / 22, 5.5f / 17);
        // The ammonite tap (6.5, 5.5 in metres) lies inside 2..9 x 2..7, so it opens content 0,
        // which becomes completed.
        IndoorRegion ammonite = (IndoorRegion) guide.getContent(0);
        assertTrue(ammonite.isCompleted());
        // Opening the region alone gives 10 points.
        assertEquals(10, guide.getGameProgress().getTeamScore());
        // The region's challenge is still unfinished after opening.
        assertEquals(guide.getString(R.string.challenge_status_unfinished), guide.getChallengeStatus(ammonite).getStatusString());
        IndoorContentActivity content = start(IndoorContentActivity.class, nextStarted(guide)).get();
        TextView challengeStatus = content.findViewById(R.id.hint_challenge_status);
        // The content screen shows the same unfinished status as the guide.
        assertEquals(guide.getString(R.string.challenge_status_unfinished), challengeStatus.getText().toString());

        // Clicking the challenge area starts the challenge screen through the guide.
        content.findViewById(R.id.challenge_container).performClick();
        Intent challenge = nextStarted(guide);
        assertEquals(ChallengeBase.class.getName(), challenge.getComponent().getClassName());
        assertEquals("minigame_color_memory", challenge.getStringExtra("CHALLENGE_TYPE"));
        assertEquals("11", challenge.getStringExtra("com.cynovik.treasurehunt.TREASURE_ID"));
        assertEquals("1101", challenge.getStringExtra("CHALLENGE_ID"));
        // The extras name the challenge type, the treasure id "11", the challenge id "1101" and
        // game instance 2002.
        assertEquals(2002, challenge.getIntExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", 0));

        // the challenge screen reports a correct answer
        EventBus.getInstance().post(new ChallengeBase.ChallengeResultEvent(
                new ChallengeBase.ChallengeResult(true, false, null, null, null), false, false));
        // Gives the main thread time to deliver the posted result before the score is read.
        idle(100);
        // The correct answer adds 20, taking the score from 10 to 30.
        assertEquals(30, guide.getGameProgress().getTeamScore());
        NewChallengeStatus status = guide.getChallengeStatus(ammonite);
        // No challenge of the region is left unfinished.
        assertEquals(0, status.getUnfinished());
        assertEquals(guide.getString(R.string.challenge_completed), status.getStatusString());
        // the content screen hears of it
        assertEquals(status.getStatusString(), challengeStatus.getText().toString());
        // Destroys the guide, so what follows can only come from kept progress.
        controller.pause().stop().destroy();

        // the progress is kept for the next time the game opens
        guide = start(IndoorGuideActivity.class, guide.getIntent()).get();
        // The reopened guide, started from the same intent, restores score 30.
        assertEquals(30, guide.getGameProgress().getTeamScore());
        assertTrue(((IndoorRegion) guide.getContent(0)).isCompleted());
        // The challenge status, looked up here by index 0, stays completed after reopening.
        assertEquals(0, guide.getChallengeStatus(0).getUnfinished());
    }
}

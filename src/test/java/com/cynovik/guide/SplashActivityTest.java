/*
 * Checks that the launcher entry is SplashActivity, that after its splashes it starts the MAIN
 * action of its own package with a cleared task, and that an invitation code extra is kept for the
 * main screen.
 */
package com.cynovik.guide;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void splashSequenceOpensTheMainActionOfItsOwnPackage() {
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();

        // At 1.5 s nothing has started yet; after that the clock moves a second at a time, for at
        // most 30 s, until the first activity starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull("still showing the splashes", shadowOf(mApp).peekNextStartedActivity());
        for (int i = 0; i < 30 && shadowOf(mApp).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        Intent main = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(main);
        assertEquals("com.cynovik.intent.action.MAIN", main.getAction());
        // The intent is pinned to the app's package and must resolve to MainActivity.
        assertEquals("com.cynovik.guide.fundycliffsgeopark", main.getPackage());
        assertEquals(MainActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void invitationCodeExtraIsKeptForTheMainScreen() {
        Intent intent = new Intent(mApp, SplashActivity.class).putExtra("invitation_code", "GAME3001");
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        // The code is read during setup and kept in a static field on GuideApp.
        assertEquals("GAME3001", GuideApp.sBranchInvitation);
    }
}

/*
 * The host's part of starting the app here: Robolectric stands in for the Android system. It starts
 * the CMS stand-in on loopback, launches the app through its launcher intent, runs the main looper
 * through the splash sequence, follows each activity the app starts, and prints the resumed activity
 * and the texts it shows. Run it with the README's start command.
 */
package stubs.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.android.AndroidHost;
import stubs.cms.CmsServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static CmsServer sServer;

    /** The app reads the CMS address when it is created, so the server starts before that. */
    @ClassRule
    public static final ExternalResource CMS = new ExternalResource() {
        @Override
        protected void before() {
            sServer = CmsServer.start(new File(System.getProperty("content.dir", "stubs/content")));
            System.setProperty("cms.server", sServer.baseUrl());
        }

        @Override
        protected void after() {
            sServer.stop();
        }
    };

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.bindServices(app);
        System.out.println("CMS stand-in at " + sServer.baseUrl());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(launcher);
        for (int hop = 0; hop < 5; hop++) {
            run(activity, 15);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            System.out.println("app starts: " + next);
            activity = launch(next);
        }
        run(activity, 5);
        System.out.println("resumed activity: " + activity.getClass().getName());
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("texts on screen: " + texts);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        String name = info != null ? info.activityInfo.name : intent.getComponent().getClassName();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        System.out.println("started " + name);
        return controller.get();
    }

    /** Runs the main looper for the given seconds of app time, letting background work finish between steps. */
    private static void run(Activity activity, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}

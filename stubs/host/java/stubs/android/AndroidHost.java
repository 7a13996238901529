/*
 * Stand-in for the Android system's part that Robolectric leaves to the test host: binding the
 * app's own bound services (Robolectric calls onServiceConnected only with a binder it was given).
 */
package stubs.android;

import android.app.Application;
import android.content.ComponentName;

import com.cynovik.downloader.service.DownloadService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private AndroidHost() {
    }

    /** Binds the download service as the system would: created on first bind, in the app's process. */
    public static void bindServices(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
    }
}

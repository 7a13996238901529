/*
 * Stand-in (Robolectric shadow) for MapsInitializer's call into the Play services app: the
 * stand-in answers, so the camera update and bitmap descriptor factories get their delegates.
 */
package stubs.play;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MapsInitializer.class, isInAndroidSdk = false)
public class ShadowMapsInitializer {
    @Implementation
    protected static synchronized int initialize(Context context) {
        return initialize(context, null, null);
    }

    @Implementation
    protected static synchronized int initialize(Context context, MapsInitializer.Renderer preferred,
                                                 OnMapsSdkInitializedCallback callback) {
        PlayServices.initialize();
        if (callback != null) {
            callback.onMapsSdkInitialized(preferred != null ? preferred : MapsInitializer.Renderer.LEGACY);
        }
        return ConnectionResult.SUCCESS;
    }
}

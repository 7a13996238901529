/*
 * Stand-in (Robolectric shadow) for the Play services map behind MapView: the view itself is the
 * map surface, and getMapAsync hands the callback the GoogleMap of a StandInMap on the next turn
 * of the main looper.
 */
package stubs.play;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowMapView {
    @RealObject
    private MapView mView;

    @Implementation
    protected void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        new Handler(Looper.getMainLooper()).post(
                () -> callback.onMapReady(StandInMap.forHost(mView, mView, null).getGoogleMap()));
    }
}

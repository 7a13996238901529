/*
 * Stand-in (Robolectric shadow) for the Play services location clients: LocationServices hands
 * out the fused location and settings stand-ins, which answer from the location the host set
 * through Robolectric's LocationManager.
 */
package stubs.play;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocation(context);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocation(activity);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        return new LocationSettings(context);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return new LocationSettings(activity);
    }
}

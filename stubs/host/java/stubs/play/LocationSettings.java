/*
 * Stand-in for the Play services location settings check (SettingsClient): it answers from the
 * platform's location settings the host set through Robolectric's LocationManager
 * (ShadowLocationManager.setLocationEnabled / setProviderEnabled). High accuracy needs GPS, other
 * requests any provider; otherwise the check fails with a ResolvableApiException whose resolution
 * opens the system's location settings.
 */
package stubs.play;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

final class LocationSettings implements SettingsClient {
    private final Context mContext;

    LocationSettings(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = mContext.getSystemService(LocationManager.class);
        List<String> all = lm.getAllProviders();
        boolean on = lm.isLocationEnabled();
        boolean gpsPresent = all.contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = all.contains(LocationManager.NETWORK_PROVIDER);
        boolean gps = on && gpsPresent && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = on && networkPresent && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean satisfied = true;
        for (LocationRequest r : requests(request)) {
            if (r.getPriority() == Priority.PRIORITY_HIGH_ACCURACY) {
                satisfied &= gps;
            } else if (r.getPriority() != Priority.PRIORITY_PASSIVE) {
                satisfied &= gps || network;
            }
        }
        // Bluetooth LE is always reported absent and unusable here, whatever the device has.
        LocationSettingsStates states = new LocationSettingsStates(gps, network, false, gpsPresent, networkPresent, false);
        if (satisfied) {
            // The task comes back already complete, whereas Play services completes it later,
            // after its own check.
            return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, states)));
        }
        PendingIntent settings = PendingIntent.getActivity(mContext, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                "Location settings are not satisfied", settings)));
    }

    /** The location requests of a settings request (its only List field). */
    @SuppressWarnings("unchecked")
    private static List<LocationRequest> requests(LocationSettingsRequest request) {
        for (Field f : LocationSettingsRequest.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                try {
                    f.setAccessible(true);
                    return (List<LocationRequest>) f.get(request);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return Collections.emptyList();
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        // Returns null here, where the real settings client returns its API key.
        return null;
    }
}

/*
 * Stand-in for the Play services fused location provider (FusedLocationProviderClient): it fuses
 * the platform's location providers, whose fixes the host sets through Robolectric's
 * LocationManager (ShadowLocationManager.simulateLocation). The last location is the newest fix
 * of the enabled providers; updates forward the providers' fixes as LocationResults, at most
 * maxUpdates of them.
 */
package stubs.play;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

final class FusedLocation implements FusedLocationProviderClient {
    // the service keeps the app's callbacks, whichever client registered them
    private static final Map<LocationCallback, List<LocationListener>> sUpdates =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final Context mContext;

    FusedLocation(Context context) {
        mContext = context.getApplicationContext();
    }

    static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The newest fix of the enabled providers, or null when location is off or nothing is known. */
    static Location lastKnown(Context context) {
        LocationManager lm = context.getSystemService(LocationManager.class);
        if (!lm.isLocationEnabled()) {
            return null;
        }
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                best = l;
            }
        }
        return best;
    }

    private static SecurityException noPermission() {
        return new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION "
                + "permission to perform any location operations.");
    }

    @Override
    public Task<Location> getLastLocation() {
        return hasPermission(mContext) ? Tasks.forResult(lastKnown(mContext)) : Tasks.forException(noPermission());
    }

    @Override
    public Task<Location> getLastLocation(LastLocationRequest request) {
        return getLastLocation();
    }

    /**
     * The priority and the cancellation token are ignored: this stub answers at once with the same
     * newest known fix as getLastLocation, or null, whereas Play services' getCurrentLocation
     * obtains a fresh location.
     */
    @Override
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        return getLastLocation();
    }

    @Override
    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        return getLastLocation();
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (!hasPermission(mContext)) {
            return Tasks.forException(noPermission());
        }
        if (looper == null) {
            looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()");
            }
        }
        removeLocationUpdates(callback);
        LocationManager lm = mContext.getSystemService(LocationManager.class);
        List<String> providers = new ArrayList<>();
        switch (request.getPriority()) {
            case Priority.PRIORITY_PASSIVE:
                providers.add(LocationManager.PASSIVE_PROVIDER);
                break;
            case Priority.PRIORITY_LOW_POWER:
                providers.add(LocationManager.NETWORK_PROVIDER);
                break;
            default:
                providers.add(LocationManager.GPS_PROVIDER);
                providers.add(LocationManager.NETWORK_PROVIDER);
        }
        final int[] delivered = {0};
        List<LocationListener> listeners = new ArrayList<>();
        for (String provider : providers) {
            if (!lm.getAllProviders().contains(provider)) continue;
            LocationListener listener = location -> {
                if (delivered[0] >= request.getMaxUpdates()) return;
                delivered[0]++;
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                if (delivered[0] >= request.getMaxUpdates()) removeLocationUpdates(callback);
            };
            lm.requestLocationUpdates(provider, request.getMinUpdateIntervalMillis(),
                    request.getMinUpdateDistanceMeters(), listener, looper);
            listeners.add(listener);
        }
        sUpdates.put(callback, listeners);
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> listeners = sUpdates.remove(callback);
        if (listeners != null) {
            LocationManager lm = mContext.getSystemService(LocationManager.class);
            for (LocationListener l : listeners) lm.removeUpdates(l);
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<LocationAvailability> getLocationAvailability() {
        return unsupported();
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) {
        return unsupported();
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, com.google.android.gms.location.LocationListener l, Looper looper) {
        return unsupported();
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, com.google.android.gms.location.LocationListener l) {
        return unsupported();
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        return unsupported();
    }

    @Override
    public Task<Void> removeLocationUpdates(com.google.android.gms.location.LocationListener l) {
        return unsupported();
    }

    @Override
    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        return unsupported();
    }

    @Override
    public Task<Void> flushLocations() {
        return unsupported();
    }

    @Override
    public Task<Void> setMockLocation(Location location) {
        return unsupported();
    }

    @Override
    public Task<Void> setMockMode(boolean mockMode) {
        return unsupported();
    }

    /**
     * Null in this stub; the Play services client returns its API key.
     */
    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        return null;
    }

    /**
     * Every overload routed here fails its task with UnsupportedOperationException, while Play
     * services implements them (availability, executor and listener updates, pending intents,
     * flush and mock modes).
     */
    private static <T> Task<T> unsupported() {
        return Tasks.forException(new UnsupportedOperationException("not part of the fused location stand-in"));
    }
}

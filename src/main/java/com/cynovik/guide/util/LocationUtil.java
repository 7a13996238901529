/*
 * Wraps the fused location provider and the settings client, whose calls return Tasks or use
 * callbacks, as RxJava Maybe and Observable sources, and adds a permission check. currentLocation
 * combines the others. It tries the cached last location first, and when that is missing or fails,
 * it waits for the first fix of a one-update request.
 */
package com.cynovik.guide.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import permissions.dispatcher.PermissionUtils;

public class LocationUtil {
    @SuppressLint("MissingPermission")
    public static Maybe<Location> lastLocation(FusedLocationProviderClient locationProviderClient) {
        // A null cached location completes empty instead of emitting, so callers can fall back
        // with switchIfEmpty.
        return Maybe.create(emitter -> locationProviderClient.getLastLocation()
            .addOnSuccessListener(location -> {
                if (location != null) {
                    emitter.onSuccess(location);
                } else {
                    emitter.onComplete();
                }
            })
            .addOnFailureListener(emitter::onError));
    }

    /**
     * Balanced power, a single update, a 10 s interval and a 100 ms fastest interval; shared by
     * every currentLocation call.
     */
    private static final LocationRequest CURRENT_LOCATION_REQUEST = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setNumUpdates(1)
            .setInterval(10 * 1000)
            .setFastestInterval(100);

    @SuppressLint("MissingPermission")
    public static Maybe<Location> currentLocation(FusedLocationProviderClient locationProviderClient) {
        // onErrorComplete turns a failed lookup into empty, so an error from the last-location
        // query never reaches the caller; only the update stream can fail here.
        return lastLocation(locationProviderClient).onErrorComplete().switchIfEmpty(
                updates(locationProviderClient, CURRENT_LOCATION_REQUEST).firstElement());
    }

    public static Maybe<LocationSettingsResponse> checkSettings(SettingsClient settingsClient, LocationSettingsRequest request) {
        // Emits the response on success or the Task's exception as an error; it never completes
        // empty.
        return Maybe.create(emitter -> settingsClient.checkLocationSettings(request)
                .addOnSuccessListener(emitter::onSuccess)
                .addOnFailureListener(emitter::onError));
    }

    @SuppressLint("MissingPermission")
    public static Observable<Location> updates(FusedLocationProviderClient locationProviderClient, LocationRequest locationRequest) {
        // The callback is removed only when a result arrives after the subscriber has disposed,
        // not at the moment of disposal.
        return Observable.create(emitter -> locationProviderClient.requestLocationUpdates(locationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (emitter.isDisposed()) {
                    locationProviderClient.removeLocationUpdates(this);
                    return;
                }
                // Results without a last location are skipped.
                if (locationResult != null && locationResult.getLastLocation() != null) {
                    emitter.onNext(locationResult.getLastLocation());
                }
            }
        }, null));
    }

    public static boolean hasLocationPermission(Context context) {
        // True only when both coarse and fine location are granted.
        return PermissionUtils.hasSelfPermissions(context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }
}

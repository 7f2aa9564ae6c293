/*
 * Stand-in for Google Play services location
 * (com.google.android.gms.location.FusedLocationProviderClient), which is not served here. It hands
 * on to the platform's android.location.LocationManager: the last location is the newest last-known
 * fix of the enabled providers. When no provider has one yet, the task waits for the next fix of an
 * enabled provider (GPS first, then network); with no provider enabled it succeeds with null.
 * Without the location permission the task fails with the SecurityException. Location updates come
 * from the first enabled provider (GPS first, then network) until the request's number is reached
 * or the callback is removed.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        final TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            Location newest = null;
            for (String provider : locationManager.getProviders(true)) {
                Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            }

            String waitProvider = null;
            if (newest == null) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    waitProvider = LocationManager.GPS_PROVIDER;
                } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    waitProvider = LocationManager.NETWORK_PROVIDER;
                }
            }

            if (waitProvider == null) {
                source.setResult(newest);
            } else {
                // Play services' getLastLocation completes at once with its cached fix or null,
                // while here the task stays open until this one fix arrives and never completes if
                // none does.
                locationManager.requestSingleUpdate(waitProvider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        source.setResult(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public void requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!locationManager.isProviderEnabled(provider)) {
            return;
        }
        LocationListener listener = new LocationListener() {
            private int updates;

            @Override
            public void onLocationChanged(Location location) {
                if (++updates >= request.numUpdates) {
                    removeLocationUpdates(callback);
                }
                callback.onLocationResult(new LocationResult(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listeners.put(callback, listener);
        // Minimum time and distance of 0 ask for every fix, and the request's interval and
        // priority are not read; Play services paces and sources updates by them, and its
        // requestLocationUpdates returns a Task, unlike this void method.
        locationManager.requestLocationUpdates(provider, 0, 0, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}

/*
 * Stand-in for Google Play services location (com.google.android.gms.location.SettingsClient), which
 * is not served here. The check always succeeds and reports the platform LocationManager's provider
 * states; it does not offer to change them.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {

    private final LocationManager locationManager;

    SettingsClient(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        boolean gpsUsable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        source.setResult(new LocationSettingsResponse(new LocationSettingsStates(gpsUsable)));
        return source.getTask();
    }
}

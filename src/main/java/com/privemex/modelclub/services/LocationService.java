/*
 * A started service that checks the device's location settings once it is created. When GPS is
 * usable and fine location permission is granted, it reads the last known fix. The fix is only
 * logged when non-null and is kept nowhere. Numbered log markers trace each step from onCreate
 * through onSuccess.
 */
package com.privemex.modelclub.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

import unnamed.DebugLog;

public class LocationService extends Service implements OnSuccessListener<Location> {

    private FusedLocationProviderClient locationClient;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before the settings check, so requestLocationUpdates can use it; that method is
        // reached only from the check's success listener.
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // The builder carries no location requests. The failed case of the settings check has no
        // listener and ends the chain silently.
        LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder();

        // Updates are requested only when getLocationSettingsStates().isGpsUsable() is true. Otherwise the
        // service only logs.
        LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequestBuilder.build()).addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {

            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResult) {
                if (locationSettingsResult.getLocationSettingsStates().isGpsUsable()) {
                    DebugLog.error("__3__");
                    checkSettingsAndRequestLocation();
                }
                else {
                    DebugLog.error("GPS is Off");
                }
            }
        });
    }

    /**
     * From API 23 the permission is a run-time grant, and a missing grant logs __5_1__ and stops.
     * Below API 23 the call goes straight on, and requestLocationUpdates checks the permission
     * again.
     */
    private void checkSettingsAndRequestLocation(){
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
            DebugLog.error("__4__");
            if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED ) {
                DebugLog.error("__5__");
                requestLocationUpdates();
            }
            else{
                DebugLog.error("__5_1__");
            }
        }
        else {
            DebugLog.error("__5__");
            requestLocationUpdates();
        }
    }

    private void requestLocationUpdates() {
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ) {
            DebugLog.error("__6__");
            locationClient.getLastLocation().addOnSuccessListener(this);
        }
    }

    /**
     * Receives the result of getLastLocation; null means no fix is cached.
     */
    @Override
    public void onSuccess(Location location) {
        DebugLog.error("__7__");
        if( location != null ){
            DebugLog.error("__LL__");
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

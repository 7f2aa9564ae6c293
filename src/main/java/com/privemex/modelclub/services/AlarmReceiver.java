/*
 * Each alarm delivery re-arms a one-shot wakeup alarm ten seconds ahead. If the user passes the
 * profile checks while the app is in the background, it also reads the last known location. A fix
 * is used only when at least three hours have passed since the last search and the device is at
 * least 1000 m from the stored point. The stored point and time are then updated, the Settings row
 * is fetched, and its Foursquare values drive a venue search. Any venues found become a
 * notification that opens Dispatcher. Fields carry the context, location client and fix between
 * these asynchronous callbacks.
 */
package com.privemex.modelclub.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.privemex.modelclub.parse.parseclasses.ParseSettings;
import com.privemex.modelclub.ui.activities.Dispatcher;
import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.UserRepository;
import unnamed.Venue;
import unnamed.VenueSearchCallback;
import unnamed.VenueSearchResponse;
import unnamed.VenueSearchTask;

/**
 * Belli aralıklarla konumu kontrol eder ve gerektiğinde check-in için yakındaki
 * Foursquare venue'larını bildirim olarak gösterir.
 */
public class AlarmReceiver extends BroadcastReceiver implements OnSuccessListener<Location> {

    /**
     * Created in onReceive only when the check-in conditions pass; requestLocationUpdates
     * dereferences it, so it can run only after this is set.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * The context of the latest delivery; showVenueNotification reads resources and colors through
     * this field rather than its parameter, so onReceive sets it before any fetch starts.
     */
    private Context context;

    /**
     * The last fix delivered to onSuccess(Location). The settings and venue callbacks read its
     * coordinates.
     */
    private Location lastLocation = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        DebugLog.error("ALARM RECEIVER KICKED IN.....");

        // Called before any condition, so the alarm chain continues even on deliveries that do
        // nothing else.
        scheduleAlarm(context);

        this.context = context;

        if( canCheckIn() && !AppSettings.getInstance().isAppInForeground()) {

            locationClient = LocationServices.getFusedLocationProviderClient(context);

            // No location requests are added, so the check only reports the current settings
            // states. No failure listener is attached: a failed check ends this delivery's work.
            LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder();

            // Updates are requested only when getLocationSettingsStates().isGpsUsable() is true. Otherwise
            // the receiver only logs.
            LocationServices.getSettingsClient(context).checkLocationSettings(locationSettingsRequestBuilder.build()).addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {

                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResult) {
                    if (locationSettingsResult.getLocationSettingsStates().isGpsUsable()) {
                        requestLocationIfPermitted(context);
                    }
                    else {
                        DebugLog.error("GPS is Off");
                    }
                }
            });
        }
        else{
            DebugLog.error("Check-in spotlarını çekmeye gerek yok ..");
        }
    }

    /**
     * Check-in spotlarını çekmek için gereken koşulları kontrol eder.
     * Hatalar yakalanır, bu durumda false döner.
     */
    private boolean canCheckIn(){
        // Stays false unless both the login test and the profile test below succeed, so any
        // exception along the way yields false.
        boolean result = false;

        try{
            // Example: a user who needs an email, is not anonymous and has no Facebook link gets
            // false here before the other tests run.
            if( UserRepository.getInstance().needsEmail() && !AppSettings.getInstance().isAnonymous() && !UserRepository.getInstance().isFacebookLinked() ){
                return false;
            }
            boolean userLogined = false;
            boolean hasProfilePointer = false;
            // Separate try blocks let a failing read leave only its own flag false; either flag
            // being false still makes the result false.
            try {
                String currentUserstring = UserRepository.getInstance().getCurrentUserString();
                userLogined = currentUserstring != null && !currentUserstring.isEmpty();
                DebugLog.error( "__OK_1_: " + userLogined);
            }
            catch (Exception e1){
                DebugLog.logException(e1);
                DebugLog.error( "__OK_2_: " + userLogined);
            }

            try{
                hasProfilePointer = UserRepository.getInstance().getParseUser().getParseObject(D129523.lookup(25)) != null;
                DebugLog.error( "__HP_1_: " + userLogined);
            }
            catch (Exception e1){
                DebugLog.logException(e1);
                DebugLog.error( "__HP_1_: " + userLogined);
            }

            if( userLogined && hasProfilePointer){
                result = true;
            }
        }
        catch (Exception e){
            DebugLog.logException(e);
        }

        return result;
    }

    /**
     * Enables this receiver component and sets one alarm that broadcasts to it 10,000 ms of
     * elapsed time from now. Because onReceive calls this on each delivery, the alarm repeats
     * about every ten seconds.
     */
    public void scheduleAlarm(Context context) {

        // Bu receiver'ı etkin tut.
        ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // Get the AlarmManager service
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Alarm tetiklendiğinde bu broadcast kullanılacak.
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Request code 0 with the same explicit intent gives a matching PendingIntent each time,
        // so AlarmManager.set replaces a pending alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Elapsed realtime counts from boot, including sleep, so wall-clock changes don't shift
        // the alarm. Example: elapsedRealtime 5,000,000 ms gives a trigger at 5,010,000 ms.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() +  10000,
                pendingIntent);
    }

    private void requestLocationIfPermitted(Context context){
        // From API 23 location permission is a run-time grant, so a missing grant skips the read
        // here; older versions go straight on.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
            if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ) {
                requestLocationUpdates(context);
            }
        }
        else {
            requestLocationUpdates(context);
        }
    }

    private void requestLocationUpdates(Context context) {
        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ) {
            // The cached last fix goes to onSuccess(Location) on this receiver and may be null
            // when none is known.
            locationClient.getLastLocation().addOnSuccessListener(this);
        }
    }

    /**
     * Applies the time and distance gates to a non-null fix, records it as the new reference
     * point, then fetches Settings to start the venue search; a null fix does nothing.
     */
    @Override
    public void onSuccess(Location location) {
        if( location != null ){
            this.lastLocation = location;
            // Starts at exactly 1000, so when no point is stored the later dist < 1000 test fails
            // and the distance gate lets the fix through.
            float dist = 1000.0f;
            Location clientLocation = new Location( location.getProvider() );
            // A stored coordinate of -1000 marks that no point has been saved yet.
            if( AppSettings.getInstance().getLastCsLat() != -1000.0f && AppSettings.getInstance().getLastCsLng() != -1000.0f ){

                clientLocation.setLatitude( AppSettings.getInstance().getLastCsLat() );
                clientLocation.setLongitude( AppSettings.getInstance().getLastCsLng() );

                dist = this.lastLocation.distanceTo( clientLocation );
                DebugLog.error("DIST: " + dist);
            }

            // 3 saat
            if( ( System.currentTimeMillis() - AppSettings.getInstance().getLastCsTime() ) < (3 * 60 * 60 * 1000) ){
                // 3 * 60 * 60 * 1000 = 10,800,000 ms. Example: a search two hours ago gives
                // 7,200,000 ms, so the fix is dropped and the stored point and time stay
                // unchanged.
                DebugLog.error("Ne yapacam Spamlayacak mısın beni ??");
                return;
            }

            // Checked after the time gate. Example: a stored point 600 m away gives dist 600 and
            // stops here, while 1500 m passes.
            if( dist < 1000 ){
                DebugLog.error("He amk sürekli adama notification at..");
                return;
            }

            // Stored before the Settings fetch, so a failed fetch or an empty result still counts
            // as a search for both gates. Coordinates are narrowed to float.
            AppSettings.getInstance().setLastCsLat( (float) lastLocation.getLatitude() );
            AppSettings.getInstance().setLastCsLng( (float) lastLocation.getLongitude() );
            AppSettings.getInstance().setLastCsTime(System.currentTimeMillis());

            ParseSettings.createQuery().findInBackground(new FindCallback<ParseSettings>() {
                @Override
                public void done(List<ParseSettings> settings, ParseException e) {
                    if ( e == null ){
                        try {
                            // An empty result makes get(0) throw; the catch below logs it and no
                            // search runs.
                            ParseSettings queriedSettings = settings.get( 0 );

                            // Uses the row's foursquareSearchUrl when that key is present, and
                            // otherwise the default Foursquare search address.
                            String searchUrl = ParseSettings.serviceUrl(queriedSettings, "foursquareSearchUrl", "https://api.foursquare.com/v2/venues/search?");
                            String clientId = queriedSettings.getAFoursquareClientId();
                            String clientSecret = queriedSettings.getAFoursquareClientSecret();
                            double lat = lastLocation.getLatitude();
                            double lng = lastLocation.getLongitude();
                            String rRadius = "";
                            List<String> rCategoryIds = queriedSettings.getFoursquareCategoryIds();
                            int rAccuracy = queriedSettings.getFoursquareCheckinAccuracy();
                            int rMaxResult = queriedSettings.getFoursquareCheckinMaxResult();
                            String appVersion = "";

                            VenueSearchTask venueSearch =
                                    new VenueSearchTask(searchUrl, clientId, clientSecret, lat, lng, rRadius, rCategoryIds, rAccuracy, rMaxResult, appVersion,
                                            new VenueSearchCallback() {
                                                @Override
                                                public void onResult(String s, VenueSearchResponse response, Exception exception) {
                                                    try {
                                                        // Only a search with no exception and a non-empty
                                                        // venue list leads to a notification.
                                                        if( exception == null && response != null && response.getResponse() != null &&
                                                                response.getResponse().getVenues() != null && response.getResponse().getVenues().size() > 0 ){
                                                            List<Venue> lst = response.getResponse().getVenues();
                                                            showVenueNotification( context, lst );
                                                        }
                                                    }
                                                    catch (Exception e1){
                                                        DebugLog.logException(e1);
                                                    }
                                                }
                                    });
                            venueSearch.execute();
                        }
                        catch (Exception e1){
                            DebugLog.logException(e1);
                        }
                    }
                    else{
                        DebugLog.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Foursquare'den çekilen check-in venue'ları için bildirim gösterir.
     */
    private void showVenueNotification(Context context, List<Venue> venues) {
        // Checked again because the app may have come to the foreground while the fetches ran.
        if( AppSettings.getInstance().isAppInForeground() ){
            return;
        }

        // The text is the first venue's id and a tap opens Dispatcher with every venue attached.
        // Callers must pass a non-empty list, since get(0) is not guarded.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText( venues.get(0).getId() );

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(venues.get(0).getId()));
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

        Bitmap bm = BitmapFactory.decodeResource(this.context.getResources(), AppSettings.getPrimaryIconRes());
        builder.setLargeIcon( bm );

        Intent i = new Intent( context, Dispatcher.class );
        // N adet
        int venueSize = venues.size();
        // Example: three venues give venueSize 3 and the extras venue_0, venue_1 and venue_2.
        i.putExtra( "venueSize", venueSize );

        for( int index = 0; index < venueSize; index++ ){
            i.putExtra( "venue" + "_" + index , venues.get( index ) );
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(Dispatcher.class);
        stackBuilder.addNextIntent(i);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so it always carries the latest venue list.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        NotificationManager managerNotification = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        try{
            // API 21 and 22 hide the right_icon view in each layout the built notification has.
            // API 23 and up set a color and the secondary small icon. Lower versions use the
            // primary icon.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                    android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                // Android 5
                builder.setSmallIcon(AppSettings.getPrimaryIconRes());
                notification = builder.build();
                // getIdentifier searches the android package with the resource type from
                // D129523.lookup(17). It returns 0 when nothing matches, which the next test
                // checks.
                int icRight = this.context.getResources().getIdentifier("right_icon",
                        D129523.lookup(17),
                        android.R.class.getPackage().getName() );
                if (icRight != 0) {
                    if (notification.contentIntent != null) {
                        notification.contentView.setViewVisibility(icRight, View.INVISIBLE);
                    }
                    if (notification.headsUpContentView != null) {
                        notification.headsUpContentView.setViewVisibility(icRight, View.INVISIBLE);
                    }
                    if (notification.bigContentView != null) {
                        notification.bigContentView.setViewVisibility(icRight, View.INVISIBLE);
                    }
                }
            }
            else if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
                // Android 6 ve üzeri
                builder.setColor( ContextCompat.getColor( this.context, R.color.custom_notification ) );
                builder.setSmallIcon(AppSettings.getSecondaryIconRes());
                notification = builder.build();
            }
            else{
                // Android 2 3 4
                builder.setSmallIcon(AppSettings.getPrimaryIconRes());
                notification = builder.build();
            }
        }
        catch (Exception e){
            // An exception in the version branches rebuilds with the primary icon so a
            // notification is still posted. An exception from this build escapes to onResult's
            // catch.
            builder.setSmallIcon(AppSettings.getPrimaryIconRes());
            notification = builder.build();
            DebugLog.logException(e);
        }
        // The fixed id 500 replaces any earlier venue notification instead of adding another.
        managerNotification.notify(500, notification);
    }
}

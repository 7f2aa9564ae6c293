/*
 * Handles Parse push broadcasts by branching on the payload's "t" field: it posts a notification,
 * shows a toast, updates a tab badge or starts an incoming call screen. onReceive parses the
 * "com.parse.Data" extra once and passes the JSON to showNotification, which builds a notification
 * only when AppSettings reports the app is not in the foreground. onPushOpen handles a tapped push
 * by opening the payload's "uri" when there is one, and Dispatcher otherwise. Badge counts live in
 * a counter on the current ParseInstallation.
 */
package com.privemex.modelclub.parse.parseclasses;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.privemex.modelclub.ui.activities.Dispatcher;
import com.privemex.modelclub.ui.activities.Home;
import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.parse.ParsePushBroadcastReceiver;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppForegroundTracker;
import unnamed.AppSettings;
import unnamed.ChatDialogManager;
import unnamed.DebugLog;
import unnamed.UserRepository;

public class ParseCustomNotificationReceiver extends ParsePushBroadcastReceiver {


    @Override
    public void onReceive(final Context context, Intent intent) {
        try{
            // A missing extra throws NullPointerException and bad JSON throws JSONException; both
            // are caught at the bottom, logged, and the push is dropped.
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            DebugLog.info(json.toString());
            // Only while the tracker reports foreground, the installation counter goes up by one,
            // is saved in the background and is shown on the launcher badge; a failed read starts
            // the count at 0.
            if(AppForegroundTracker.instance.isForeground()){
                int count = 0;
                try{
                    count = ParseInstallation.getCurrentInstallation().getInt(D129523.lookup(76));
                }catch (Exception e){DebugLog.logExceptionTagged(DebugLog.tag, e);}
                try{
                    ParseInstallation.getCurrentInstallation().put(D129523.lookup(76), count+1);
                    ParseInstallation.getCurrentInstallation().saveInBackground();
                    // The badge uses the value just written on this device, because
                    // saveInBackground may not have finished.
                    ShortcutBadger.applyCount(context, ParseInstallation.getCurrentInstallation().getInt(D129523.lookup(76)));
                }catch (Exception e){DebugLog.logExceptionTagged(DebugLog.tag, e);}
            }
            try{
                // Any exception in this chain, such as a missing field, falls back to a plain
                // notification with id 2.
                if(json.getString("t").contentEquals("v")){
                    Toast.makeText(context, json.getString(D129523.lookup(16)), Toast.LENGTH_LONG).show();
                    AppSettings.getInstance().setProfileViewCount(AppSettings.getInstance().getProfileViewCount()+1);
                    if (AppSettings.pageIndex != 3) {AppForegroundTracker.instance.isActive();}
                    // Id 1 keeps profile-view notices in their own slot. Every other type uses id
                    // 2, so each new one replaces the one before.
                    showNotification(context, intent, json, Dispatcher.class, 1);
                }else if(json.getString("t").contentEquals("c")){
                    try{
                        if(AppForegroundTracker.instance.isActive()){
                            // Home.tabBar is a static field and is only touched while the app
                            // reports active; a failure is logged and the notification still
                            // follows.
                            Home.tabBar.setBadgeCount(2, ChatDialogManager.getInstance().getUnreadCount());
                        }
                    }catch (Exception e){DebugLog.logException(e);}
                    showNotification(context, intent, json, Dispatcher.class,2);
                }else if(json.getString("t").contentEquals("vc")){

                    final String id = json.getString(D129523.lookup(17));
                    final String number = json.getString(D129523.lookup(14));

                    JSONObject op = json.getJSONObject(D129523.lookup(72));
                    final String countryName = op.getString(D129523.lookup(44));
                    final String countryLogo = op.getString(D129523.lookup(73));
                    final String countryCode = op.getString(D129523.lookup(74));

                    DebugLog.error(id+", "+number+", "+countryCode+", "+countryName+", "+countryLogo);
                    // No call screen opens when the payload id matches the signed-in user.
                    if(!UserRepository.getInstance().getParseUser().getObjectId().equals(id)){
                        AppSettings.getInstance().startInComeDialer(number, id, countryCode, countryName, countryLogo);
                    }

                }else{
                    showNotification(context, intent, json, Dispatcher.class,2);
                }
            }catch (Exception e){
                // If this fallback throws JSONException, the outer catch logs it.
                showNotification(context, intent, json, Dispatcher.class,2);
            }


        }catch (JSONException | NullPointerException e){DebugLog.logException(e);}
    }


    @Override
    public void onPushOpen(Context context, Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);
        String uriString = null;

        try{
            // If the data is not valid JSON, uriString stays null and Dispatcher opens.
            uriString = new JSONObject(intent.getStringExtra("com.parse.Data")).optString("uri");
        }catch (JSONException e){DebugLog.logException(e);}

        // The Parse base receiver supplies the activity whose declared parents make up the back
        // stack below.
        Class<? extends Activity> cls = getActivity(context, intent);

        Intent i;
        if (uriString != null && !uriString.isEmpty()) {i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        } else {i = new Intent(context, Dispatcher.class);}

        // All push extras, including the raw data string, go to whichever activity opens.
        i.putExtras(intent.getExtras());

        // On API 16 and up, the parent chain of cls is rebuilt under the new activity. Older
        // versions start it in a new task, which a receiver context needs, with CLEAR_TOP.
        if (Build.VERSION.SDK_INT >= 16) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(cls);
            stackBuilder.addNextIntent(i);
            stackBuilder.startActivities();
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
    }



    /**
     * Posts only while the app is in the background. While it is in the foreground, pushes show nothing.
     */
    private void showNotification(Context context, Intent intent, JSONObject json, Class<? extends Activity> activity, int id) throws JSONException {

        // Brand names in the message are replaced with AppConfig.appName; a missing message field
        // throws JSONException to the caller.
        String msg = json.getString(D129523.lookup(16)).replace("SupportGirls", AppConfig.appName).replace("ModelClub", AppConfig.appName);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        if (!AppSettings.getInstance().isAppInForeground()) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            Intent i = new Intent(context, activity);
            i.putExtra("com.parse.Data", intent.getExtras().getString("com.parse.Data"));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
            // PendingIntent, whose extras are replaced by those of the latest push.
            PendingIntent intent1 = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(intent1);
            mBuilder.setContentText(msg);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            mBuilder.setContentTitle(context.getString(R.string.app_name));
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppSettings.getPrimaryIconRes()));

            Notification notification = null;

            try{
                // Only API 21 and 22 take this path; the lookup gives 0 when the platform has no
                // such view, and then nothing is hidden.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M){

                    mBuilder.setSmallIcon(AppSettings.getPrimaryIconRes());
                    notification = mBuilder.build();

                    // hide the small icon that Lollipop draws over the large icon
                    int iconId = context.getResources().getIdentifier("right_icon", D129523.lookup(17), android.R.class.getPackage().getName());
                    if(iconId!=0){

                        if (notification.contentIntent != null)
                            notification.contentView.setViewVisibility(iconId, View.INVISIBLE);

                        if (notification.headsUpContentView != null)
                            notification.headsUpContentView.setViewVisibility(iconId, View.INVISIBLE);

                        if (notification.bigContentView != null)
                            notification.bigContentView.setViewVisibility(iconId, View.INVISIBLE);

                    }
                }else{

                    // API 23 and up get the brand colour and the secondary icon; below 21 the
                    // primary icon is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mBuilder.setColor(ContextCompat.getColor(context, R.color.primary_dark));
                        mBuilder.setSmallIcon(AppSettings.getSecondaryIconRes());
                    } else {
                        mBuilder.setSmallIcon(AppSettings.getPrimaryIconRes());
                    }

                    // From API 26 a notification needs a channel; creating the same channel id on
                    // each push does not add a second channel.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                        CharSequence name = context.getString(R.string.app_name);
                        String chan1 = "my1_channel_01";

                        NotificationChannel mChannel1 = new NotificationChannel(chan1, name, NotificationManager.IMPORTANCE_HIGH);

                        mBuilder.setChannelId(chan1);
                        notificationManager.createNotificationChannel(mChannel1);
                    }

                    notification = mBuilder.build();
                }
            }catch (Exception e){
                // Any failure above still posts a notification, rebuilt with the primary small
                // icon.
                mBuilder.setSmallIcon(AppSettings.getPrimaryIconRes());
                notification = mBuilder.build();
                DebugLog.logException(e);
            }


            DebugLog.error("__1__");
            notificationManager.notify(id, notification);
        }
    }
}

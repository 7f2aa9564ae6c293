/*
 * On any received broadcast, logs a message only when UserType.fromLabel("TravelClub") returns
 * UserType.PG, and otherwise does nothing.
 */
package com.privemex.modelclub.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.DebugLog;
import unnamed.UserType;

public class BootOnDevice extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(UserType.fromLabel("TravelClub") == UserType.PG) {
            DebugLog.info("ALARM RECEIVER KICKED IN...");
        }
    }
}

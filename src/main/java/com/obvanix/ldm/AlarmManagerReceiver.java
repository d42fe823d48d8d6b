package com.obvanix.ldm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * A Broadcast Receiver that will be called by AlarmManager when user set a local notification to be generated with a specific delay
 * in seconds after user has closed the application
 */
public class AlarmManagerReceiver extends BroadcastReceiver {

    /**
     * Only intents whose action is this class's name are handled; scheduleNotification sets
     * exactly that action, so other broadcasts are ignored.
     */
    @Override
    public void onReceive(Context context, Intent data) {
    	if (data.getAction().equals(AlarmManagerReceiver.class.getName())) {
    		OnAlarmReceived(context, data);
    	}
    }
    
    /**
     * Shows the scheduled notification unless the app is in the foreground. In that case the alarm
     * is consumed and nothing is shown.
     */
    public void OnAlarmReceived(Context context, Intent data) {
        Log.i(Config.DEBUG_TAG, "Received broadcast to display notification");

        Bundle extras = data.getExtras();

        // contextClassName holds the activity class recorded at scheduling time, so tapping the
        // notification reopens that same activity.
        PendingIntent intent = NotificationUtils.createOpenUnityIntent(context,
                new ComponentName(context.getPackageName(), extras.getString("contextClassName")));
        
        if (!VisibilityMonitorService.isActivityVisible()) {
            Log.i(Config.DEBUG_TAG, "Activity not visible, generating Notification!");
            NotificationUtils.generateNotification(context, intent, extras.getString("title"), extras.getString("message"), extras.getString("icon"));
        }
    }
}

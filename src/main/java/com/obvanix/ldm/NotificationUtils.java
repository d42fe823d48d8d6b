package com.obvanix.ldm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

public class NotificationUtils {

	/**
	 * Drawable resource name used when no icon is given.
	 */
	private static final String DEFAULT_ICON = "app_icon";
	/**
	 * Every notification uses this fixed id, so each new one replaces the previous one in the
	 * tray.
	 */
	private static final int NOTIFICATION_ID = 0;
	
	/**
	 * Request code 0 plus a fixed action and target make every scheduled intent equal. A new call
	 * therefore replaces the pending alarm, and FLAG_UPDATE_CURRENT swaps in the new extras. Only
	 * one notification can be pending at a time.
	 */
	public static void scheduleNotification(long secondsToFire, String title, String message, String icon) {
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent(activity, BroadcastReceiverImpl.class);
		intent.setAction(AlarmManagerReceiver.class.getName());
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("icon", icon != null ? icon : DEFAULT_ICON);
		intent.putExtra("contextClassName", activity.getClass().getName());

		// Create PendingIntent to handle the broadcast.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The delay is in seconds, computed in long arithmetic. Example: 60 gives now + 60000 ms.
		// RTC does not wake the device; the alarm fires once the device is awake.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + (secondsToFire * 1000), pendingIntent);

		Log.i(Config.DEBUG_TAG, "AlarmManager set to create Notification in [" + secondsToFire + "] seconds.");
	}
	
	/**
	 * Extras are not part of intent matching, so the alarm is found without repeating title or
	 * message.
	 */
	public static void cancelAllScheduledNotifications() {
		Activity activity = UnityPlayer.currentActivity;
		// Must match the intent used in scheduleNotification so the alarm is found
		Intent intent = new Intent(activity, BroadcastReceiverImpl.class);
		intent.setAction(AlarmManagerReceiver.class.getName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	public static void generateNotification(Context context, PendingIntent intent, String notificationTitle, String notificationBody) {
		generateNotification(context, intent, notificationTitle, notificationBody, DEFAULT_ICON);
	}
	
	/**
	 * The icon is looked up by drawable name in the app's own package.
	 */
	public static void generateNotification(Context context, PendingIntent intent, String notificationTitle, String notificationBody, String iconId) {
		Log.i(Config.DEBUG_TAG, "SDK Version: " + Build.VERSION.SDK_INT);
        int iconResourceId = context.getResources().getIdentifier(iconId, "drawable", context.getApplicationContext().getPackageName());
        Notification notification = null;
		
        // API 16 (JELLY_BEAN) and newer get the big-text style, which older Notification.Builder
        // lacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            notification = createNotificationNewDevices_JELLY_BEAN(context, intent, iconResourceId, notificationTitle, notificationBody);
        } else {
        	notification = createNotificationOldDevices(context, intent, iconResourceId, notificationTitle, notificationBody);
        }
        
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	public static PendingIntent createOpenUnityIntent(Context context) {
		return createOpenUnityIntent(context, null);
	}

	/**
	 * A non-null contextClass replaces the UnityPlayerProxyActivity target. Intents for different
	 * components do not match, so each gets its own PendingIntent.
	 */
	public static PendingIntent createOpenUnityIntent(Context context, ComponentName contextClass) {
		Intent intent = new Intent(context, UnityPlayerProxyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (contextClass != null) {
			intent.setComponent(contextClass);
		}

		return PendingIntent.getActivity(context, 0, intent, 0);
	}

	/**
	 * DEFAULT_ALL turns on default sound, vibration and lights. FLAG_AUTO_CANCEL removes the
	 * notification when it is tapped.
	 */
	private static Notification createNotificationOldDevices(Context context, PendingIntent intent, int iconResourceId, String title, String body) {
		Log.i(Config.DEBUG_TAG, "Displaying notification for device older than JELLY_BEAN");
		Notification notification = new Notification(iconResourceId, body, System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_ALL;
		notification.setLatestEventInfo(context, title, body, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * Builds a notification with Notification.Builder, without the big text style.
	 * 
	 * @param context - Unity's context
	 * @param intent - Pending intent to be executed if notification is clicked
	 * @param iconResourceId - Resource id to icon indication
	 * @param title - Notification title to be shown on notification bar
	 * @param body - Notification body to be shown on notification bar
	 * 
	 * @return A new Notification
	 */
	private static Notification createNotificationNewDevices(Context context, PendingIntent intent, int iconResourceId, String title, String body) {
		Log.i(Config.DEBUG_TAG, "Displaying notification for device newer than JELLY_BEAN");
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(iconResourceId);
		builder.setContentTitle(title);
		builder.setContentText(body);
		builder.setAutoCancel(true);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		builder.setContentIntent(intent); // Pending Intent to open google play, or Unity (if current activity not on top)
		return builder.getNotification();
	}
	
	/**
	 * Builds a notification with big text style. Requires JELLY_BEAN or newer.
	 * 
	 * @param context - Unity's context
	 * @param intent - Pending intent to be executed if notification is clicked
	 * @param iconResourceId - Resource id to icon indication
	 * @param title - Notification title to be shown on notification bar
	 * @param body - Notification body to be shown on notification bar
	 * 
	 * @return A new Notification
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Notification createNotificationNewDevices_JELLY_BEAN(Context context, PendingIntent intent, int iconResourceId, String title, String body) {
		Log.i(Config.DEBUG_TAG, "Displaying notification for device newer than JELLY_BEAN");
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(iconResourceId);
		builder.setContentTitle(title);
		// The expanded view shows the full body; setContentText stays as the collapsed one-line
		// text.
		builder.setStyle(new Notification.BigTextStyle().bigText(body));
		builder.setContentText(body);
		builder.setAutoCancel(true);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		builder.setContentIntent(intent); // Pending Intent to open google play, or Unity (if current activity not on top)
		return builder.build();
	}
}

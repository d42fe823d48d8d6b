/*
 * Handles Google Cloud Messaging callbacks for the Unity app. The sender id comes from the
 * manifest meta-data key GCM_PROJECT_ID, and new registration ids go to the Unity object
 * AndroidIntegration. Each push message carries a "|"-separated payload in the "d" extra. When the
 * Unity activity is not visible, the payload becomes a system notification that opens either
 * Google Play or Unity. Whether or not a notification is shown, its tag and url are handed to
 * VisibilityMonitorService for Unity to receive once active.
 */
package com.obvanix.ldm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

import java.util.StringTokenizer;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Splits on "|" into an array of at least 4 slots. StringTokenizer skips empty tokens, so
	 * "a||b" yields two tokens. Unfilled slots stay null.
	 */
	public static String[] GetContents(String notificationString) {
		StringTokenizer stringTokenizer = new StringTokenizer(notificationString, "|");

		// The array always has at least four slots: "a|b" gives two tokens in slots 0 and 1 and
		// leaves slots 2 and 3 null, while "a|b|c|d|e" gives an array of exactly five.
		String[] notificationMessages = new String[Math.max(4, stringTokenizer.countTokens())];

		int i = 0;
	    while (stringTokenizer.hasMoreTokens()) {
	    	notificationMessages[i] = stringTokenizer.nextToken();
	        i++;
	    }
	    
	    return notificationMessages;
	}
	
	@Override
    protected String[] getSenderIds (Context context) {
	    String senderId = null;

	    try {
	        ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        Bundle bundle = app.metaData;

	        // Get the gcm sender id. It must be on the metadata with key: "GCM_PROJECT_ID"
	        senderId = (bundle != null) ? bundle.getString("GCM_PROJECT_ID") : null;
	        // A missing, empty or whitespace-only id counts as absent, and a valid id is returned
	        // trimmed.
	        if (senderId!= null && senderId.trim().length() > 0) {
	            return new String[] { senderId.trim() };
	        } else {
	        	String errorString = "Problems when getting GCM SenderId. The result id was [" + senderId +"]. Please add a meta-data tag in AndroidManifest.xml with key [GCM_PROJECT_ID] and the gcm id for value";
	        	Log.e(Config.DEBUG_TAG, errorString);
	            throw new IllegalStateException(errorString);
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.e(Config.DEBUG_TAG, "Problems when getting GCM SenderId: " + e.getMessage(), e);
	        // Both failure paths end in IllegalStateException, so no empty sender list is ever
	        // returned.
	        throw new IllegalStateException(e);
	    }
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Uses the same Unity callback that AndroidPushNotification uses for an id that is already
		// stored.
		UnityPlayer.UnitySendMessage("AndroidIntegration", "RegistrationReceived", registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected void onMessage(Context context, Intent data) {
		String dataReceived = data.getStringExtra("d");
		
		if (dataReceived != null && dataReceived.trim().length() != 0) {
			// Payload: display | tag | title | body [| url]. The body may be empty; a payload
			// with fewer than four fields is ignored.
			String[] token = dataReceived.split("\\|", -1);
			
			boolean display = token[0].equals("true");
			
			if (display && token.length >= 4) {
				String notificationTag = token[1];
				String notificationTitle = token[2];
				String notificationBody = token[3];
				String url = "";
				
				if (token.length > 4) {
					url = token[4];
				}
				
				PendingIntent intent = null;
				
				if(!VisibilityMonitorService.isActivityVisible()) {
	                // Any url containing "market" opens this package's Google Play page, and every
	                // other url, including an empty one, opens Unity.
	                if (url.contains("market")) {
	                    intent = GooglePlay.createOpenGooglePlayPendingIntent(context);
	                } else {
	                    intent = NotificationUtils.createOpenUnityIntent(context);
	                }
	                
	                NotificationUtils.generateNotification(context, intent, notificationTitle, notificationBody);
				}

				// This runs even when the activity is visible and no notification was shown.
				VisibilityMonitorService.sendNotificationToUnityWhenActive(notificationTag, url);
			}
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(Config.DEBUG_TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.e(Config.DEBUG_TAG, "Received recoverable error: " + errorId);
		// The base class decides whether the failed operation is retried.
		return super.onRecoverableError(context, errorId);
	}
}

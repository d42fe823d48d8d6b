package com.obvanix.ldm;

import android.app.Activity;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

/**
 * Unity-facing entry point for GCM registration. Results reach Unity as the "RegistrationReceived"
 * message.
 */
public final class AndroidPushNotification {
	
	/**
	 * If device is registered on GCM Service, simply send back registrationId if it exists.
	 * If not registered, register the device
	 */
	public void registerDevice(String senderId) {
		Activity activity = UnityPlayer.currentActivity;
		
		// checkDevice throws UnsupportedOperationException on devices without GCM support;
		// registration is then abandoned and Unity gets no message.
		try {
			GCMRegistrar.checkDevice(activity);
	    } catch (UnsupportedOperationException e) {
	    	Log.e(Config.DEBUG_TAG, "UnsupportedOperationException: [" + e.getMessage() + "]");
	    	return;
	    }
						
		String registrationId = GCMRegistrar.getRegistrationId(activity);
		
		if (registrationId != null && registrationId.trim().length() != 0) {
			// Send back registration id
			UnityPlayer.UnitySendMessage("AndroidIntegration", "RegistrationReceived", registrationId);
		} else {
            // Registration is asynchronous. The id arrives later through
            // GCMIntentService.onRegistered, which sends the same Unity message as the branch
            // above.
            try {
            	GCMRegistrar.register(activity, senderId);
            } catch (IllegalStateException e) {
            	Log.e(Config.DEBUG_TAG, "IllegalStateException: [" + e.getMessage() + "]");
            }	            	
		}
	}
}

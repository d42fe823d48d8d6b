package com.obvanix.ldm;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

/**
 * Reports whether a package is installed by sending the string "true" or "false" to Unity; nothing
 * is returned.
 */
public final class AppInstallationChecker {

    /**
     * Check whether the application is installed in user's device
     */
	public void isAppInstalled(String packageName) {
	    PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
	    String result = "false";
	    
	    try {
	        // A missing package throws NameNotFoundException.
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        result = "true";
	    } catch (PackageManager.NameNotFoundException e) {
	        // Exception is ignored because result was initialized with "false" 
	    }

        UnityPlayer.UnitySendMessage("AndroidIntegration", "AppInstallationChecker", result);
	}
}

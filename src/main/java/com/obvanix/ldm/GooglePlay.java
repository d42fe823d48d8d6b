package com.obvanix.ldm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

/**
 * Builds intents that open this package's Google Play page.
 */
public class GooglePlay {

    /**
     * Creates a pending intent that opens the application's page in Google Play.
     * 
     * @param context - The context
     * 
     * @return A new Pending Intent to be executed later when user opens a notification
     */
    public static PendingIntent createOpenGooglePlayPendingIntent(final Context context) {
        return PendingIntent.getActivity(context, 0, createOpenGooglePlayIntent(), 0);
    }

    /**
     * Starts an intent which will lead the user to the application's page in Google Play.
     * 
     * @param context - The context
     */
    public static void OpenGooglePlay(final Context context) {
        context.startActivity(createOpenGooglePlayIntent());
    }

    /**
     * Starts an intent which will lead the user to the application's page in Google Play, using Unity's current activity.
     * 
     * The parameter is not used; the package name is taken from the AndroidPushNotification class.
     * 
     * @param applicationPackageName - Unused
     */
    public static void OpenGooglePlay(final String applicationPackageName) {
        UnityPlayer.currentActivity.startActivity(createOpenGooglePlayIntent());
    }

    /**
     * Creates and returns a new intent that will lead the user to the application's page inside Google Play,
     * using the package name of the AndroidPushNotification class.
     * 
     * @return A new intent
     */
    private static Intent createOpenGooglePlayIntent() {
        final String applicationPackageName = AndroidPushNotification.class.getPackage().getName();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationPackageName));
        // Brings an existing instance to the top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}

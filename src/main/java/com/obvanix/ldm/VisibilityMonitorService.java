/*
 * Tracks whether the Unity activity is in the foreground and relays notification messages to a
 * Unity game object, holding back one message that arrives while hidden until the next resume.
 * Static fields carry the visibility flag and the pending message, so the instance callbacks
 * activityResumed and activityPaused steer what the static send path does. On resume it also
 * replays any pending message, requests music audio focus, applies immersive mode and reports
 * activation to the Facebook events logger; pause reports deactivation.
 */
package com.obvanix.ldm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.facebook.AppEventsLogger;
import com.unity3d.player.UnityPlayer;

public class VisibilityMonitorService
{
    private static final String APP_VISIBLE = "appVisible";
    private static boolean activityVisible = false;
    public static String lastNotificationType = "";
    public static String lastNotificationTypeSpecific = "";

    public static boolean isActivityVisible(){
        return activityVisible;
    }

    public static void sendNotificationToUnityWhenActive(String type, String typeSpecific){
        if(isActivityVisible()) {
            // For type "chat" and typeSpecific "42" Unity receives "chat|42,appVisible"; a null or
            // blank typeSpecific gives "chat|appVisible".
            if(typeSpecific != null && !typeSpecific.trim().equals("")) sendNotificationToUnity(type, typeSpecific + "," + APP_VISIBLE);
            else sendNotificationToUnity(type, APP_VISIBLE);
        } else {
            // Only one pending message is kept, so a newer hidden notification overwrites an older
            // one; null typeSpecific is stored as empty.
            lastNotificationType = type;
            lastNotificationTypeSpecific = (typeSpecific != null) ? typeSpecific : "";
        }
    }

    private static void sendNotificationToUnity(String type, String typeSpecific){
        UnityPlayer.UnitySendMessage("AndroidIntegration", "MessageReceived", type + "|" + typeSpecific);
        // Clearing the pending pair stops activityResumed from replaying a message already
        // delivered.
        lastNotificationType = "";
        lastNotificationTypeSpecific = "";
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void enableImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // System UI flags are set on the UI thread, since the caller may be on another thread.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final View decorView = UnityPlayer.currentActivity.findViewById(android.R.id.content);
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            });
        }
    }

    public void activityResumed(String activityName)
    {
        // A blank type means nothing is pending; the replayed message skips the appVisible suffix.
        if(lastNotificationType != null && lastNotificationType.trim().length() != 0){
            sendNotificationToUnity(lastNotificationType, lastNotificationTypeSpecific);
        }

        activityVisible = true;

        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            // Failures here are only logged, so the Facebook activation below still runs.
            try {
                ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                enableImmersiveMode();
            }
            catch(Exception e)
            {
                Log.w(Config.DEBUG_TAG, e.getMessage(), e);
            }

            AppEventsLogger.activateApp(activity);
        }
    }

    public void activityPaused(String activityName)
    {
        // While false, incoming notifications are stored instead of sent.
        activityVisible = false;

        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
            AppEventsLogger.deactivateApp(activity);
    }
}

/*
 * playUnitysPart walks through the plug-in's features in the order of a session: visibility,
 * install check, GCM registration, an alarm notification while hidden, opening the store, then a
 * Firebase round trip. The Android steps print what Robolectric recorded. Each asynchronous
 * Firebase call is awaited before the next one. Nothing is asserted; it fails only if a step
 * throws or an awaited message never arrives.
 */
package com.obvanix.ldm;

import static com.obvanix.ldm.FirebaseStandIn.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayerProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: plays Unity's part once, with Robolectric as Android's stand-in, and
 * prints what the plug-in sends back. Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void playUnitysPart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity unity = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
        VisibilityMonitorService visibility = new VisibilityMonitorService();
        // Resuming marks the app visible, which the printed line then shows.
        visibility.activityResumed("UnityPlayerProxyActivity");
        System.out.println("App visible: " + VisibilityMonitorService.isActivityVisible());

        // The answer goes to Unity as a message and is not printed.
        new AppInstallationChecker().isAppInstalled("com.obvanix.ldm");

        // The device has Google's services framework; GCM answers the registration request.
        PackageInfo servicesFramework = new PackageInfo();
        servicesFramework.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(servicesFramework);
        // The framework is installed and no id is stored yet, so this starts a REGISTER service,
        // printed next.
        new AndroidPushNotification().registerDevice("123456789012");
        System.out.println("Service started: " + shadowOf(app).getNextStartedService());
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "example-registration-id");
        // Hands GCM's answer straight to the service, so the id is stored and sent to Unity on
        // this thread.
        Robolectric.buildIntentService(GCMIntentService.class, answer).create().get().onHandleIntent(answer);

        // The player leaves the game; the alarm fires as Android fires it.
        visibility.activityPaused("UnityPlayerProxyActivity");
        // The app is paused, so the fired alarm posts a notification; a null icon name falls back
        // to app_icon.
        NotificationUtils.scheduleNotification(60, "Come back", "Your crops are ready", null);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm at once instead of after 60 s; idling the main looper lets the receiver
        // post before the list is printed.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(app.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        visibility.activityResumed("UnityPlayerProxyActivity");

        // The package name is ignored; the started VIEW activity opens this game's market page.
        GooglePlay.OpenGooglePlay("com.obvanix.ldm");
        Intent started = shadowOf(unity).getNextStartedActivity();
        System.out.println("Activity started: " + started.getAction() + " " + started.getDataString());

        P2PNativeObject firebase = new P2PNativeObject();
        firebase.connectImpl(FirebaseStandIn.url() + "|t|" + FirebaseStandIn.token("player1"));
        await("ReceiveAuthOkResult");
        firebase.setValueImpl("players/player1|t|online");
        await("ReceiveSetValueResult");
        firebase.callQueryOnceForDictionaryImpl("players");
        await("CallQueryOnceForDictionaryResult");
        // Listening starts before the push, so the awaited result is the pushed chat child.
        firebase.callStartListenForChildAddedEventImpl("chat");
        firebase.pushImpl("_node_|k|chat|m|from|k|player1|m|text|k|hello");
        await("CallStartListenForChildAddedEventResult");
        firebase.disconnectImpl("");
    }
}

/*
 * Tests local notifications driven by alarms. NotificationUtils.scheduleNotification sets an RTC
 * alarm whose PendingIntent, once fired, reaches BroadcastReceiverImpl. The receiver posts the
 * notification only while Unity's activity is paused. Robolectric's shadows of AlarmManager and
 * NotificationManager let the tests fire alarms by hand and inspect what was posted.
 */
package com.obvanix.ldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    private Application app;
    private AlarmManager alarms;

    @Before
    public void startUnity() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup();
        // Visibility is static, so pausing here makes a fired alarm post unless the test resumes
        // the activity.
        new VisibilityMonitorService().activityPaused("UnityPlayerProxyActivity");
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void scheduledNotificationIsPostedWhenTheAlarmFiresWhileHidden() throws Exception {
        long now = System.currentTimeMillis();
        // The delay is in seconds, so 60 gives a trigger about 60000 ms from now. A null icon name
        // falls back to the app_icon drawable, as the icon check below shows.
        NotificationUtils.scheduleNotification(60, "Title", "Body", null);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC, scheduled.get(0).getType());
        long delay = scheduled.get(0).getTriggerAtMs() - now;
        // The 2 s margin allows for time passing between reading now and scheduling.
        assertTrue("delay " + delay, delay >= 60000 && delay < 62000);

        // Sending the PendingIntent delivers the broadcast; idling the main looper then runs the
        // receiver, so the notification exists before it is read.
        scheduled.get(0).operation.send();
        shadowOf(app.getMainLooper()).idle();

        Notification notification = posted().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()),
                notification.getSmallIcon().getResId());
        assertEquals(UnityPlayerProxyActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmPostsNothingWhileVisibleAndOtherActionsAreIgnored() throws Exception {
        NotificationUtils.scheduleNotification(1, "Title", "Body", null);
        // The saved intent is the broadcast the alarm would send, so the receiver can be called
        // with it directly.
        Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();

        // A copy with another action must be ignored, and the real alarm intent must post nothing
        // once the activity is resumed.
        new BroadcastReceiverImpl().onReceive(app, new Intent(alarm).setAction("other"));
        new VisibilityMonitorService().activityResumed("UnityPlayerProxyActivity");
        new BroadcastReceiverImpl().onReceive(app, alarm);

        assertEquals(0, posted().size());
    }

    @Test
    public void cancelLeavesNoAlarm() {
        // An explicit icon name is given; after cancelling, AlarmManager must hold no alarm.
        NotificationUtils.scheduleNotification(60, "Title", "Body", "app_icon");
        NotificationUtils.cancelAllScheduledNotifications();

        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}

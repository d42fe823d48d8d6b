/*
 * Tests GCMIntentService and AndroidPushNotification under Robolectric. Registration requests go
 * out as REGISTER service intents, and GCM's REGISTRATION and RECEIVE intents are fed straight
 * into the service's onHandleIntent. Incoming payloads are "|"-separated strings whose first field
 * decides whether anything is shown. While Unity's activity is paused, the tests expect a
 * notification plus a message replayed on resume. While it is resumed, they expect a direct
 * message marked appVisible.
 */
package com.obvanix.ldm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    /**
     * The tests read visibility through static members, so this instance only drives resume and
     * pause.
     */
    private final VisibilityMonitorService monitor = new VisibilityMonitorService();
    private Application app;

    @Before
    public void startUnity() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup();
        // Every test starts with the app hidden, so incoming messages take the notification path
        // unless the test resumes the activity.
        monitor.activityPaused("UnityPlayerProxyActivity");
        // Resets the pending notification type that a resume would replay, and the message list,
        // so no test depends on what an earlier one left.
        VisibilityMonitorService.lastNotificationType = "";
        UnityPlayer.messages.clear();
    }

    /** GCM's answer, delivered to the service as the device's services framework delivers it. */
    private static void deliver(String action, String key, String value) {
        // Only the one extra named by key is set; what the service reads from it depends on the
        // action.
        Intent intent = new Intent(action).putExtra(key, value);
        // Calling onHandleIntent directly on the created service runs the work on the test thread
        // instead of an IntentService worker.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * registerDevice sends nothing unless this package is installed, as
     * withoutGooglesServicesNothingIsSent checks.
     */
    private static void installServicesFramework() {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registrationIdReachesUnityAfterGcmAnswersThenAtOnce() {
        installServicesFramework();
        // No id is stored yet, so this call sends a REGISTER request and tells Unity nothing.
        new AndroidPushNotification().registerDevice("987654321");

        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals("987654321", request.getStringExtra("sender"));
        assertEquals(Collections.emptyList(), UnityPlayer.messages);

        // The REGISTRATION answer stores reg-1 and forwards it to Unity. The second registerDevice
        // then finds the stored id and answers Unity at once without sending a new request.
        deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-1");
        new AndroidPushNotification().registerDevice("987654321");

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("AndroidIntegration.RegistrationReceived(reg-1)",
                "AndroidIntegration.RegistrationReceived(reg-1)"), UnityPlayer.messages);
    }

    @Test
    public void withoutGooglesServicesNothingIsSent() {
        new AndroidPushNotification().registerDevice("987654321");

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
    }

    @Test
    public void unavailableServiceRegistersAgainWithTheManifestSenderId() {
        // No framework package is installed here, yet a request still goes out, because
        // GCMRegistrar.register does no device check. Its sender comes from getSenderIds, that is,
        // the manifest's GCM_PROJECT_ID.
        deliver("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");

        assertEquals("123456789012", shadowOf(app).getNextStartedService().getStringExtra("sender"));
    }

    @Test
    public void senderIdIsTheTrimmedManifestValueAndBlankThrows() {
        // The service is created with the application as its context, so getSenderIds reads this
        // app's manifest meta-data.
        GCMIntentService service = Robolectric.setupIntentService(GCMIntentService.class);
        assertArrayEquals(new String[] {"123456789012"}, service.getSenderIds(app));

        // Overwrites GCM_PROJECT_ID in the app's package info; a single space must count as blank
        // after trimming and raise IllegalStateException.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("GCM_PROJECT_ID", " ");
        try {
            service.getSenderIds(app);
            fail("blank sender id accepted");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void hiddenMessagePostsANotificationAndReachesUnityOnResume() {
        // Fields are display flag, type, title, body and URL. The URL is a market link, yet the
        // notification must open this game's own Play page. Unity later gets only the type and the
        // URL.
        deliver("com.google.android.c2dm.intent.RECEIVE", "d", "true|gift|Hello|Body|market://details?id=x");

        Notification notification = posted().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("market://details?id=com.obvanix.ldm", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        // The app is hidden, so nothing reaches Unity until the resume.
        assertEquals(Collections.emptyList(), UnityPlayer.messages);

        // Resuming replays the held message once, without the appVisible marker that a direct
        // delivery carries.
        monitor.activityResumed("UnityPlayerProxyActivity");
        assertEquals(Collections.singletonList("AndroidIntegration.MessageReceived(gift|market://details?id=x)"), UnityPlayer.messages);
    }

    @Test
    public void messageWithoutMarketUrlOpensUnity() {
        // A URL that is not a market link makes the notification open Unity's activity instead of
        // Google Play.
        deliver("com.google.android.c2dm.intent.RECEIVE", "d", "true|gift|Hello|Body|https://example.org");

        assertEquals(UnityPlayerProxyActivity.class.getName(),
                shadowOf(posted().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void visibleMessageGoesToUnityAtOnceWithoutNotification() {
        monitor.activityResumed("UnityPlayerProxyActivity");
        deliver("com.google.android.c2dm.intent.RECEIVE", "d", "true|gift|Hello|Body|https://example.org");

        assertEquals(0, posted().size());
        // The app is visible, so no notification is posted; the message goes straight to Unity as
        // type|url with ",appVisible" appended.
        assertEquals(Collections.singletonList("AndroidIntegration.MessageReceived(gift|https://example.org,appVisible)"),
                UnityPlayer.messages);
    }

    @Test
    public void emptyBodyIsShownAndShortPayloadIsIgnored() {
        // A payload with an empty body still posts a notification titled Hello, while "true|gift"
        // posts none, so exactly one exists.
        deliver("com.google.android.c2dm.intent.RECEIVE", "d", "true|gift|Hello|");
        deliver("com.google.android.c2dm.intent.RECEIVE", "d", "true|gift");

        assertEquals("Hello", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, posted().size());
    }

    @Test
    public void messagesNotToDisplayOrWithoutPayloadDoNothing() {
        // A first field of false, a blank payload and a missing "d" extra must each give no
        // notification, and no message to Unity even after the resume.
        deliver("com.google.android.c2dm.intent.RECEIVE", "d", "false|gift|Hello|Body");
        deliver("com.google.android.c2dm.intent.RECEIVE", "d", " ");
        deliver("com.google.android.c2dm.intent.RECEIVE", "other", "x");
        monitor.activityResumed("UnityPlayerProxyActivity");

        assertEquals(0, posted().size());
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
    }

    @Test
    public void getContentsSplitsTheNotificationString() {
        // The fields keep their order; the first one is the display flag the service checks.
        assertArrayEquals(new String[] {"true", "gift", "Hello", "Body"}, GCMIntentService.GetContents("true|gift|Hello|Body"));
    }
}

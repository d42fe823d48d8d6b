/*
 * Tests VisibilityMonitorService, which tracks whether Unity's activity is showing and holds
 * messages for Unity until it is. Resuming must mark the app visible, take audio focus and set
 * immersive full-screen flags on the content view, and pausing must hide it. Messages sent while
 * hidden replace one another and go out once on the next resume; while visible they go out at
 * once.
 */
package com.obvanix.ldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VisibilityMonitorServiceTest {

    private final VisibilityMonitorService monitor = new VisibilityMonitorService();
    private Activity activity;

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
        // Each test starts hidden, with no pending notification and no recorded messages, since
        // these are static.
        monitor.activityPaused("UnityPlayerProxyActivity");
        VisibilityMonitorService.lastNotificationType = "";
        UnityPlayer.messages.clear();
    }

    @Test
    public void resumeShowsTheAppAndPauseHidesIt() {
        monitor.activityResumed("UnityPlayerProxyActivity");

        assertTrue(VisibilityMonitorService.isActivityVisible());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // Exactly these three flags: hide navigation, fullscreen and sticky immersive.
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, activity.findViewById(android.R.id.content).getSystemUiVisibility());

        monitor.activityPaused("UnityPlayerProxyActivity");
        assertFalse(VisibilityMonitorService.isActivityVisible());
    }

    @Test
    public void whileHiddenOnlyTheLastNotificationIsReplayedOnceOnResume() {
        // The app is hidden, so both are held and the second replaces the first.
        VisibilityMonitorService.sendNotificationToUnityWhenActive("gift", "1");
        VisibilityMonitorService.sendNotificationToUnityWhenActive("news", "2");
        assertEquals(Collections.emptyList(), UnityPlayer.messages);

        monitor.activityResumed("UnityPlayerProxyActivity");
        // The second resume must not repeat the message, so the replay happens only once.
        monitor.activityPaused("UnityPlayerProxyActivity");
        monitor.activityResumed("UnityPlayerProxyActivity");

        assertEquals(Collections.singletonList("AndroidIntegration.MessageReceived(news|2)"), UnityPlayer.messages);
    }

    @Test
    public void whileVisibleTheNotificationGoesAtOnceMarkedVisible() {
        monitor.activityResumed("UnityPlayerProxyActivity");
        VisibilityMonitorService.sendNotificationToUnityWhenActive("gift", "42");
        // A blank value is left out of the text, leaving "gift|appVisible" with no empty field.
        VisibilityMonitorService.sendNotificationToUnityWhenActive("gift", " ");

        assertEquals(Arrays.asList("AndroidIntegration.MessageReceived(gift|42,appVisible)",
                "AndroidIntegration.MessageReceived(gift|appVisible)"), UnityPlayer.messages);
    }
}

/*
 * Checks both ways GooglePlay opens the store. OpenGooglePlay starts a VIEW activity from Unity's
 * activity, and createOpenGooglePlayPendingIntent wraps the same intent for notifications. Both
 * must point at this game's market page.
 */
package com.obvanix.ldm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayerProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {

    private static void assertOpensGamePage(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.obvanix.ldm", intent.getDataString());
    }

    @Test
    public void opensTheGamePageOnUnitysActivity() {
        Activity activity = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();

        // The argument is ignored: the started intent still names com.obvanix.ldm.
        GooglePlay.OpenGooglePlay("com.example.ignored");

        assertOpensGamePage(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pendingIntentOpensTheSamePage() {
        assertOpensGamePage(shadowOf(GooglePlay.createOpenGooglePlayPendingIntent(RuntimeEnvironment.getApplication())).getSavedIntent());
    }
}

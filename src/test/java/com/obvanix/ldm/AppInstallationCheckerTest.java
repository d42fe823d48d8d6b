/*
 * Checks that AppInstallationChecker answers Unity with a message rather than a return value. The
 * test's own package gives true and an unknown package gives false, in the order of the calls.
 */
package com.obvanix.ldm;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppInstallationCheckerTest {

    @Before
    public void startUnity() {
        Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup();
        // Cleared after setup so that only the two answers below are compared; anything sent while
        // the activity starts would break the list equality.
        UnityPlayer.messages.clear();
    }

    @Test
    public void tellsUnityWhetherAPackageIsInstalled() {
        new AppInstallationChecker().isAppInstalled("com.obvanix.ldm");
        new AppInstallationChecker().isAppInstalled("com.example.absent");

        assertEquals(Arrays.asList("AndroidIntegration.AppInstallationChecker(true)",
                "AndroidIntegration.AppInstallationChecker(false)"), UnityPlayer.messages);
    }
}

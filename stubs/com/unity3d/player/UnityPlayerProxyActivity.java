// Stand-in for Unity's launcher activity: not packed into the plug-in, whose game supplies the real one.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's proxy launches the player activity; this stub only records itself.
        UnityPlayer.currentActivity = this;
    }
}

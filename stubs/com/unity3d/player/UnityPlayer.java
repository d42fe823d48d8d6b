// Stand-in for the Unity engine's player: not packed into the plug-in, whose game supplies the real one.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    /** The activity Unity runs in; UnityPlayerProxyActivity sets it on create. */
    public static Activity currentActivity;

    /** Each message sent to Unity, as "gameObject.method(message)", for the example and the tests to read. */
    public static final List<String> messages = new CopyOnWriteArrayList<String>();

    /**
     * Real Unity calls the named object's method; this stub only prints and records it.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        System.out.println("Unity got " + line);
        messages.add(line);
    }
}

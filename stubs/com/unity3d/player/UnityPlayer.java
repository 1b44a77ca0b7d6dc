/*
 * Stand-in for the Unity engine's player class, which the game (the host) provides at run time.
 * It holds only the two members the plug-ins use: the Activity Unity runs in, and the message
 * call to a game object, which here writes the message to Android's log under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String param) {
        Log.i("Unity", "UnitySendMessage " + obj + "." + method + "(" + param + ")");
    }
}

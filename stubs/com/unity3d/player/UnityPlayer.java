/*
 * Stand-in for the Unity engine's UnityPlayer: the game's activity, and the messages that the
 * plug-in sends to the game, written to android.util.Log under the tag "Unity" so that a run or a
 * test can read what the game receives.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs; in Unity the message calls the named method on the named GameObject.
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}

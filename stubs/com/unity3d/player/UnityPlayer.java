package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here: it holds the current activity
 * and logs each message that the game would receive.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String _object, String _method, String _message) {
        Log.i("UnityPlayer", _object + "." + _method + ": " + _message);
    }
}

// Stand-in for Unity's player, which can't be had here: only the members the plugins call.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** Set by UnityPlayerActivity when it is created. */
    public static Activity currentActivity;

    /** Prints what Unity would receive: game object, method and message, tab-separated. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage\t" + gameObject + "\t" + method + "\t" + message);
    }
}

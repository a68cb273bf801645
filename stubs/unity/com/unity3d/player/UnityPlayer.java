/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the engine ships with the game:
 * only the members that the plug-in uses. Unity's player sets currentActivity; UnitySendMessage
 * prints the call where Unity would call the method on the game object.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }
}

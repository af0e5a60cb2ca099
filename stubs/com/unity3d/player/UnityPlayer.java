// Stand-in for the Unity engine's UnityPlayer, which can't be had here: it prints what would reach
// the game object, so a run shows each message Unity would get.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}

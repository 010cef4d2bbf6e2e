/*
 * Stand-in for the Unity engine's UnityPlayer (outside code): the engine is not rebuilt here, so a
 * message to a Unity game object is only logged, under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}

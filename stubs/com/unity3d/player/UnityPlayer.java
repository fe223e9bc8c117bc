/*
 * Stand-in for the Unity engine's player (the engine can't be had here): it only logs, under the
 * tag "UnityPlayer", each message that the game's Unity scripts would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer 
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) 
	{
		Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
	}
}

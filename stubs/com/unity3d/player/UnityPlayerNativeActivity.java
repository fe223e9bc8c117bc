/*
 * Stand-in for the Unity engine's player activity (the engine can't be had here): it becomes
 * UnityPlayer.currentActivity and shows a plain view where the game would render.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerNativeActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		View view = new View(this);
		view.setBackgroundColor(Color.BLACK);
		setContentView(view);
	}
}

/* Stand-in for the Xiaomi game-center SDK's screen orientation (the SDK can't be had here). */
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation 
{
	horizontal
}

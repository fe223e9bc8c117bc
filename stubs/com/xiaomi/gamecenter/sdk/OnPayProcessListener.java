/* Stand-in for the Xiaomi game-center SDK's payment callback (the payment service can't be had here). */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener 
{
	void finishPayProcess(int code);
}

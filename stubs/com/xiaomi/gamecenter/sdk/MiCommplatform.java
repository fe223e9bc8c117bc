/*
 * Stand-in for the Xiaomi game-center SDK (the sign-in and payment service can't be had here).
 * Logins succeed at once with an account of its own, unless a test sets the code of the next one;
 * payments are logged under the tag "MiCommplatform" and always answer unpaid.
 */
package com.xiaomi.gamecenter.sdk;

import java.util.Random;
import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

public class MiCommplatform 
{
	private static final String TAG = "MiCommplatform";
	/** Any non-zero code: no payment is ever made here. */
	private static final int UNPAID = -1;

	private static MiCommplatform instance;
	private static int nextLoginCode = 0;

	private final MiAppInfo appInfo;
	private final long uid = 1 + new Random().nextInt(Integer.MAX_VALUE);

	private MiCommplatform(MiAppInfo appInfo) 
	{
		this.appInfo = appInfo;
	}

	public static void Init(Context context, MiAppInfo appInfo) 
	{
		instance = new MiCommplatform(appInfo);
		Log.i(TAG, "Init " + appInfo);
	}

	public static MiCommplatform getInstance() 
	{
		return instance;
	}

	/** For tests: the code that the next login answers with, once. */
	public static void setNextLoginCode(int code) 
	{
		nextLoginCode = code;
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) 
	{
		int code = nextLoginCode;
		nextLoginCode = 0;
		Log.i(TAG, "miLogin " + code);
		listener.finishLoginProcess(code,
				code == 0 ? new MiAccountInfo(uid, UUID.randomUUID().toString()) : null);
	}

	public void miUniPayOnline(Activity activity, MiBuyInfoOnline order, Bundle role,
			OnPayProcessListener listener) 
	{
		Log.i(TAG, "miUniPayOnline " + order + " " + role);
		listener.finishPayProcess(UNPAID);
	}
}

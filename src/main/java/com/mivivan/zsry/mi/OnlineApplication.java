/*
 * Application startup: runs ProxyApplication.initGame before the base onCreate, then builds the
 * MiAppInfo from GlobalConfig with horizontal orientation, keeps it in a static field and
 * initialises MiCommplatform.
 */
package com.mivivan.zsry.mi;

import android.app.Application;

import com.ijiami.ProxyApplication;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

public class OnlineApplication extends Application 
{
	public static MiAppInfo appInfo;
	
	@Override
	public void onCreate() 
	{
		ProxyApplication papp = new ProxyApplication();
		papp.initGame(this);
		super.onCreate();
		appInfo = new MiAppInfo();
		appInfo.setAppId(GlobalConfig.APPID);
		appInfo.setAppKey(GlobalConfig.APPKEY);
		appInfo.setOrientation(ScreenOrientation.horizontal);
		MiCommplatform.Init(this, appInfo); 
	}

}

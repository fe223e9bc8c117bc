/* Stand-in for the Xiaomi game-center SDK's app settings (the SDK can't be had here). */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo 
{
	private String appId;
	private String appKey;
	private ScreenOrientation orientation;

	public void setAppId(String appId) 
	{
		this.appId = appId;
	}

	public void setAppKey(String appKey) 
	{
		this.appKey = appKey;
	}

	public void setOrientation(ScreenOrientation orientation) 
	{
		this.orientation = orientation;
	}

	@Override
	public String toString() 
	{
		return "appId=" + appId + ", appKey=" + appKey + ", orientation=" + orientation;
	}
}

/*
 * Constants: the Mi app id and key used at startup, and the update XML address that UpdateActivity
 * downloads.
 */
package com.mivivan.zsry.mi;

public class GlobalConfig 
{
	/**应用信息**/
	public static final String APPID = "YOUR_MI_APP_ID"; 	//小米游戏AppId(请到小米游戏中心获取)
	public static final String APPKEY = "YOUR_MI_APP_KEY"; 		//小米游戏AppKey
	
	/**更新地址**/
	public static final String UPDATE_URL = "http://updates.example/xml/update.xml";
}

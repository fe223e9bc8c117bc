/*
 * Schedules and cancels a repeating alarm that starts a service with a given action. Both methods
 * build the PendingIntent the same way, with the same component, action and request code 0. That
 * is what lets cancel() match the alarm that was set.
 */
package com.ryantang.rtpollingdemo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class PollingUtils 
{
	/**
	 * 每seconds秒以action启动一次服务cls
	 */
	public static void startPollingService(Context context, int seconds, Class<?> cls, String action) 
	{
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first run is now and the alarm does not wake the device. seconds * 1000L multiplies
		// as long, so 60 becomes 60000 ms without int overflow.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
				seconds * 1000L, getPollingIntent(context, cls, action));
	}

	/**
	 * 取消startPollingService设置的定时
	 */
	public static void stopPollingService(Context context, Class<?> cls, String action) 
	{
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(getPollingIntent(context, cls, action));
	}

	private static PendingIntent getPollingIntent(Context context, Class<?> cls, String action) 
	{
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}

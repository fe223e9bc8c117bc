/*
 * Runs each time the polling alarm starts it. It looks up a reminder stored in
 * "NotifySharedPreferences" under the current "hour_minute" key and shows it as a notification
 * only if "Enabled" holds the string "true". It then stops itself.
 */
package com.ryantang.rtpollingdemo;

import java.util.Calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.mivivan.zsry.mi.MainActivity;
import com.mivivan.zsry.mi.R;

/**
 * 每次启动时显示当前时分("hour_minute")保存的本地通知
 */
public class PollingService extends Service 
{
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		SharedPreferences sp = getSharedPreferences("NotifySharedPreferences", Context.MODE_PRIVATE);
		Calendar now = Calendar.getInstance();
		// The numbers are not padded, so 9:05 gives the key "9_5".
		String notify = sp.getString(now.get(Calendar.HOUR_OF_DAY) + "_" + now.get(Calendar.MINUTE), null);
		if ("true".equals(sp.getString("Enabled", null)) && notify != null) 
		{
			// 保存为"title_content"，标题在第一个"_"之前
			int split = notify.indexOf("_");
			// The text is split at the first "_", so "Boss_Fight_now" shows the title "Boss" and
			// the content "Fight_now".
			showNotification(notify.substring(0, split), notify.substring(split + 1));
		}
		// stopSelf(startId) stops only if no newer start has arrived. START_NOT_STICKY keeps the
		// service from being recreated if it is killed, since the next alarm starts it again.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void showNotification(String title, String content) 
	{
		Intent intent = new Intent(this, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and tapping the
		// notification opens MainActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(title)
				.setContentText(content)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 0 is fixed, so a new reminder replaces the one still showing.
		manager.notify(0, notification);
	}
}

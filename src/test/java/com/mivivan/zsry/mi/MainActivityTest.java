/*
 * Tests MainActivity's A_* entry points and the classes they drive, under Robolectric. The
 * MiCommplatform and UnityPlayer classes in this build log their calls, so assertions read those
 * logs along with the shadow toasts, dialogs, alarms and notifications. Each test starts from a
 * fresh activity taken through its full lifecycle. Results are posted to the main looper, so
 * idle() runs before checking.
 */
package com.mivivan.zsry.mi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.ryantang.rtpollingdemo.PollingService;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest 
{
	/**
	 * The controller is kept so that a test can destroy the activity later.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() 
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private static void idle() 
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What reached the engine or the SDK stand-in, which log each call. */
	private static List<String> logged(String tag, String prefix) 
	{
		List<String> messages = new ArrayList<String>();
		// The log keeps every entry within a test until it is cleared, and filtering by prefix
		// skips Init and other lines.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.startsWith(prefix))
				messages.add(item.msg);
		return messages;
	}

	@Test
	public void startRunsRendererLoaderOnlyWhileNoExtensionsAreStored() 
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof OnlineApplication);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(RendererLoader.class.getName(), started.getComponent().getClassName());

		// Preferences are shared by every activity of the app, so a second MainActivity sees this
		// stored value.
		activity.getSharedPreferences("GPUinfo", 0).edit().putString("EXTENSIONS", "GL_OES_x").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void rendererLoaderStoresTheExtensionsOfTheGpuAndCloses() 
	{
		RendererLoader loader = Robolectric.setupActivity(RendererLoader.class);
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> args[0].equals(GL10.GL_EXTENSIONS) ? "GL_OES_depth24 GL_EXT_x" : null);
		assertNull(activity.A_GetExtensions());
		loader.onSurfaceCreated(gl, null);
		assertTrue(loader.isFinishing());
		assertEquals("GL_OES_depth24 GL_EXT_x", activity.A_GetExtensions());
	}

	@Test
	public void loginSendsUidAndSessionToUnityAndRetriesOnlyOnFailures() 
	{
		activity.A_Login();
		idle();
		List<String> sent = logged("UnityPlayer", "AF_Recieve.U3D_Login(");
		assertEquals(1, sent.size());
		// The message must be digits, a newline and a 36-character session id.
		assertTrue(sent.get(0), sent.get(0).matches("AF_Recieve\\.U3D_Login\\(\\d+\\n[-0-9a-f]{36}\\)"));

		ShadowLog.clear();
		// The code applies to one login only. After -104, the first login fails and the retry
		// succeeds: two miLogin lines, one message to Unity.
		MiCommplatform.setNextLoginCode(-104);
		activity.A_Login();
		idle();
		assertEquals(2, logged("MiCommplatform", "miLogin").size());
		assertEquals(1, logged("UnityPlayer", "AF_Recieve.U3D_Login(").size());

		ShadowLog.clear();
		// -103 is not retried, and nothing at all reaches Unity.
		MiCommplatform.setNextLoginCode(-103);
		activity.A_Login();
		idle();
		assertEquals(1, logged("MiCommplatform", "miLogin").size());
		assertEquals(0, logged("UnityPlayer", "").size());
	}

	@Test
	public void chargeSendsWholeMiCoinsWithTheRoleAndDropsIncompleteOrders() 
	{
		activity.A_ChargeCoin("order-1", "zone-2", "role-3", "hero", 1999, "4", "500", "30", "");
		idle();
		List<String> orders = logged("MiCommplatform", "miUniPayOnline");
		assertEquals(1, orders.size());
		String order = orders.get(0);
		// 1999 must be sent as 19 whole coins. The trailing space rules out a longer number, and
		// the zone argument serves as both cpUserInfo and serverName.
		assertTrue(order, order.contains("cpOrderId=order-1, cpUserInfo=zone-2, miBi=19 "));
		for (String role : new String[] {"roleId=role-3", "roleName=hero", "serverName=zone-2",
				"balance=500", "vip=4", "lv=30", "partyName="})
			assertTrue(order, order.contains(role));

		// The log is not cleared, so a count still at 1 means the order with an empty role name
		// was never sent.
		activity.A_ChargeCoin("order-1", "zone-2", "role-3", "", 1999, "4", "500", "30", "guild");
		idle();
		assertEquals(1, logged("MiCommplatform", "miUniPayOnline").size());
	}

	@Test
	public void messageShowsAToast() 
	{
		activity.A_Message("体力已满");
		idle();
		assertEquals("体力已满", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quitDialogFinishesOnOkAndStaysOnCancel() 
	{
		activity.A_QuitDialog();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel closes the dialog and leaves the activity running.
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.A_QuitDialog();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void batteryIsTheLastBroadcastLevelOverScale() 
	{
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
		idle();
		// 45/100 = 0.45, compared within 1e-6.
		assertEquals(0.45f, activity.A_GetBatteryPercent(), 1e-6f);
	}

	@Test
	public void versionIsTheManifestVersionName() 
	{
		assertEquals("1.0.0", activity.A_GetVersion());
	}

	@Test
	public void remindersArePolledOnceTheGameClosesAndShownAtTheirMinute() throws Exception 
	{
		// The service reads the wall clock: keep clear of the next minute.
		while (Calendar.getInstance().get(Calendar.SECOND) > 50)
			Thread.sleep(1000);
		Calendar now = Calendar.getInstance();
		activity.A_AddNotify(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), "Boss", "Fight_now");
		// Polling is expected to be scheduled only once the game's activity is destroyed.
		controller.destroy();

		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(60 * 1000, alarm.getIntervalMs());
		// The saved intent is what the service receives when the alarm fires.
		Intent polling = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.ryantang.service.PollingService", polling.getAction());
		assertEquals(PollingService.class.getName(), polling.getComponent().getClassName());

		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		Robolectric.buildService(PollingService.class, polling).create().startCommand(0, 1);
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Boss", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		// The content keeps its own "_" because only the first one splits title from content.
		assertEquals("Fight_now", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// A new launch must cancel the alarm and clear shown notifications.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(0, shadowOf(notifications).size());

		MainActivity.A_SetNotifyEnabled(false);
		// With reminders disabled, the stored reminder is no longer shown.
		Robolectric.buildService(PollingService.class, polling).create().startCommand(0, 2);
		assertEquals(0, shadowOf(notifications).size());
	}
}

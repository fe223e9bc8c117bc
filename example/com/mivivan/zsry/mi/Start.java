/*
 * Runs the app end to end under Robolectric in the way the game's scripts would: it boots the
 * application and launcher activity from the manifest, calls MainActivity's A_* entry points and
 * prints a line "call -> result" for each. Results that come back only as log lines are read with
 * sent(), which drains the log so that each print shows only new output. idle() runs queued
 * main-looper work before anything is read. The update step builds UpdateActivity from the intent
 * that MainActivity started and polls it, and the run ends by confirming the quit dialog.
 */
package com.mivivan.zsry.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.zenvenor.liehuozhetian_ucsdk.UpdateActivity;

/**
 * The start: Robolectric starts the app from its manifest (OnlineApplication, then the launcher
 * activity), then this does the game's Unity scripts' part, calling MainActivity's A_* methods and
 * printing what comes back. Not part of the test run; the README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start 
{
	@Test
	public void play() throws Exception 
	{
		Context app = RuntimeEnvironment.getApplication();
		// The launcher is looked up from the manifest rather than named here, and the cast to
		// MainActivity throws if the launcher is some other activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity game = (MainActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();
		print("application", app.getClass().getName() + ", launcher " + game.getClass().getName());
		// On a first start, with no GPU extensions stored yet, MainActivityTest expects this to be
		// RendererLoader.
		print("started", shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		print("A_GetExtensions", game.A_GetExtensions() + " (no GPU here, so RendererLoader stores none)");

		game.A_Login();
		print("A_Login", sent());
		// MainActivityTest shows that a price of 1999 is sent as miBi=19, the whole part of
		// 1999/100.
		game.A_ChargeCoin("order-1", "1", "10001", "hero", 1999, "3", "500", "30", "guild");
		print("A_ChargeCoin", sent());
		game.A_AddNotify(21, 0, "Boss", "The world boss appears");
		MainActivity.A_SetNotifyEnabled(true);
		// The alarm interval is in milliseconds, so 60000 prints as 60 s.
		print("A_AddNotify, A_SetNotifyEnabled", game.getSharedPreferences("NotifySharedPreferences", 0).getAll()
				+ ", polling every " + shadowOf(game.getSystemService(android.app.AlarmManager.class))
						.peekNextScheduledAlarm().getIntervalMs() / 1000 + " s");
		game.A_Message("Welcome back");
		// The toast is posted to the main looper, so it must run before the latest toast is read.
		idle();
		print("A_Message", "toast " + ShadowToast.getTextOfLatestToast());
		// The device's part: a battery broadcast.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
		idle();
		// The value is level over scale from the last broadcast: 45/100 gives 0.45.
		print("A_GetBatteryPercent", game.A_GetBatteryPercent());
		print("A_GetVersion", game.A_GetVersion());

		game.A_CheckUpdate();
		idle();
		Intent update = shadowOf(game).getNextStartedActivity();
		UpdateActivity updater = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
		// Waits at most 200 × 50 ms, about 10 s. Real sleeping lets work outside the main looper
		// go on, and idle() then runs whatever it posted back. The loop stops once the updater
		// finishes or asks something.
		for (int i = 0; i < 200 && !updater.isFinishing() && asked() == null; i++) 
		{
			Thread.sleep(50);
			idle();
		}
		// A question dialog means a newer version was offered. Otherwise the outcome is reported
		// as a toast.
		print("A_CheckUpdate", asked() != null ? "dialog " + shadowOf(asked()).getTitle() + ": "
				+ shadowOf(asked()).getMessage() : "toast " + ShadowToast.getTextOfLatestToast());

		game.A_QuitDialog();
		idle();
		print("A_QuitDialog", "dialog " + shadowOf(asked()).getTitle() + " " + shadowOf(asked()).getMessage());
		asked().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// After OK, isFinishing() is expected to be true.
		print("OK", "finishing " + game.isFinishing());
	}

	private static void idle() 
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * ProgressDialog is a subclass of AlertDialog, so the download's progress dialog is filtered
	 * out here and counts as no question.
	 */
	private static AlertDialog asked() 
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	/** What reached Unity and the SDK since the last call. */
	private static String sent() 
	{
		// Posted callbacks are run first so that their log lines exist before the log is read.
		idle();
		StringBuilder sent = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.tag.equals("UnityPlayer") || item.tag.equals("MiCommplatform"))
				sent.append("\n    ").append(item.tag).append(": ").append(item.msg.replace("\n", "\\n"));
		// Clearing the log means the next call reports only what it added.
		ShadowLog.clear();
		return sent.toString();
	}

	private static void print(String call, Object result) 
	{
		System.out.println(call + " -> " + result);
	}
}

/*
 * Bridges a Unity game to Android and the MiCommplatform SDK. The public A_ methods either answer
 * directly (battery level, version, GPU extensions) or post a message code to handler, which runs
 * login, payment and update work on its own thread. A successful login comes back through
 * loginProcess, which posts ENTER_GAME so the handler can pass uid and session to Unity. onCreate
 * must run first: it sets the static context and preferences editor that the notification methods
 * use, registers the battery receiver and stops the polling service, which onDestroy restarts
 * through A_SetNotifyEnabled.
 */
package com.mivivan.zsry.mi;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenvenor.liehuozhetian_ucsdk.UpdateActivity;
import com.ryantang.rtpollingdemo.PollingService;
import com.ryantang.rtpollingdemo.PollingUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

public class MainActivity extends UnityPlayerNativeActivity 
{
	public static final String TAG = "Unity";

	/**
	 * Message codes for handler; LOGIN is also reposted by loginProcess so that a failed login is
	 * tried again.
	 */
	private static final int LOGIN = 1000;
	private static final int LOGOUT = 1001;
	private static final int ENTER_GAME = 1002;
	private static final int CHARGE_COIN = 1003;
	private static final int CHECK_UPDATE = 1004;

	/**
	 * Static so that the static A_SetNotifyEnabled and addNotify can reach them; both stay null
	 * until initLibrary runs, and each new activity instance overwrites them.
	 */
	private static Context mContext;
	/**
	 * Process-wide guard: once it is set, later A_SetNotifyEnabled(true) calls do not start the
	 * polling service again while the process lives.
	 */
	private static boolean mHasNotifyStarted = false;
	private static SharedPreferences.Editor mEditor;

	/**
	 * Fraction from 0.0 to 1.0 kept current by BatteryReceiver; 1.0 is returned only until the
	 * receiver first runs.
	 */
	private float mBatteryPercent = 1.0f;
	private BatteryReceiver mBatteryReceiver;

	@Override
	protected void onCreate(Bundle savedInstance) 
	{
		super.onCreate(savedInstance);
		mContext = getApplicationContext();
		initLibrary();
	}

	private void initLibrary() 
	{
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		mBatteryReceiver = new BatteryReceiver();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
		// at once, and mBatteryPercent is refreshed on each later change; onDestroy unregisters
		// it.
		registerReceiver(mBatteryReceiver, intentFilter);

		// 清除本地通知
		NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		manager.cancelAll();

		// The polling service is stopped while the game runs; onDestroy asks
		// A_SetNotifyEnabled(true) to start it again.
		PollingUtils.stopPollingService(this, PollingService.class,
				"com.ryantang.service.PollingService");

		SharedPreferences sp = getSharedPreferences("NotifySharedPreferences",
				Context.MODE_PRIVATE);
		// Kept for addNotify, which commits each value to NotifySharedPreferences as soon as it is
		// put.
		mEditor = sp.edit();

		// 获取GPU扩展信息，为空时启动RendererLoader
		String extensions = getSharedPreferences("GPUinfo",
				Context.MODE_PRIVATE).getString("EXTENSIONS", null);
		// With no stored EXTENSIONS string, RendererLoader is started; until the GPUinfo
		// preferences hold that key, A_GetExtensions returns null.
		if (TextUtils.isEmpty(extensions)) 
		{
			Intent intent = new Intent();
			intent.setClass(this, RendererLoader.class);
			startActivity(intent);
		}
	}

	public String A_GetExtensions() 
	{
		SharedPreferences sp = getSharedPreferences("GPUinfo",Context.MODE_PRIVATE);
		String extensions = sp.getString("EXTENSIONS", null);
		return extensions;
	}

	@Override
	protected void onDestroy() 
	{
		// Records Enabled=true and starts the polling service while the static context from
		// onCreate is still set, before the receiver is unregistered.
		A_SetNotifyEnabled(true);
		unregisterReceiver(mBatteryReceiver);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onDestroy();
	}

	/**
	 * Only posts LOGIN; the handler then calls miLogin with loginProcess as the callback.
	 */
	public void A_Login() {
		handler.sendEmptyMessage(LOGIN);
	}

	public void A_Logout() {
		handler.sendEmptyMessage(LOGOUT);
	}

	public void A_Message(final String message) 
	{
		// Toast needs a looper thread, so the text is posted to the main looper and the method can
		// be called from any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() 
		{
			@Override
			public void run()
			{
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	//自动更新
	public void A_CheckUpdate()
	{
		handler.sendEmptyMessage(CHECK_UPDATE);
	}
	
	/**
	 * 退出提示
	 */
	public void A_QuitDialog() 
	{
		// The dialog is built on the UI thread of UnityPlayer.currentActivity; its confirm button
		// finishes this MainActivity, and touching outside does not dismiss it.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(
						UnityPlayer.currentActivity);
				builder.setTitle("退出？");
				builder.setMessage("是否退出战神荣耀？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) 
							{
								// 结束
								finish();
							}
						});

				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								dialog.dismiss();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
	}

	/**
	 * 充值
	 * 
	 * @param cpid
	 *            支付ID
	 * @param zoneId
	 *            区号ID
	 * @param roleId
	 *            角色ID
	 * @param username
	 *            角色名
	 * @param coinNum
	 *            充值金额(分)
	 * @param vipLevel
	 *            Vip等级
	 * @param vcoin
	 *            钻石数
	 * @param level
	 *            角色等级
	 * @param guildName
	 *            联盟名
	 */
	public void A_ChargeCoin(String cpid, String zoneId, String roleId,
			String username, int coinNum, String vipLevel, String vcoin, String level,
			String guildName) 
	{
		// The request is dropped silently if any field except guildName is empty or coinNum is not
		// positive, so nothing reaches the handler.
		if (TextUtils.isEmpty(cpid) || TextUtils.isEmpty(zoneId)
				|| TextUtils.isEmpty(roleId) || TextUtils.isEmpty(username)
				|| coinNum <= 0 || TextUtils.isEmpty(vipLevel)
				|| TextUtils.isEmpty(vcoin) || TextUtils.isEmpty(level))
			return;

		// The values travel in a Bundle under fixed keys that the CHARGE_COIN case reads back, so
		// the key names on both sides must match.
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("cpid", cpid);
		bundle.putString("zoneId", zoneId);
		bundle.putInt("coinNum", coinNum);
		bundle.putString("roleId", roleId);
		bundle.putString("vipLevel", vipLevel);
		bundle.putString("vcoin", vcoin);
		bundle.putString("level", level);
		bundle.putString("username", username);
		bundle.putString("guildName", guildName);
		message.setData(bundle);
		message.what = CHARGE_COIN;
		handler.sendMessage(message);
	}

	/**
	 * 充值(分)
	 * 
	 * @param cpid
	 *            支付ID
	 * @param zoneId
	 *            区号ID
	 * @param nBi
	 *            充值金额(分)
	 * @param roleId
	 *            角色ID
	 * @param vipLevel
	 *            Vip等级
	 * @param vcoin
	 *            钻石数
	 * @param level
	 *            角色等级
	 * @param username
	 *            角色名
	 * @param guildName
	 *            联盟名
	 */
	private void doChargeCoin(final String cpid, String zoneId, int nBi,
			String roleId, String vipLevel, String vcoin, String level,
			String username, String guildName)
	{
		MiBuyInfoOnline onlineInfo = new MiBuyInfoOnline();
		onlineInfo.setCpOrderId(cpid);
		onlineInfo.setCpUserInfo(zoneId);
		// Integer division from fen to Mi coins drops the remainder: coinNum 650 gives 6, and
		// anything below 100 gives 0.
		onlineInfo.setMiBi(nBi / 100);

		// Role details sent with the order; zoneId is used both as cpUserInfo and as serverName.
		Bundle roleBundle = new Bundle();
		roleBundle.putString("balance", vcoin);
		roleBundle.putString("vip", vipLevel);
		roleBundle.putString("lv", level);
		roleBundle.putString("partyName", guildName);
		roleBundle.putString("roleName", username);
		roleBundle.putString("roleId", roleId);
		roleBundle.putString("serverName", zoneId);

		MiCommplatform.getInstance().miUniPayOnline(this, onlineInfo, roleBundle,
				new OnPayProcessListener() 
		{
					@Override
					public void finishPayProcess(int code) {
						switch (code) 
						{
						default:
							break;
						}
					}
				});
	}

	private void startUpdate()
	{
		Intent intent=new Intent();
		intent.setClass(this, UpdateActivity.class);
		// fromId "1" makes UpdateActivity take its download path when the server lists a newer
		// version.
		intent.putExtra("fromId","1");
		startActivity(intent);
	}
	
	// 登陆回调接口
	private OnLoginProcessListener loginProcess = new  OnLoginProcessListener() 
	{	
		// Result of miLogin: code 0 forwards uid and session through ENTER_GAME, -18006 and -103
		// are ignored, and every other code posts LOGIN again, which opens the login once more.
		@Override
		public void finishLoginProcess(final int code, final MiAccountInfo accountInfo)
		{
			switch (code) 
			{				
			case 0:// 登录成功
				// The numeric uid becomes text so that both values fit into the Bundle as strings.
				String uid = String.valueOf(accountInfo.getUid());
				String session = accountInfo.getSessionId();
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("uid", uid);
				b.putString("session", session);
				msg.what = ENTER_GAME;
				msg.setData(b);
				handler.sendMessage(msg);	
				break;
			case -18006:
			case -103:
				// 不处理
				break;
			case -104:
				handler.sendEmptyMessage(LOGIN);
				break;
			default:
				// 登录失败，重新登录
				handler.sendEmptyMessage(LOGIN);
				break;
			}
		}
	};
	
	//返回游戏对消息进行处理
	private Handler handler = new Handler()
	{
		// The handler is created in a field initializer, so it binds to the looper of the thread
		// that constructs the activity, and every code is processed there.
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			Bundle bundle = msg.getData();
			switch (what) 
			{
			case LOGIN:
				MiCommplatform.getInstance().miLogin(MainActivity.this, loginProcess);
				break;
			case ENTER_GAME://启动登录成功到游戏中
		        String uid = bundle.getString("uid");
		        String session = bundle.getString("session");
		        
		        // Unity gets one string, uid and session joined by a newline, sent to object
		        // AF_Recieve, method U3D_Login.
		        UnityPlayer.UnitySendMessage("AF_Recieve", "U3D_Login", uid+"\n"+session);  
				break;
			case CHARGE_COIN:
				String cpid = bundle.getString("cpid");
				String zoneId = bundle.getString("zoneId");
				int nBi = bundle.getInt("coinNum");
				String roleId = bundle.getString("roleId");
				String vipLevel = bundle.getString("vipLevel");
				String vcoin = bundle.getString("vcoin");
				String level = bundle.getString("level");
				String username = bundle.getString("username");
				String guildName = bundle.getString("guildName");
				doChargeCoin(cpid, zoneId, nBi, roleId, vipLevel, vcoin, level, username, guildName);
				
				break;
			case CHECK_UPDATE:
				startUpdate();
				break;
			
			default:
				break;
			}
		}
	};

	/**
	 * Every call stores Enabled, but only the first true call in the process starts the polling
	 * service, with 60 as its interval argument; passing false does not stop it.
	 */
	public static void A_SetNotifyEnabled(boolean enabled) 
	{
		addNotify("Enabled", String.valueOf(enabled));
		if (enabled == true && mHasNotifyStarted == false) 
		{
			PollingUtils
					.startPollingService(mContext, 60, PollingService.class,
							"com.ryantang.service.PollingService");
			mHasNotifyStarted = true;
		}
	}

	/**
	 * 添加通知
	 * 
	 * @param hour
	 *            小时
	 * @param minute
	 *            分钟
	 * @param title
	 *            标题
	 * @param content
	 *            内容
	 */
	public void A_AddNotify(int hour, int minute, String title, String content) 
	{
		// The key is hour_minute and the value is title_content, so 8, 30, "Daily", "Go" stores
		// "8_30" as "Daily_Go"; a second notify for the same time replaces the first.
		String time = String.valueOf(hour) + "_" + String.valueOf(minute);
		String msg = title + "_" + content;
		addNotify(time, msg);
	}

	private static void addNotify(String key, String value) 
	{
		// commit writes synchronously on the calling thread and overwrites any earlier value for
		// the key.
		mEditor.putString(key, value);
		mEditor.commit();
	}

	/**
	 * 获取电池信息
	 */
	public float A_GetBatteryPercent() 
	{
		return this.mBatteryPercent;
	}

	/**
	 * 获取版本号
	 */
	public String A_GetVersion() 
	{
		// This fallback is returned only when the package lookup throws; the exception is ignored.
		String verName = "1.0.0";
		try 
		{
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			verName = packInfo.versionName;
		} catch (Exception e) {
		}
		return verName;
	}

	class BatteryReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) 
			{
				// Missing extras give 0.0; level 45 of scale 100 gives 0.45.
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				MainActivity.this.mBatteryPercent = ((float) level / scale);
			}
		}

	}
}

/*
 * Checks the update XML and, if the server lists a newer version, offers to download and install
 * it. onCreate starts CheckVersionTask on a worker thread and shows a spinner. The task parses the
 * XML through UpdataInfoParser, compares versions with IsServerVerOlder and posts the outcome code
 * to handler, which shows the update dialog or finishes. Accepting runs downLoadApk, which fetches
 * the file through DownLoadManager on another thread and checks that its signatures match the
 * installed app. Only then does it open the installer and kill the process.
 */
package com.zenvenor.liehuozhetian_ucsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.mivivan.zsry.mi.GlobalConfig;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateActivity extends Activity
{
	/**
	 * Message codes posted to handler; each one except UPDATE_CLIENT ends by finishing the
	 * activity.
	 */
	private final int UPDATE_NONEED = 0;
	private final int UPDATE_CLIENT = 1;
	private final int GET_UPDATEINFO_ERROR = 2;
	private final int SDCARD_NOMOUNTED = 3;
	private final int DOWN_ERROR = 4;
	private final int UPDATE_DONE = 5;
	
	/**
	 * Filled by CheckVersionTask on the worker thread; showUpdataDialog and downLoadApk read its
	 * description and URL later.
	 */
	private UpdataInfo info;
	private String localVersion;
	/**
	 * Set by handler when any result other than UPDATE_DONE arrives; if it is already set,
	 * CheckVersionTask finishes the activity instead of checking.
	 */
	private boolean isTaskStarting;
	private ProgressDialog mProcessDialog;
	/**
	 * Copied from the launch extra; MainActivity sends "1", and downLoadApk passes it to
	 * info.getUrl.
	 */
	private String fromId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		isTaskStarting = false;
		Intent intent = getIntent();
		fromId = intent.getStringExtra("fromId");
		Log.d("UpdateActivity", "UpdateActivity --> fromId = "+fromId);
		try {  
            // If the version lookup throws, the task never starts, and only the spinner remains
            // until back is pressed.
            localVersion = getVersionName();  
            CheckVersionTask cv = new CheckVersionTask();  
            new Thread(cv).start();  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
		
		mProcessDialog = new ProgressDialog(this);
		mProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProcessDialog.setTitle("检查更新");
		mProcessDialog.setMessage("正在检查更新...");
		mProcessDialog.setIndeterminate(false);
		// Not cancelable, so the spinner stays until the handler dismisses it on UPDATE_CLIENT or
		// the activity finishes.
		mProcessDialog.setCancelable(false);
		mProcessDialog.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	//应用程序版本名称信息
	private String getVersionName() throws Exception
	{
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
		return packInfo.versionName;
	}
	
	public class CheckVersionTask implements Runnable
	{
		public void run()
		{
			Log.d("UpdateActivity", "UpdateActivity --> CheckVersionTask");
			if(!isTaskStarting)
			{
				try
				{
					String path = GlobalConfig.UPDATE_URL;
					Log.d("UpdateActivity", "UpdateActivity --> path = "+path);
					URL url = new URL(path);  
			         //创建连接  
			        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
			        // Five-second connect and read timeouts; a timeout throws and ends in
			        // GET_UPDATEINFO_ERROR through the catch below.
			        conn.setConnectTimeout(5*1000);  
			        conn.setReadTimeout(5*1000);
			        //获取返回输入流  
			        InputStream is = conn.getInputStream();
			        // The stream and connection are closed even when parsing throws.
			        try
			        {
			        	info = UpdataInfoParser.getUpdataInfo(is); 
			        }
			        finally
			        {
			        	is.close();
			        	conn.disconnect();
			        }
			        
			        String serVersion = info.getVersion();
			        System.out.println("------------------UpdateActivity = "+ serVersion);
		            
					Log.d("MyUpdate", "server ver =" + serVersion + ", local ver =" + localVersion);  
					// True means the server version is not newer, so no update is offered.
					if(IsServerVerOlder(serVersion,localVersion))
					{  
						Message msg = new Message();
						msg.what = UPDATE_NONEED;
						handler.sendMessage(msg);
						
	                }
					else
					{
						// MainActivity passes "1" and takes the branch below; a null fromId
						// reports GET_UPDATEINFO_ERROR, so the activity closes with a failure
						// toast.
						if(fromId == "" || fromId == null)
						{
							Message msg = new Message();
							msg.what = GET_UPDATEINFO_ERROR;
							handler.sendMessage(msg);
						}
						else
						{
							WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);//getting wifi adapter  
							// Off Wi-Fi the user is asked first: confirming posts UPDATE_CLIENT,
							// and cancelling closes through FinishActivity.
							if(wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
							{
								// Dialogs need the main thread, not the worker thread that runs CheckVersionTask.
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
										builder.setTitle("提示");
										builder.setMessage("推荐使用WLAN下载，检测到您当前WLAN还未打开或连接，是否继续下载？");
								
										builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
										{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												Message msg = new Message();
												msg.what = UPDATE_CLIENT;
												handler.sendMessage(msg);
												Log.d("MyUpdate", "send update client message");
											}
					                    });
								
										builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												FinishActivity();
											}
										});
										AlertDialog dialog = builder.create();
										dialog.setCanceledOnTouchOutside(false);
										dialog.show(); 
									}
								});
							}
							else
							{
								Message msg = new Message();
								msg.what = UPDATE_CLIENT;
								handler.sendMessage(msg);
								Log.d("MyUpdate", "send update client message");
							}
						}
					}
				}
				catch(Exception e)
				{
					Message msg = new Message();
					msg.what = GET_UPDATEINFO_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
			else
			{
				FinishActivity();
			}
		}
	}
	
	/**
	 * Returns true when the server version is equal to or lower than the local one, comparing
	 * numeric parts from left to right with missing parts as 0. "1.2" against "1.2.1" gives true
	 * at the third part (0 < 1), "1.3" against "1.2.9" gives false at the second, and equal
	 * versions leave bOlder true.
	 */
	private boolean IsServerVerOlder(String serverVer, String localVer)
	{
		if(serverVer != "" && localVer != "")
		{
			boolean bOlder=true;
			String[] serverParts=serverVer.split("\\.");
			String[] localParts=localVer.split("\\.");
			int n = Math.max(serverParts.length, localParts.length);
			int[] serverNums = new int[n];
			int[] localNums = new int[n];
			
			// The arrays fit the longer version. Any non-numeric part throws NumberFormatException,
			// which the caller turns into GET_UPDATEINFO_ERROR.
			for(int i=0; i<serverParts.length; i++)
			{
				serverNums[i] = Integer.parseInt(serverParts[i]);
			}
			for(int i=0; i<localParts.length; i++)
			{
				localNums[i] = Integer.parseInt(localParts[i]);
			}
			
			for(int i=0; i<n; i++)
			{
				if(serverNums[i]>localNums[i])
				{
					bOlder = false;
					break;
				}
				else
				{
					if(serverNums[i]<localNums[i])
					{
						bOlder = true;
						break;
					}
				}
			}
			return bOlder;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Created as a field, so it runs on the main thread; the worker threads post results here so
	 * that dialogs and toasts are shown from that thread.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case UPDATE_CLIENT://更新客户端
					isTaskStarting = true;
					mProcessDialog.dismiss();
					showUpdataDialog();
					break;
				case GET_UPDATEINFO_ERROR://获取更新信息失败
					isTaskStarting = true;
					Toast.makeText(getApplicationContext(), "获取服务器更新信息失败", Toast.LENGTH_SHORT).show();
					finish();
					break;
				case SDCARD_NOMOUNTED://SD卡不可用
					isTaskStarting = true;
					Toast.makeText(getApplicationContext(), "SD卡不可用", Toast.LENGTH_SHORT).show();
					finish();
					break;
				case DOWN_ERROR:///下载新版本失败
					isTaskStarting = true;
					Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_SHORT).show();
					finish();
					break;
				case UPDATE_NONEED:
					isTaskStarting = true;
					finish();
					break;
				case UPDATE_DONE:
					Log.d("UpdateActivity", "UpdateActivity --> UPDATE_DONE");
					finish();
					break;
				default:
					break;
			}
		}
	};
	
	//返回键按下,关闭窗口
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only the first event of a held back key is handled; repeats fall through to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
		{
			FinishActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//关闭Activity
	void FinishActivity()
	{
		Log.d("UpdateActivity", "UpdateActivity --> FinishActivity");
		// Finishing goes through handler as UPDATE_DONE, so a call from CheckVersionTask's worker
		// thread still finishes on the handler's thread; UPDATE_DONE leaves isTaskStarting
		// unchanged.
		Message msg = new Message();
		msg.what = UPDATE_DONE;
		handler.sendMessage(msg);
		Log.d("UpdateActivity", "UpdateActivity --> FinishActivity end");
	}

	protected void showUpdataDialog() 
	{  
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("版本升级");
	   // The description text comes from the parsed update XML.
	   builder.setMessage(info.getDescription());
	   
	   //当点确定按钮时从服务器上下载 新的apk 然后安装
	   builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
	   {
           @Override
           public void onClick(DialogInterface dialog, int which) 
           {
               downLoadApk();
           }
       });
	   
	   builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
	   {
           @Override
           public void onClick(DialogInterface dialog, int which) 
           {
               FinishActivity();
           }
       });
	   
	   AlertDialog dialog = builder.create();
	   dialog.setCanceledOnTouchOutside(false);
	   dialog.show();
	   
	 }
	
	//下载到本地调用安装程序
	protected void downLoadApk() 
	{
		final ProgressDialog processDialog = new ProgressDialog(this);
	    processDialog.setCanceledOnTouchOutside(false);
	    processDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    processDialog.setMessage("正在下载更新");
	    processDialog.show();
	    
	    //判断SD卡是否已挂载
	    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
	    	new Thread()
	    	{
	    		public void run()
	    		{
	    			try 
	    			{
	    				// Runs on the new thread; the horizontal progress dialog is handed to
	    				// DownLoadManager together with the URL for fromId.
	    				File file = DownLoadManager.getFileFromServer(info.getUrl(fromId), processDialog);
	    				sleep(1000);
	    				// A file whose signatures differ from the installed app's is deleted and
	    				// reported as DOWN_ERROR instead of being installed.
	    				if(hasSameSignature(file))
	    				{
	    					installApk(file); 
	    				}
	    				else
	    				{
	    					file.delete();
	    					Message msg = new Message();
	    					msg.what = DOWN_ERROR;
	    					handler.sendMessage(msg);
	    				}
	    				processDialog.dismiss();
	    			} 
	    			catch (Exception e)
	    			{
	    				// Any failure during download or install ends as DOWN_ERROR, which shows a
	    				// toast and finishes.
	    				Message msg = new Message();
	    				msg.what = DOWN_ERROR;
	    				handler.sendMessage(msg);
	    				e.printStackTrace();
	    			}
	    		}
	    	}.start();
		}
	    else
	    {
	    	Message msg = new Message();
            msg.what = SDCARD_NOMOUNTED;
            handler.sendMessage(msg);
            processDialog.dismiss();
	    }
	  }
	  
	
	//下载的apk须与当前应用签名一致
	private boolean hasSameSignature(File file)
	{
		// A missing file, missing signature data or any package-manager failure counts as a
		// mismatch.
		if(file == null || !file.exists())
		{
			return false;
		}
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed == null || installed.signatures == null)
			{
				return false;
			}
			// Arrays.equals needs the same number of signatures in the same order, each one equal
			// element by element.
			return Arrays.equals(archive.signatures, installed.signatures);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	//安装apk
	protected void installApk(File file) 
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		// The installer is started on the downloaded file, and the process is then killed, which
		// ends every activity of the app, MainActivity included, while the installer runs in its
		// own process.
		startActivity(intent);
		
		//启动安装后直接退出进程
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}

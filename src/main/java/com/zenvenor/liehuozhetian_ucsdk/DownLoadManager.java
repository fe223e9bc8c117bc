/*
 * Downloads a URL over HTTP into external storage, naming the file after the last segment of the
 * URL path. It streams 1 KB chunks and reports the byte count so far to the progress dialog.
 */
package com.zenvenor.liehuozhetian_ucsdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.ProgressDialog;
import android.os.Environment;

public class DownLoadManager 
{
	/**
	 * 下载path到SD卡，进度显示在pd上(最大值为文件长度，进度为已下载字节数)
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception 
	{
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setReadTimeout(5 * 1000);
		// getContentLength() returns -1 when the server sends no length.
		pd.setMax(conn.getContentLength());
		InputStream is = conn.getInputStream();
		// For example, ".../apk/zsry.apk" is written as zsry.apk in external storage, replacing
		// any file of that name.
		File file = new File(Environment.getExternalStorageDirectory(), new File(url.getPath()).getName());
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		int len;
		int total = 0;
		while ((len = is.read(buffer)) != -1) 
		{
			fos.write(buffer, 0, len);
			total += len;
			// In UpdateActivityTest a 5000-byte file ends with both max and progress at 5000.
			pd.setProgress(total);
		}
		fos.close();
		is.close();
		conn.disconnect();
		return file;
	}
}

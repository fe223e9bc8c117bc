/*
 * Tests the update flow under Robolectric against a local HTTP server on a free port. HTTP traffic
 * reaches it through the JVM's proxy settings, so any URL is answered from the temporary folder.
 * Each test writes the update XML, sets signatures for the installed app and the downloaded
 * archive, starts the check from MainActivity, and waits with await() for dialogs, toasts or the
 * installer intent.
 */
package com.zenvenor.liehuozhetian_ucsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.mivivan.zsry.mi.MainActivity;
import com.sun.net.httpserver.HttpServer;

import updateserver.UpdateServer;

/** Runs the update against the update server's stand-in, reached through the JVM's HTTP proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest 
{
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/**
	 * The archive that the server hands out: 5000 bytes.
	 */
	private final byte[] build = new byte[5000];
	private HttpServer server;
	private File archive;

	@Before
	public void setUp() throws Exception 
	{
		// Port 0 lets the system pick a free port.
		server = UpdateServer.start(0, root.getRoot());
		// HttpURLConnection sends plain HTTP requests through this proxy, and the server maps each
		// request's path under root.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Files.write(new File(root.newFolder("apk"), "zsry.apk").toPath(), build);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Where the download is expected to land, named after the url's last segment.
		archive = new File(Environment.getExternalStorageDirectory(), "zsry.apk");
	}

	@After
	public void tearDown() 
	{
		server.stop(0);
		// The properties are cleared so that later tests do not route through a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void serve(String version) throws Exception 
	{
		// Two urls; the archive is expected from fromId 1, so the fromId 2 entry is a decoy.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><info><version>" + version
				+ "</version><description>新增副本</description>"
				+ "<url fromId=\"2\">http://updates.example/apk/other.apk</url>"
				+ "<url fromId=\"1\">http://updates.example/apk/zsry.apk</url></info>";
		// newFolder throws if the folder already exists, so serve() is called at most once per
		// test.
		Files.write(new File(root.newFolder("xml"), "update.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/** The device's signatures: the installed app's and the downloaded archive's. */
	private void sign(String installed, String downloaded) throws Exception 
	{
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		// Different strings make the two signatures differ.
		app.signatures = new Signature[] {new Signature(installed)};
		shadowOf(context.getPackageManager()).installPackage(app);
		PackageInfo apk = new PackageInfo();
		apk.signatures = new Signature[] {new Signature(downloaded)};
		shadowOf(context.getPackageManager()).setPackageArchiveInfo(archive.getAbsolutePath(), apk);
	}

	private static UpdateActivity checkUpdate() 
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The first launch also started RendererLoader, so it is cleared to leave only the update
		// activity's intent.
		shadowOf(main).clearNextStartedActivities();
		main.A_CheckUpdate();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
	}

	private static void await(BooleanSupplier done) throws InterruptedException 
	{
		boolean finished;
		// Checks before each sleep, up to 400 × 25 ms, about 10 s, and fails the test if the
		// condition never holds.
		for (int i = 0; !(finished = done.getAsBoolean()) && i < 400; i++) 
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(finished);
	}

	/** The latest dialog that asks something, not a progress dialog. */
	private static AlertDialog asked() 
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	@Test
	public void newerVersionIsOfferedDownloadedCheckedAndInstalled() throws Exception 
	{
		serve("1.0.1");
		sign("c0ffee", "c0ffee");
		UpdateActivity update = checkUpdate();
		await(() -> asked() != null);
		assertEquals("新增副本", shadowOf(asked()).getMessage());
		asked().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent[] installer = new Intent[1];
		// The array carries the intent out of the lambda.
		await(() -> (installer[0] = shadowOf(update).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals(Uri.fromFile(archive), installer[0].getData());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		assertArrayEquals(build, Files.readAllBytes(archive.toPath()));
		// After the download, the latest dialog is the progress dialog, and both its max and
		// progress equal the file length.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(build.length, progress.getMax());
		assertEquals(build.length, progress.getProgress());
	}

	@Test
	public void sameVersionClosesWithoutAsking() throws Exception 
	{
		serve("1.0.0");
		UpdateActivity update = checkUpdate();
		// A version equal to the manifest's "1.0.0" ends the activity without a dialog.
		await(update::isFinishing);
		assertNull(asked());
	}

	@Test
	public void unreadableUpdateInfoIsReported() throws Exception 
	{
		// No XML is written, so the server answers 404 and the failure toast is expected.
		UpdateActivity update = checkUpdate();
		await(update::isFinishing);
		assertEquals("获取服务器更新信息失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void archiveSignedByAnotherKeyIsDeletedAndReported() throws Exception 
	{
		serve("1.0.1");
		sign("c0ffee", "bad0");
		UpdateActivity update = checkUpdate();
		await(() -> asked() != null);
		asked().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(update::isFinishing);
		assertEquals("下载新版本失败", ShadowToast.getTextOfLatestToast());
		// A signature mismatch deletes the archive and starts no installer.
		assertFalse(archive.exists());
		assertNull(shadowOf(update).getNextStartedActivity());
	}

	@Test
	public void withoutWlanTheDownloadIsAskedForFirst() throws Exception 
	{
		serve("1.0.1");
		Context context = RuntimeEnvironment.getApplication();
		// With Wi-Fi off, a prompt titled "提示" must come before the update description.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiState(WifiManager.WIFI_STATE_DISABLED);
		checkUpdate();
		await(() -> asked() != null);
		assertEquals("提示", shadowOf(asked()).getTitle());
		asked().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> "新增副本".equals(shadowOf(asked()).getMessage()));
	}
}

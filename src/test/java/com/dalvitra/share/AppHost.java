package com.dalvitra.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.dalvitra.share.main.BackgroundService;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * What Android itself does for the app in the Robolectric host, and nothing more: external storage
 * mounted, the box's address setting pointed at this machine, a Wi-Fi address on the box's
 * network (the app checks it before it browses; nothing is sent to it), and BackgroundService
 * created, started and answering bindService. Beside it, what the tests share: waiting on the
 * main looper while the app's threads work, and the share's folder on this machine.
 */
public final class AppHost {

	/** The box's share and control side run on this machine. */
	public static final String BOX_ADDRESS = "127.0.0.1";

	/** The folder that the local smbd serves as the share "share" (servers/smb.conf). */
	public static final File SHARE_DIR = new File("/tmp/sharebox-smb/share");

	private AppHost() {
	}

	/**
	 * Runs the main looper until the condition holds, while the app's background threads post
	 * to it; fails after twenty seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		waitFor(Duration.ofMillis(20), condition);
	}

	/** The same, moving Robolectric's clock on by the given step each time round. */
	public static void waitFor(Duration step, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(step);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Empties the share's folder. */
	public static void clearShare() {
		clear(SHARE_DIR);
	}

	private static void clear(File dir) {
		File[] children = dir.listFiles();
		for (File child : children == null ? new File[0] : children) {
			if (child.isDirectory()) {
				clear(child);
			}
			child.delete();
		}
	}

	public static BackgroundService prepare() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.getSharedPreferences("setting_info_save", Context.MODE_PRIVATE).edit()
				.putString("ipaddress_info_key", BOX_ADDRESS).commit();
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		try {
			shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(new byte[] {
					(byte) 192, (byte) 168, (byte) 168, 100 }));
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		BackgroundService service = Robolectric.buildService(BackgroundService.class)
				.create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BackgroundService.class), service.onBind(null));
		return service;
	}
}

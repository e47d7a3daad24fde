package com.dalvitra.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.dalvitra.share.main.BackgroundService;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * What Android itself does for the app in the Robolectric host, and nothing more: external storage
 * mounted, the box's address setting pointed at this machine, a Wi-Fi address on the box's
 * network (the app checks it before it browses; nothing is sent to it), and BackgroundService
 * created, started and answering bindService.
 */
public final class AppHost {

	/** The box's share and control side run on this machine. */
	public static final String BOX_ADDRESS = "127.0.0.1";

	private AppHost() {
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

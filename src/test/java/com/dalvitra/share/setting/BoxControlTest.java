/*
 * Robolectric tests that drive DeviceInfoActivity and WifiBridgeActivity against whatever answers
 * at AppHost.BOX_ADDRESS, and against an address where nothing answers. setUp clears the shared
 * UDP client and sends one datagram to the box so each test starts from the same repeater state.
 * Replies arrive asynchronously, so every check after an action goes through AppHost.waitFor with
 * a condition rather than a single read. The helpers turn the network list into plain strings and
 * fill in the join dialog, so a test can state a whole expected list in one line.
 */
package com.dalvitra.share.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvitra.share.AppHost;
import com.dalvitra.share.R;
import com.dalvitra.share.constant.AppEnvironment;
import com.dalvitra.share.switchview.SwitchView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoxControlTest {

	@Before
	public void setUp() throws IOException {
		AppHost.prepare();
		// Each screen starts with a client of its own, as after leaving the previous one.
		AppEnvironment.udpClient = null;
		// The stand-in box starts with repeater mode off.
		try (DatagramSocket socket = new DatagramSocket()) {
			// The datagram goes out before any activity is built and no reply is read, so the box
			// must handle it before the screen first asks for the mode; try-with-resources closes
			// the socket after the single send.
			byte[] off = "1#setApmode,0".getBytes();
			socket.send(new DatagramPacket(off, off.length, InetAddress.getByName(AppHost.BOX_ADDRESS), 1403));
		}
	}

	private static void pointAtNoBox() {
		RuntimeEnvironment.getApplication().getSharedPreferences("setting_info_save", 0).edit()
				.putString("ipaddress_info_key", "127.0.0.2").commit();
	}

	@Test
	public void deviceInfoShowsTheBoxsDisks() {
		// setup() runs create, start and resume, but the disk data comes back later, so the test
		// waits for the first disk panel to become visible.
		DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
		AppHost.waitFor(() -> activity.findViewById(R.id.device_info1).getVisibility() == View.VISIBLE);
		assertEquals("share", text(activity, R.id.samba_device_name1));
		// The expected figure comes from the directory the share serves: with total 1000 and free
		// 250, used is 750 and the text is "75%"; Math.round turns 74.6 into 75.
		long total = AppHost.SHARE_DIR.getTotalSpace();
		long used = total - AppHost.SHARE_DIR.getFreeSpace();
		assertEquals(Math.round(100.0 * used / total) + "%", text(activity, R.id.samba_use_percent1));
		// Sizes are checked only for their shape, such as "1.5GB" or "512B", because the exact
		// values depend on the host disk.
		assertTrue(text(activity, R.id.samba_used_size1).matches("[0-9.]+[KMGT]?B"));
		assertTrue(text(activity, R.id.samba_free_szie1).matches("[0-9.]+[KMGT]?B"));
		// Only one disk is shared, so the second panel stays hidden.
		assertFalse(activity.findViewById(R.id.device_info2).getVisibility() == View.VISIBLE);
	}

	@Test
	public void deviceInfoWithNoBoxShowsACommunicationFailure() {
		pointAtNoBox();
		DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
		// The failure shows only as a toast, and the disk panel must stay hidden.
		AppHost.waitFor(() -> "Communication failure".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.findViewById(R.id.device_info1).getVisibility() == View.VISIBLE);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The networks listed: name, with "*" when joined and "lock" when WPA2. */
	private static List<String> networks(ListView list) {
		// getView with a null convertView inflates a new row for each position, so the visibility
		// read from a row belongs to that position alone; a joined WPA2 network named HomeNet
		// reads "HomeNet* lock".
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.wifi_ap_name)).getText()
					+ (row.findViewById(R.id.wifi_ap_connected).getVisibility() == View.VISIBLE ? "*" : "")
					+ (row.findViewById(R.id.wifi_ap_security).getVisibility() == View.VISIBLE ? " lock" : ""));
		}
		return rows;
	}

	/** UDPClient sends its follow-up commands seconds later: Robolectric's clock runs fast here. */
	private static void waitWithFollowUps(BooleanSupplier condition) {
		// Uses the overload of waitFor that takes a duration, here one second, unlike the plain
		// waitFor used where the answer comes at once.
		AppHost.waitFor(Duration.ofSeconds(1), condition);
	}

	private static void joinWith(ListView list, String ssid, String password) {
		// The row is found by its rendered string, so ssid must include any suffix such as "
		// lock"; clicking it opens the password dialog read back through ShadowAlertDialog.
		int position = networks(list).indexOf(ssid);
		list.performItemClick(null, position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.wifi_password_input)).setText(password);
		// The positive button sends the join request with the typed password.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void wifiBridgeSwitchesRepeaterModeAndJoinsAndForgetsNetworks() {
		// The controller is kept so that the test can pause and stop the screen at the end.
		ActivityController<WifiBridgeActivity> screen = Robolectric.buildActivity(WifiBridgeActivity.class).setup();
		WifiBridgeActivity activity = screen.get();
		SwitchView switchView = (SwitchView) activity.findViewById(R.id.switchview_label);
		ListView list = (ListView) activity.findViewById(R.id.wifi_router_list);
		View refresh = activity.findViewById(R.id.wifi_refresh);
		// The mask covers the screen until the first answer, so once it is gone the switch and the
		// refresh button show the box's state.
		AppHost.waitFor(() -> activity.findViewById(R.id.mask_layout).getVisibility() != View.VISIBLE);
		assertEquals("OFF", switchView.getText().toString());
		assertFalse(refresh.isEnabled());

		// Turning the switch on makes the box list its networks in this order; the last one,
		// "Far", must show the weakest strength icon.
		switchView.performClick();
		List<String> all = List.of("HomeNet lock", "Cafe", "Office lock", "Far");
		waitWithFollowUps(() -> networks(list).equals(all));
		assertTrue(refresh.isEnabled());
		View far = list.getAdapter().getView(3, null, list);
		assertEquals(R.drawable.wifi_strength_1,
				shadowOf(((ImageView) far.findViewById(R.id.wifi_ap_strength)).getDrawable()).getCreatedFromResId());

		// A wrong password brings a dialog naming the network, and the list afterwards is
		// unchanged.
		joinWith(list, "HomeNet lock", "wrong");
		waitWithFollowUps(() -> "Unable to join HomeNet".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AppHost.waitFor(() -> networks(list).equals(all));

		// A comma would shift the command's fields: the right password followed by one is refused.
		joinWith(list, "HomeNet lock", "homepass1,0");
		// Only the main looper is drained here, with no timed wait, before the message is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to join HomeNet", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		refresh.performClick();
		waitWithFollowUps(() -> networks(list).equals(all));

		// With the right password the joined network gains its "*" marker.
		joinWith(list, "HomeNet lock", "homepass1");
		waitWithFollowUps(() -> networks(list).contains("HomeNet* lock"));

		// Row 0 is now the joined network; its dialog's positive button forgets it, and the list
		// returns to having no "*".
		list.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> networks(list).equals(all));

		refresh.performClick();
		AppHost.waitFor(() -> networks(list).equals(all));

		// Turning the switch off empties the list at once and disables refresh.
		switchView.performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(refresh.isEnabled());

		// Leaving the screen lets the screen dim and closes the client.
		screen.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Stopping sets the shared client field back to null, the same state setUp forces.
		assertNull(AppEnvironment.udpClient);
	}

	@Test
	public void wifiBridgeWithNoBoxAskToSeeTheWifiAndTurnsOff() {
		// With no box, turning the switch on yields a toast starting with "No answer", and the
		// switch falls back to OFF.
		pointAtNoBox();
		WifiBridgeActivity activity = Robolectric.buildActivity(WifiBridgeActivity.class).setup().get();
		SwitchView switchView = (SwitchView) activity.findViewById(R.id.switchview_label);
		switchView.performClick();
		AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith("No answer"));
		AppHost.waitFor(() -> "OFF".equals(switchView.getText().toString()));
	}
}

/*
 * Launches the main page against the box that AppHost sets up on this machine. The tests check the
 * start guide and its two ways out, the service start, and a connect that lists the share's root
 * and opens the tab screen on the remote tab. They also check a failed connect whose dialogs lead
 * to the local tab, and the settings button. Saved settings persist between launches within a
 * test, so a second launch sees the first one's guide choice.
 */
package com.dalvitra.share.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.dalvitra.share.AppHost;
import com.dalvitra.share.R;
import com.dalvitra.share.constant.AppEnvironment;
import com.dalvitra.share.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareBoxMainActivityTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	/**
	 * Each call builds and fully starts a fresh activity; saved preferences carry over, which the
	 * guide tests rely on.
	 */
	private ShareBoxMainActivity launch() {
		ActivityController<ShareBoxMainActivity> controller =
				Robolectric.buildActivity(ShareBoxMainActivity.class).setup();
		return controller.get();
	}

	/**
	 * Reports whether the guide is showing, and fails unless exactly one of the guide and the main
	 * page is visible.
	 */
	private static boolean guideShown(ShareBoxMainActivity activity) {
		boolean guide = activity.findViewById(R.id.start_guide_layout).getVisibility() == View.VISIBLE;
		assertEquals(!guide, activity.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
		return guide;
	}

	@Test
	public void firstLaunchShowsTheEightPageGuideAndStartsTheService() {
		ShareBoxMainActivity activity = launch();
		assertTrue(guideShown(activity));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_image_viewer);
		// The guide pager holds eight pages, and launching starts BackgroundService.
		assertEquals(8, pager.getAdapter().getCount());
		assertEquals(BackgroundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void doNotShowAgainSkipsTheGuideOnTheNextLaunch() {
		ShareBoxMainActivity first = launch();
		// Do-not-show hides the guide now and on later launches, while skip hides it only for the
		// current launch.
		first.findViewById(R.id.disable_show_btn).performClick();
		assertTrue(!guideShown(first));
		assertTrue(!guideShown(launch()));
	}

	@Test
	public void skipShowsTheMainPageButTheGuideComesBack() {
		ShareBoxMainActivity first = launch();
		first.findViewById(R.id.skip_btn).performClick();
		assertTrue(!guideShown(first));
		assertTrue(guideShown(launch()));
	}

	/**
	 * Returns null when no activity has been started since the last read.
	 */
	private static String nextStarted(ShareBoxMainActivity activity) {
		android.content.Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void connectListsTheShareRootAndOpensTheRemoteTab() {
		ShareBoxMainActivity activity = launch();
		activity.findViewById(R.id.skip_btn).performClick();
		// The connect runs against the local smbd and starts the tab screen only later, so the
		// test waits for a started activity; the one-element array carries the result out of the
		// lambda.
		activity.findViewById(R.id.connect_btn).performClick();
		String[] started = new String[1];
		AppHost.waitFor(() -> (started[0] = nextStarted(activity)) != null);
		assertEquals(ShareBoxTabActivity.class.getName(), started[0]);
		assertTrue(AppEnvironment.getSmbConnect());
		// The root listing holds an entry named share with entry type 3.
		assertTrue(java.util.Arrays.stream(ShareBoxMainActivity.getSmbData())
				.anyMatch(entry -> entry.entryName.equals("share") && entry.entryType == 3));
		ShareBoxTabActivity tabs = Robolectric.buildActivity(ShareBoxTabActivity.class).setup().get();
		// With a share connected, a fresh tab screen opens on tab 1 with tag id 6.
		assertEquals(1, ((android.widget.TabHost) tabs.findViewById(R.id.tabhost)).getCurrentTab());
		assertEquals(6, ShareBoxTabActivity.getCurrentTagId());
	}

	@Test
	public void aFailedConnectOffersTheLocalTabOrAnotherTry() {
		// A wrong saved password makes the connect fail.
		RuntimeEnvironment.getApplication().getSharedPreferences("setting_info_save", 0).edit()
				.putString("password_info_key", "wrong").commit();
		ShareBoxMainActivity activity = launch();
		activity.findViewById(R.id.connect_btn).performClick();
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		// Resetting the shadow lets the wait below find the next dialog rather than this one.
		ShadowAlertDialog.reset();
		// The negative button starts no screen and leads to another dialog, whose positive button
		// then opens the tab screen.
		failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(null, nextStarted(activity));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is idled so that any work the button posted has run before the check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(ShareBoxTabActivity.class.getName(), nextStarted(activity));
		// The share flag stays false after the failed connect, and the tab screen opens on tab 0.
		assertTrue(!AppEnvironment.getSmbConnect());
		ShareBoxTabActivity tabs = Robolectric.buildActivity(ShareBoxTabActivity.class).setup().get();
		assertEquals(0, ((android.widget.TabHost) tabs.findViewById(R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void settingsButtonOpensTheSettingsScreen() {
		ShareBoxMainActivity activity = launch();
		activity.findViewById(R.id.skip_btn).performClick();
		activity.findViewById(R.id.setting_btn).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}

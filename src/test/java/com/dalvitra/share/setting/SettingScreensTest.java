/*
 * Robolectric tests for the settings menu, the help screen and the setting guide. The settings
 * test checks that each menu button starts its own activity and that saving writes the login
 * fields into the "setting_info_save" preferences, which other screens read back. The help test
 * walks the menu levels with the on-screen back button, which must climb exactly one level per
 * press and finish the activity only from the main menu. The guide test checks the page count of
 * its pager and that its back button closes it.
 */
package com.dalvitra.share.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.dalvitra.share.AppHost;
import com.dalvitra.share.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void settingsOpenEachScreenAndSaveTheLogin() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The two arrays run in parallel: button i must start screen i. getNextStartedActivity
		// removes each intent as it is read, so each click is checked on its own.
		int[] buttons = { R.id.device_info_btn, R.id.wifi_bridge_btn, R.id.setting_guide_btn, R.id.help_btn };
		Class<?>[] screens = { DeviceInfoActivity.class, WifiBridgeActivity.class,
				SettingGuideActivity.class, HelpActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// The address field comes preloaded with the box address AppHost sets up.
		assertEquals(AppHost.BOX_ADDRESS,
				((EditText) activity.findViewById(R.id.ipaddress_input)).getText().toString());
		((EditText) activity.findViewById(R.id.user_name_input)).setText("guest");
		((EditText) activity.findViewById(R.id.password_input)).setText("secret");
		((EditText) activity.findViewById(R.id.port_input)).setText("445");
		// Saving writes all four keys, with the address left as loaded, and finishes the activity.
		activity.findViewById(R.id.save_btn).performClick();
		SharedPreferences pref = activity.getSharedPreferences("setting_info_save", Activity.MODE_PRIVATE);
		assertEquals("guest", pref.getString("user_name_info_key", null));
		assertEquals("secret", pref.getString("password_info_key", null));
		assertEquals(AppHost.BOX_ADDRESS, pref.getString("ipaddress_info_key", null));
		assertEquals("445", pref.getString("port_info_key", null));
		assertTrue(activity.isFinishing());

		// the main page reads the port as a number: an emptied field keeps the saved one
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		((EditText) again.findViewById(R.id.port_input)).setText("");
		// Saving with an empty port leaves the stored "445" in place instead of writing an empty
		// string.
		again.findViewById(R.id.save_btn).performClick();
		assertEquals("445", pref.getString("port_info_key", null));
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void helpBackStepsUpExactlyOneLevel() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		View back = help.findViewById(R.id.help_back);
		// The troubleshooting submenu, then an item inside it, take two levels down; each back
		// press must undo exactly one of them.
		help.findViewById(R.id.trouble_btn).performClick();
		assertTrue(shown(help, R.id.trouble_layout));
		help.findViewById(R.id.not_play_btn).performClick();
		assertTrue(shown(help, R.id.help_image_viewer));
		assertFalse(shown(help, R.id.trouble_layout));
		back.performClick();
		assertTrue(shown(help, R.id.trouble_layout));
		assertFalse(shown(help, R.id.help_image_viewer));
		back.performClick();
		assertTrue(shown(help, R.id.help_main_layout));
		assertFalse(shown(help, R.id.trouble_layout));

		// In the contact submenu the media item opens the image viewer with a single page, and
		// back returns to the contact submenu, not to the main menu.
		help.findViewById(R.id.local_contact_btn).performClick();
		help.findViewById(R.id.media_btn).performClick();
		assertEquals(1, ((ViewPager) help.findViewById(R.id.help_image_viewer)).getAdapter().getCount());
		back.performClick();
		assertTrue(shown(help, R.id.contact_layout));
		back.performClick();
		// The overview item opens one level down, so a single back press lands on the main menu,
		// and the activity must still be running.
		help.findViewById(R.id.overview_btn).performClick();
		back.performClick();
		assertTrue(shown(help, R.id.help_main_layout));
		assertFalse(help.isFinishing());
		// Only a back press on the main menu finishes the activity.
		back.performClick();
		assertTrue(help.isFinishing());

		// Left from a submenu with the system back key, help opens again at its main menu.
		HelpActivity left = Robolectric.buildActivity(HelpActivity.class).setup().get();
		left.findViewById(R.id.trouble_btn).performClick();
		// Leaves the screen while the troubleshooting submenu is showing; the new instance's back
		// press then finishes at once, which happens only when it opened at the main menu.
		left.onBackPressed();
		HelpActivity again = Robolectric.buildActivity(HelpActivity.class).setup().get();
		again.findViewById(R.id.help_back).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void settingGuidePagesThroughEightImagesAndCloses() {
		SettingGuideActivity guide = Robolectric.buildActivity(SettingGuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_image_viewer);
		// The guide has eight pages, indexed 0 to 7, so setCurrentItem(7) shows the last one.
		assertEquals(8, pager.getAdapter().getCount());
		pager.setCurrentItem(7);
		assertEquals(7, pager.getCurrentItem());
		// The guide's back button finishes the activity from any page.
		guide.findViewById(R.id.guid_back).performClick();
		assertTrue(guide.isFinishing());
	}
}

/*
 * Shows a help menu whose buttons open either a submenu or a pager of help images loaded from
 * assets. The main, contact and trouble layouts and the image pager share one screen and are
 * switched by visibility. deepLength records which of them is showing, and BackClick uses it to
 * hide the current view and show its parent; it finishes the activity only from the main menu.
 * Each image button sets the level, hides its menu and calls showImages with three path lists: en
 * for most locales, cn for zh_CN and tw for zh_TW. ImageAdapter chooses among them.
 */
package com.dalvitra.share.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvitra.share.R;
import com.dalvitra.share.fileinfo.MemoryCache;

public class HelpActivity extends Activity{
	LinearLayout mainLayout; 
	LinearLayout contactlayout;
	LinearLayout troublelayout;
	ViewPager imageViewPager;
	Button backBtn;
	Button overviewBtn;
	Button localContactBtn;
	Button connectShareboxBtn;
	Button troubleBtn;
	Button shareBoxBtn;
	Button mediaBtn;
	Button settingBtn;
	Button notConnectBtn;
	Button notPlayBtn;
	Button makeConnectBtn;
	Button contactBtn;
	
	ImageAdapter adapter;
	RelativeLayout v;
	
	/**
	 * Current help level, which decides what the back button restores. 0 is the main menu, 1 is
	 * images opened from the main menu, 2 is the contact or trouble submenu. 3 is images from the
	 * contact submenu, 4 is images from the trouble submenu. Each new help screen starts at 0.
	 */
	private int deepLength = 0;
	
	/**
	 * Asset paths grouped by topic. For each topic the en, cn and tw arrays have the same length,
	 * so every locale pages through the same number of images: three for overview, two for
	 * not_connect and one for the rest.
	 */
	private String[] en_overview_path_list = {
			"Help/EN/5c1.png",
			"Help/EN/5c2.png",
			"Help/EN/5c3.png",
	};
	
	private String[] cn_overview_path_list = {
			"Help/CN/5c1_SP.png",
			"Help/CN/5c2_SP.png",
			"Help/CN/5c3_SP.png",
	};
	
	private String[] tw_overview_path_list = {
			"Help/TW/5c1_TR.png",
			"Help/TW/5c2_TR.png",
			"Help/TW/5c3_TR.png",
	};	
	
	private String[] en_connect_path_list = {
			"Help/EN/5e1.png",
	};
	
	private String[] cn_connect_path_list = {
			"Help/CN/5e1_SP.png",
	};
	
	private String[] tw_connect_path_list = {
			"Help/TW/5e1_TR.png",
	};
	
	private String[] en_sharebox_path_list = {
			"Help/EN/5d1a.png",
	};
	
	private String[] cn_sharebox_path_list = {
			"Help/CN/5d1a_SP.png",
	};
	
	private String[] tw_sharebox_path_list = {
			"Help/TW/5d1a_TR.png",
	};
	
	private String[] en_media_path_list = {
			"Help/EN/5d2a.png",
	};
	
	private String[] cn_media_path_list = {
			"Help/CN/5d2a_SP.png",
	};
	
	private String[] tw_media_path_list = {
			"Help/TW/5d2a_TR.png",
	};
	
	private String[] en_contact_path_list = {
			"Help/EN/5d3a.png",
	};
	
	private String[] cn_contact_path_list = {
			"Help/CN/5d3a_SP.png",
	};
	
	private String[] tw_contact_path_list = {
			"Help/TW/5d3a_TR.png",
	};
	
	private String[] en_setting_path_list = {
			"Help/EN/5d4a.png",
	};
	
	private String[] cn_setting_path_list = {
			"Help/CN/5d4a_SP.png",
	};	
	
	private String[] tw_setting_path_list = {
			"Help/TW/5d4a_TR.png",
	};	
	
	private String[] en_not_connect_path_list = {
			"Help/EN/5f1a.png",
			"Help/EN/5f1b.png",
	};
	
	private String[] cn_not_connect_path_list = {
			"Help/CN/5f1a_SP.png",
			"Help/CN/5f1b_SP.png",
	};
	
	private String[] tw_not_connect_path_list = {
			"Help/TW/5f1a_TR.png",
			"Help/TW/5f1b_TR.png",
	};
	
	private String[] en_not_play_path_list = {
			"Help/EN/5f2a.png"
	};
	
	private String[] cn_not_play_path_list = {
			"Help/CN/5f2a_SP.png"
	};	
	
	private String[] tw_not_play_path_list = {
			"Help/TW/5f2a_TW.png"
	};	
	
	private String[] en_make_device_path_list = {
			"Help/EN/5f3a.png"
	};
	
	private String[] cn_make_device_path_list = {
			"Help/CN/5f3a_SP.png"
	};
	
	private String[] tw_make_device_path_list = {
			"Help/TW/5f3a_TR.png"
	};	
	
	MemoryCache memoryCache = null;
	Context mContext = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.help_layout);	
		
		memoryCache = new MemoryCache();
		// Kept so showImages can hand the activity to ImageAdapter for inflating pages and opening
		// assets.
		mContext = this;
		
		mainLayout = (LinearLayout)findViewById(R.id.help_main_layout);		
		contactlayout = (LinearLayout)findViewById(R.id.contact_layout);
		troublelayout = (LinearLayout)findViewById(R.id.trouble_layout);	
		imageViewPager = (ViewPager)findViewById(R.id.help_image_viewer);		
		
		// The main menu is the starting view, matching level 0.
		mainLayout.setVisibility(View.VISIBLE);
		
		backBtn = (Button)findViewById(R.id.help_back);
		backBtn.setOnClickListener(BackClick);
	
		overviewBtn = (Button)findViewById(R.id.overview_btn);
		overviewBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opened directly from the main menu, so level 1 makes back return to the main
				// menu.
				deepLength = 1;
				mainLayout.setVisibility(View.INVISIBLE);
				showImages(en_overview_path_list, cn_overview_path_list, tw_overview_path_list);
			}
		});
	
		localContactBtn = (Button)findViewById(R.id.local_contact_btn);
		localContactBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Level 2 marks a submenu. Back from here hides both submenus and shows the main
				// menu.
				deepLength = 2;
				mainLayout.setVisibility(View.INVISIBLE);
				contactlayout.setVisibility(View.VISIBLE);
			}
		});
	
		connectShareboxBtn = (Button)findViewById(R.id.connect_sharebox_btn);
		connectShareboxBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deepLength = 1;
				mainLayout.setVisibility(View.INVISIBLE);
				showImages(en_connect_path_list, cn_connect_path_list, tw_connect_path_list);
			}
		});
	
		troubleBtn = (Button)findViewById(R.id.trouble_btn);
		troubleBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deepLength = 2;
				mainLayout.setVisibility(View.INVISIBLE);
				troublelayout.setVisibility(View.VISIBLE);
			}
		});	
	
		shareBoxBtn = (Button)findViewById(R.id.sharebox_btn);
		shareBoxBtn.setOnClickListener(ShareBoxClick);
		
		mediaBtn = (Button)findViewById(R.id.media_btn);
		mediaBtn.setOnClickListener(MediaClick);
	
		settingBtn = (Button)findViewById(R.id.setting_btn);
		settingBtn.setOnClickListener(SettingClick);
	
		notConnectBtn = (Button)findViewById(R.id.not_connect_btn);
		notConnectBtn.setOnClickListener(NotConnectClick);
	
		notPlayBtn = (Button)findViewById(R.id.not_play_btn);
		notPlayBtn.setOnClickListener(NotPlayClick);
	
		makeConnectBtn = (Button)findViewById(R.id.make_device_btn);
		makeConnectBtn.setOnClickListener(MakeConnectClick);
	
	}
	
	/**
	 * Builds a new adapter for each call, so the pager holds only the chosen topic's pages, and it
	 * always opens on page 0 even if that topic was paged before. Callers hide their own menu;
	 * this method only makes the pager visible.
	 */
	private void showImages(String[] image_en, String[] image_cn, String[] image_tw){
		adapter = new ImageAdapter( mContext, image_en, image_cn, image_tw);
		imageViewPager.setVisibility(View.VISIBLE);
		imageViewPager.setAdapter(adapter);
		imageViewPager.setCurrentItem(0);				
	
	}
	
	/**
	 * Buttons in the contact submenu use level 3, so back hides the pager and shows contactlayout
	 * again instead of the main menu.
	 */
	OnClickListener ShareBoxClick =  new OnClickListener() {
		
		public void onClick(View v) {
			deepLength = 3;
			contactlayout.setVisibility(View.INVISIBLE);
			showImages(en_sharebox_path_list, cn_sharebox_path_list, tw_sharebox_path_list);
		}
	};
	
	OnClickListener MediaClick =  new OnClickListener() {
		
		public void onClick(View v) {
			deepLength = 3;
			contactlayout.setVisibility(View.INVISIBLE);
			showImages(en_media_path_list, cn_media_path_list, tw_media_path_list);
		}
	};	
	
	OnClickListener SettingClick =  new OnClickListener() {
		
		public void onClick(View v) {
			deepLength = 3;
			contactlayout.setVisibility(View.INVISIBLE);
			showImages(en_setting_path_list, cn_setting_path_list, tw_setting_path_list);
		}
	};		
	
	/**
	 * Buttons in the trouble submenu use level 4, so back returns to troublelayout.
	 */
	OnClickListener NotConnectClick =  new OnClickListener() {
		
		public void onClick(View v) {
			deepLength = 4;
			troublelayout.setVisibility(View.INVISIBLE);
			showImages(en_not_connect_path_list, cn_not_connect_path_list, tw_not_connect_path_list);
		}
	};		
	
	OnClickListener NotPlayClick =  new OnClickListener() {
		
		public void onClick(View v) {
			deepLength = 4;
			troublelayout.setVisibility(View.INVISIBLE);
			showImages(en_not_play_path_list, cn_not_play_path_list, tw_not_play_path_list);
		}
	};			
	
	OnClickListener MakeConnectClick =  new OnClickListener() {
		
		public void onClick(View v) {
			deepLength = 4;
			troublelayout.setVisibility(View.INVISIBLE);
			showImages(en_make_device_path_list, cn_make_device_path_list, tw_make_device_path_list);
		}
	};		

	/**
	 * Steps one level up per press. Example: main (0) opens trouble (2), then not-connect images
	 * (4). Back shows the trouble menu and sets 2, back again shows the main menu and sets 0, and
	 * a third press finishes.
	 */
	OnClickListener BackClick = new OnClickListener() {

		public void onClick(View v) {
			switch(deepLength)
			{
			case 0:
				finish();
				break;
			case 1:				
				deepLength = 0;
				adapter = null;
				imageViewPager.setVisibility(View.INVISIBLE);
				mainLayout.setVisibility(View.VISIBLE);
				break;
			case 2:
				deepLength = 0;
				contactlayout.setVisibility(View.INVISIBLE);
				// Both submenus are hidden because level 2 does not record which one is open.
				troublelayout.setVisibility(View.INVISIBLE);
				mainLayout.setVisibility(View.VISIBLE);
				break;
			case 3:
				// Back from images returns to the submenu they came from, so the level drops to 2,
				// not 0.
				deepLength = 2;
				imageViewPager.setVisibility(View.INVISIBLE);
				contactlayout.setVisibility(View.VISIBLE);
				break;
			case 4:
				deepLength = 2;
				imageViewPager.setVisibility(View.INVISIBLE);
				troublelayout.setVisibility(View.VISIBLE);
				break;
			}
	}};
}

/*
 * Shows a title-less walkthrough of guide images that the user swipes through in a pager, with a
 * dot indicator for the current page and a back button that closes the screen. onCreate inflates
 * the layout first, then wires the button, records the display size, builds the adapter from the
 * three path lists and attaches it to the pager, and only then binds the indicator to that pager.
 */
package com.dalvitra.share.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dalvitra.share.R;
import com.dalvitra.share.fileinfo.MemoryCache;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class SettingGuideActivity extends Activity {

	/* image view */
	private ImageAdapter imageAdapter;
	private ViewPager imageViewPager;
	private PageIndicator mIndicator;
	RelativeLayout guideLayout;
	MemoryCache memoryCache = null;

	/**
	 * Relative paths to eight guide images per language set; the three arrays hold the same number
	 * of entries in the same page order and are passed to the adapter together.
	 */
	private String[] en_guide_path_list = { "guide/EN/guide_en1.png",
			"guide/EN/guide_en2.png", "guide/EN/guide_en3.png",
			"guide/EN/guide_en4.png", "guide/EN/guide_en5.png",
			"guide/EN/guide_en6.png", "guide/EN/guide_en7.png",
			"guide/EN/guide_en8.png" };

	private String[] cn_guide_path_list = { "guide/CN/guide_zh_cn1.png",
			"guide/CN/guide_zh_cn2.png", "guide/CN/guide_zh_cn3.png",
			"guide/CN/guide_zh_cn4.png", "guide/CN/guide_zh_cn5.png",
			"guide/CN/guide_zh_cn6.png", "guide/CN/guide_zh_cn7.png",
			"guide/CN/guide_zh_cn8.png" };

	private String[] tw_guide_path_list = { "guide/TW/guide_zh_tw1.png",
			"guide/TW/guide_zh_tw2.png", "guide/TW/guide_zh_tw3.png",
			"guide/TW/guide_zh_tw4.png", "guide/TW/guide_zh_tw5.png",
			"guide/TW/guide_zh_tw6.png", "guide/TW/guide_zh_tw7.png",
			"guide/TW/guide_zh_tw8.png" };

	int deviceWidth;
	int deviceHeight;

	private Button backBtn;

	private Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because Android throws an
		// AndroidRuntimeException if it is requested after the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_start_guide);

		mContext = this;

		// findViewById only finds views after setContentView; before it this would return null and
		// setting the listener would throw.
		backBtn = (Button) findViewById(R.id.guid_back);

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		deviceHeight = displaymetrics.heightPixels;
		deviceWidth = displaymetrics.widthPixels;
		memoryCache = new MemoryCache();
		imageAdapter = new ImageAdapter(mContext, en_guide_path_list,
				cn_guide_path_list, tw_guide_path_list);
		imageViewPager = (ViewPager) findViewById(R.id.guide_image_viewer);
		imageViewPager.setAdapter(imageAdapter);
		// Opens on the first guide page, index 0.
		imageViewPager.setCurrentItem(0);

		mIndicator = (CirclePageIndicator) findViewById(R.id.guide_image_indicator);
		// The indicator is bound after the adapter is set, because the ViewPagerIndicator library
		// rejects a pager that has no adapter.
		mIndicator.setViewPager(imageViewPager);

	}


}

/*
 * Hosts two tabs, local storage and the remote share, each an embedded activity, and keeps a
 * static code of the selected tab that other classes read through getCurrentTagId. On creation it
 * opens the remote tab when AppEnvironment reports an SMB connection and the local tab otherwise.
 * After that, onTabChanged keeps the code in step with the user's selection.
 */
package com.dalvitra.share.main;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TabHost;

import com.dalvitra.share.R;
import com.dalvitra.share.constant.AppEnvironment;

public class ShareBoxTabActivity extends ActivityGroup implements
		TabHost.OnTabChangeListener {
	/**
	 * Static so getTabHostFunction can hand it out; it points to the most recently created
	 * instance.
	 */
	private static TabHost tabHost;
	/**
	 * 6 while the ShareBox tab is selected, 7 for localstorage.
	 */
	private static int tag_type;
	private static Context context;
	boolean connect_flag;
	Resources res;
	Intent samba_intent;
	Intent local_intent;
	private volatile boolean backgroundServiceBound = false;
	static BackgroundService backgroundService = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tablayout);

		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup(getLocalActivityManager());
		samba_intent = new Intent(this, ShareBoxSambaActivity.class);
		local_intent = new Intent(this, ShareBoxLocalActivity.class);
		
		res = getResources();
		TabHost.TabSpec spec = tabHost.newTabSpec("localstorage");
		spec.setContent(local_intent);
		spec.setIndicator(getString(R.string.local), null);
		tabHost.addTab(spec);
		
		spec = tabHost.newTabSpec("ShareBox");
		spec.setContent(samba_intent);
		spec.setIndicator(getString(R.string.remote), null);
		tabHost.addTab(spec);
		// Tab 0 is selected before the listener is attached, so this selection skips onTabChanged;
		// tag_type is set directly below instead.
		tabHost.setCurrentTab(0);
		// zero based
		tabHost.setOnTabChangedListener(this);
		
		if (AppEnvironment.getSmbConnect()) {
		        	DEBUG("start : SAMBA_TYPE");
		   			tag_type = 6;
		   			tabHost.setCurrentTab(1);
		} else {
			DEBUG("start : LOCAL_TYPE");
			tag_type = 7;
			tabHost.setCurrentTab(0);
		}
	}
	
	public static TabHost getTabHostFunction() {
		return tabHost;
	}

	@Override
	public void onTabChanged(String tagId) {
		// endsWith matches the ShareBox tag added in onCreate; any other tag leaves tag_type
		// unchanged.
		if (tagId.endsWith("ShareBox")) {
			// Home LAN
			DEBUG("ShareBox selection");
			tag_type = 6;
	
		} else if (tagId.equals("localstorage")) {
			DEBUG("localstorage selection");
			tag_type = 7;
			
		}
	}
	
	
	public static int getCurrentTagId() {
		return tag_type;
	}
	
	private void DEBUG(String message) {
		Log.d("SharingTab", message);
	}
	

}

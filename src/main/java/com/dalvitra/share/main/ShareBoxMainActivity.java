/*
 * Runs the app's start screen: a first-run image guide, a connect button, a settings button, and
 * the SMB connection attempt. A tap on connect, or on the retry button of the failure dialog, asks
 * the bound BackgroundService to pause its loading. When the service reports the pause through its
 * callback, the handler gets message 200 and getSambaDirectory opens the root share on an
 * AsyncTask. The task resumes the service loading and posts 151 or 152, which either shows the
 * failure dialog or opens ShareBoxTabActivity. The connection settings, entry list and connect
 * flag live in static fields, so other classes read them through getConnectState and getSmbData.
 */
package com.dalvitra.share.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvitra.share.R;
import com.dalvitra.share.constant.AppEnvironment;
import com.dalvitra.share.fileinfo.LogFile;
import com.dalvitra.share.fileinfo.MemoryCache;
import com.dalvitra.share.setting.ImageAdapter;
import com.dalvitra.share.setting.SettingActivity;
import com.dalvitra.share.smbclient.NativeSambaInterface;
import com.dalvitra.share.smbclient.SmbEntry;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class ShareBoxMainActivity extends Activity {

	/**
	 * Set to this activity in onCreate and used as the context of the service intents.
	 */
	private static Context context;
	ImageView setting_btn;
	ImageView wifi_connect_btn;
	/** 
	 * Layout object
	 */
	RelativeLayout main_layout;
	/**
	 * Holds firstStart_flag, which decides in onCreate whether the guide or the main layout is
	 * shown.
	 */
	protected static SharedPreferences infoPref;
	
	/** 
	 * Background Service
	 */
	private BackgroundService backgroundService = null; 
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected or onStop, so unbindService
	 * runs only while a binding is recorded.
	 */
	private volatile boolean backgroundServiceBound = false;

	/** 
	 * Event Handler
	 */
	private Handler mEventHandler = null;
	
	/** 
	 * Samba Part
	 */
	private SharedPreferences mPref;
	ImageView connect_btn;
	/** 
	 * Loading Action
	 */
	private boolean bPauseSmbLoading = false;
	/**
	 * Pause types passed to pauseLoadingThread; on message 200 only SMB_PAUSE_NORMAL goes on to
	 * connect, while SMB_PAUSE_POPUP does nothing.
	 */
	private static final int SMB_PAUSE_NORMAL = 0;
	private static final int SMB_PAUSE_POPUP = 1;
	private static int mPauseType = SMB_PAUSE_NORMAL;

	/** 
	 * Loading Object
	 */
	private ProgressBar mProgressBarPreparing;

	/**
	 * IP address
	 */
	private static byte addrA;
	/**
	 * Octets of the Wi-Fi address, filled in onStart, with addrA as the first. Being signed bytes,
	 * octets above 127 hold negative values, e.g. 192 is stored as -64 and 168 as -88.
	 */
	private static byte addrB;
	private static byte addrC;
	private static byte addrD;	
	private static int n_ip_addr;
	
	/**
	 * Samba Connection Information
	 */
	private static int n_smb_init = 0;
	private static String str_ip_addr;
	private static String smb_username;
	private static String smb_password;
	/**
	 * Connection settings, read again from setting_info_save in every onStart.
	 */
	private static String smb_ip_addr;
	private static int smb_port_num;
	private static String smb_root_path;
	private static String smb_current_path;
	private static String smb_parent_path;
	private static Boolean connect_flag = false;
	/**
	 * Entry list from the last connect attempt; null when the native call gave nothing or the
	 * phone was off the expected subnet.
	 */
	public static SmbEntry smb_entry_data[] = null;
	private static boolean first_connect;

	private NativeSambaInterface mSmbInterface = null;
	/**
	 * True while the connect task runs; a connect tap and the back key are both refused while it
	 * is set.
	 */
	private boolean m_bSmbConnecting = false;
	private LogFile mLogFile = null;
	
	LinearLayout connect_failure;
	LinearLayout connect_success;
	TextView sambaName;
	TextView sambaMacAddr;
	TextView connectstate;
	TextView sambaUsedSize;
	TextView sambaTotalsize;
	TextView sambaFreeSize;
	
	AsyncTask<Void, Void, Void> mSmbConnectTask;
	
	private byte[] res_buf;
    private long usedsize;
	
	private String samba_name;
	private String total_size;
	private String used_size;
	private String free_size;
	private long mem_size;
	private long mem_free;
	private String mac_addr;
	
	/**
	 * Samba Connection Status
	 */
	TextView status_text;
	public static ViewPager imageViewPager;
	private PageIndicator mIndicator;
	RelativeLayout start_guide_layout;
	Button disable_show_btn;
	Button skip_btn;
	MemoryCache memoryCache = null;
	/**
	 * Guide image asset paths per language
	 */
	private String[] en_guide_path_list = {
			"guide/EN/guide_en1.png",
			"guide/EN/guide_en2.png",
			"guide/EN/guide_en3.png",
			"guide/EN/guide_en4.png",
			"guide/EN/guide_en5.png",
			"guide/EN/guide_en6.png",
			"guide/EN/guide_en7.png",
			"guide/EN/guide_en8.png"
	};
	
	private String[] cn_guide_path_list = {
			"guide/CN/guide_zh_cn1.png",
			"guide/CN/guide_zh_cn2.png",
			"guide/CN/guide_zh_cn3.png",
			"guide/CN/guide_zh_cn4.png",
			"guide/CN/guide_zh_cn5.png",
			"guide/CN/guide_zh_cn6.png",
			"guide/CN/guide_zh_cn7.png",
			"guide/CN/guide_zh_cn8.png"
	};
	
	private String[] tw_guide_path_list = {
			"guide/TW/guide_zh_tw1.png",
			"guide/TW/guide_zh_tw2.png",
			"guide/TW/guide_zh_tw3.png",
			"guide/TW/guide_zh_tw4.png",
			"guide/TW/guide_zh_tw5.png",
			"guide/TW/guide_zh_tw6.png",
			"guide/TW/guide_zh_tw7.png",
			"guide/TW/guide_zh_tw8.png"
	};
	private ImageAdapter imageAdapter;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		first_connect = true;
		main_layout = (RelativeLayout) findViewById(R.id.main_layout);
		connect_btn = (ImageView) findViewById(R.id.connect_btn);
		connect_btn.setOnClickListener(onConnect);
		setting_btn = (ImageView) findViewById(R.id.setting_btn);
		setting_btn.setOnClickListener(onSetting);
		// Guide mode
		start_guide_layout = (RelativeLayout) findViewById(R.id.start_guide_layout);
		imageViewPager = (ViewPager) findViewById(R.id.guide_image_viewer);
		disable_show_btn = (Button) findViewById(R.id.disable_show_btn);
		skip_btn = (Button) findViewById(R.id.skip_btn);
		mIndicator = (CirclePageIndicator) findViewById(R.id.guide_image_indicator);
		disable_show_btn.setOnClickListener(onStartClicked);
		skip_btn.setOnClickListener(onStartClicked);
		mProgressBarPreparing = (ProgressBar) this
				.findViewById(R.id.player_prepairing);
		mLogFile = new LogFile(true);
		// Each launch starts as not connected until a 152 message sets the flag.
		AppEnvironment.setSmbConnect(false);
		initEventHandler();
		
		// The service is started as well as bound, so it keeps running after onStop drops the
		// binding.
		Intent serviceIntent = new Intent(context,BackgroundService.class);
		startService(serviceIntent);
		
		infoPref = getSharedPreferences("SHAREBOX_PREF",Activity.MODE_PRIVATE);
		// Defaults to false, so the guide shows until the user presses disable_show_btn.
		boolean startFlag = infoPref.getBoolean("firstStart_flag", false);
		if(startFlag){
			main_layout.setVisibility(View.VISIBLE);
			start_guide_layout.setVisibility(View.INVISIBLE);
		} else {
			main_layout.setVisibility(View.INVISIBLE);
			start_guide_layout.setVisibility(View.VISIBLE);
			memoryCache = new MemoryCache();
			imageAdapter = new ImageAdapter(this,en_guide_path_list,cn_guide_path_list,tw_guide_path_list);
			imageViewPager.setAdapter(imageAdapter);
			imageViewPager.setCurrentItem(0);
			// The indicator is bound after the adapter is set, since the page indicator needs an
			// adapter on the pager.
			mIndicator.setViewPager(imageViewPager);
		}
	}

	@Override
	protected void onStart() {
		DEBUG("onStart");
		// The address is read on each start, so the subnet check in the connect task uses the
		// current Wi-Fi network.
		WifiManager wifi_manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi_info = wifi_manager.getConnectionInfo();
		n_ip_addr = wifi_info.getIpAddress();
		addrA = (byte) ((n_ip_addr & 0x000000ff) >> 0);
		addrB = (byte) ((n_ip_addr & 0x0000ff00) >> 8);
		addrC = (byte) ((n_ip_addr & 0x00ff0000) >> 16);
		// The mask keeps only the top byte before the shift, and the cast keeps only the low 8
		// bits, so the sign-extending shift does not change the result.
		addrD = (byte) ((n_ip_addr & 0xff000000) >> 24);
		DEBUG(String.format("IP Address, %d,%d,%d,%d", addrA, addrB, addrC, addrD));
		
		/** 
		 * Get SMB information
		 */
		mPref = getSharedPreferences("setting_info_save", 0);
		smb_username = mPref.getString("user_name_info_key", "admin");
		smb_password = mPref.getString("password_info_key", "admin");
		smb_ip_addr = mPref.getString("ipaddress_info_key", "192.168.168.1");
		String portNumber = mPref.getString("port_info_key", "139");
		// parseInt throws NumberFormatException if the stored port is not a number.
		smb_port_num = Integer.parseInt(portNumber);
		smb_root_path = String.format("%s%s:%s@%s", "smb://", smb_username,
				smb_password, smb_ip_addr);
		smb_current_path = smb_root_path;
		// The logged form leaves the password out of the path.
		DEBUG("root path : " + String.format("%s%s@%s", "smb://", smb_username, smb_ip_addr));

		// Binding Service 
		Intent intent = new Intent(context,BackgroundService.class);
		// The pause callback is registered only in onServiceConnected; until then
		// backgroundService is null and a connect tap does nothing.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);		
		super.onStart();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onStop() {
		DEBUG("onStop");
		// unbindService throws for a connection that is not bound, hence the check on the recorded
		// flag.
		if (backgroundServiceBound) {
			DEBUG("unbindService");
			unbindService(serviceConnection);
			backgroundServiceBound = false;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		DEBUG("onDestroy");
		AppEnvironment.setSmbConnect(false);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the connect task runs, the back key is consumed and the activity stays.
			if (m_bSmbConnecting) {
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Operate different Message from different Thread 
	 */
	private void initEventHandler() {
		// Created on the UI thread, so the messages from the service callback and the connect task
		// are handled where views and dialogs may be touched.
		mEventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {			
				switch (msg.what) {
				/** 
				 * UI Procedure
				 */
				case 152: // SMB connect success
					DEBUG("SMB_CONNECT_SUCCESS");
					connect_flag = true;
					AppEnvironment.setSmbConnect(true);
					// The tab activity reads AppEnvironment.getSmbConnect, set just above, to open
					// on the remote tab.
					Intent samba_intent = new Intent(ShareBoxMainActivity.this, ShareBoxTabActivity.class);
					startActivity(samba_intent);
					break;
				case 151: // SMB connect failed
					DEBUG("SMB_CONNECT_FAILED");
					connect_flag = false;
					AppEnvironment.setSmbConnect(false);
					alertMsg();
					break;
				case 200: // file loading paused
					DEBUG("Handler , FILE_LOADING_PAUSED !!!");
					// Only a pause requested through pauseLoadingThread leads on; a pause reported
					// while bPauseSmbLoading is false is ignored.
					if (bPauseSmbLoading) {
						switch (mPauseType) {
						case SMB_PAUSE_NORMAL:
							getSambaDirectory();
							break;
						case SMB_PAUSE_POPUP:
							break;
						}
					}
				break;
				case 201: // connect requested from popup
					pauseLoadingThread(SMB_PAUSE_NORMAL);
					break;
				}
			}
		};
	}

	View.OnClickListener onStartClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both buttons hide the guide; only disable_show_btn stores true, so after skip the
			// guide shows again on the next launch.
			SharedPreferences.Editor pref_edit = infoPref.edit();
			int id = v.getId();
			if(id == disable_show_btn.getId()){
				// Do not show again
				pref_edit.putBoolean("firstStart_flag", true);
				pref_edit.commit();
			} else if (id == skip_btn.getId()){
				// Home Page
				pref_edit.putBoolean("firstStart_flag", false);
				pref_edit.commit();
			} else {
				pref_edit.putBoolean("firstStart_flag", false);
				pref_edit.commit();
			}
			main_layout.setVisibility(View.VISIBLE);
			start_guide_layout.setVisibility(View.INVISIBLE);
		}
	};
	
	
	// 連線功能
	View.OnClickListener onConnect = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
				// The path is reset to the root, and the connect itself starts only once the
				// service confirms its pause.
				if (!m_bSmbConnecting) {
					smb_current_path = smb_root_path;
					pauseLoadingThread(SMB_PAUSE_NORMAL);
				}
		}
	};

	// Open settings
	View.OnClickListener onSetting = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(ShareBoxMainActivity.this, SettingActivity.class);
			startActivity(i);
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() { 		
		// Posting message 200 moves the work onto the UI thread, whatever thread calls onPaused.
		private BackgroundService.OnLoadingPauseCallback mCallback = new BackgroundService.OnLoadingPauseCallback() {
			@Override
			public void onPaused() {
				mEventHandler.sendEmptyMessage(200);
			}
		};	
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			DEBUG("onServiceConnected");
			// The cast holds only for the local binder that BackgroundService returns within this
			// process.
			BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
			backgroundService = binder.getService();
			backgroundServiceBound = true;
			backgroundService.setPauseListener(mCallback);									
		}		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			DEBUG("onServiceDisconnected");
			if (backgroundService != null) {
				backgroundService.setPauseListener(null);
			}
			backgroundService = null;
			backgroundServiceBound = false;
		}		
	};	
	
	/**
	 * Pauseing Thread Execution , according to the selected Pause Type .
	 * @param type
	 */
	private void pauseLoadingThread(int type) {
		// Without a bound service nothing is requested, so no connect follows.
		if (backgroundService != null) {
			Log.d("TAG", "Pause Loading Thread");
				mPauseType = type;
				// The flag is set before the request so the 200 message that comes back is acted
				// on.
				bPauseSmbLoading = true;
				backgroundService.PauseLoading(bPauseSmbLoading);			
		}
	}
	
	private void getSambaDirectory(){
		// A new native interface is made for each attempt; both task endings close the directory
		// and release it.
		mSmbInterface = new NativeSambaInterface();
		n_smb_init = mSmbInterface.nativeSmbInit();// Initial 
		// A zero result ends the attempt here: loading resumes and the failure dialog (151) shows.
		if (n_smb_init == 0) {
			Log.d("TAG", "Smb Initialize Failed");
			if (backgroundService != null) {
				bPauseSmbLoading = false;
				backgroundService.PauseLoading(bPauseSmbLoading);
			}
			mEventHandler.sendEmptyMessage(151);
		} else {
			// Async task 
			mProgressBarPreparing.setVisibility(View.VISIBLE);
			// doInBackground runs off the UI thread; onPostExecute and onCancelled run on it, so
			// they can hide the progress bar and post the result.
			mSmbConnectTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					m_bSmbConnecting = true;
					// only connect when the phone is on the 192.168.168.x network
					if (addrA == -64 && addrB == -88 && addrC == -88) {
						// Only the path carries data here; the other arguments are null or 0. A
						// null result counts as failure in onPostExecute.
						smb_entry_data = mSmbInterface.nativeSmbOpenDir(null,
								0, null, null, smb_current_path);
					} else {
						// Off that subnet no native call is made and the attempt ends as a
						// failure.
						smb_entry_data = null;
					}
					return null;
				}

				@Override
				protected void onCancelled() {
					// Runs in place of onPostExecute when the task is cancelled; it cleans up the
					// same way and always reports failure.
					mProgressBarPreparing.setVisibility(View.GONE);
					m_bSmbConnecting = false;
					mSmbInterface.nativeSmbCloseDir();
					mSmbInterface.Release();
					mSmbInterface = null;
					if (backgroundService != null) {
						bPauseSmbLoading = false;
						backgroundService.PauseLoading(bPauseSmbLoading);
					}
					mEventHandler.sendEmptyMessage(151);
					super.onCancelled();
				}
				
				@Override
				protected void onPostExecute(Void result) {
					mProgressBarPreparing.setVisibility(View.GONE);
					m_bSmbConnecting = false;
					
					// The native session is closed and released before the result is posted.
					mSmbInterface.nativeSmbCloseDir();
					mSmbInterface.Release();
					mSmbInterface = null;
					// The service loading is resumed whether or not the connect worked.
					if (backgroundService != null) {
						bPauseSmbLoading = false;
						backgroundService.PauseLoading(bPauseSmbLoading);
					}
					if (smb_entry_data == null) {
						mEventHandler.sendEmptyMessage(151);
					} else {
						mEventHandler.sendEmptyMessage(152);
					}
					super.onPostExecute(result);
				}
			};
			/**
			 * Execute the Async Task !!
			 */
			mSmbConnectTask.execute();
		}
	}
	
	/**
	 * Show Alert Message !!
	 */
	public void alertMsg() {
		// Offers two ways on: open the tab screen without a connection, or retry by the same path
		// as the connect button.
		AlertDialog.Builder builderDlg = new AlertDialog.Builder(this);
		builderDlg.setTitle(getString(R.string.connect_msg_title));
		builderDlg.setMessage(getString(R.string.connect_msg_content));
		builderDlg.setPositiveButton(R.string.connect_local, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// AppEnvironment was set false by message 151, so the tab activity opens on the
				// local tab.
				Intent i = new Intent(ShareBoxMainActivity.this,ShareBoxTabActivity.class);
				startActivity(i);
				dialog.dismiss();
			}
		});
		builderDlg.setNegativeButton(R.string.connect_again,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				smb_current_path = smb_root_path;
				pauseLoadingThread(SMB_PAUSE_NORMAL);
				dialog.dismiss();
			}
		});
		builderDlg.create().show();
	}
	/**
	 * Public method , other class get connection state !!
	 * @return true => connect to a SMB Server !!
	 * @return false => did not connect to a SMB Server !!
	 */
	public static boolean getConnectState(){
		DEBUG("connect_flag = " + connect_flag);
		// True from a 152 message until a later 151.
		return connect_flag;
	}
	/**
	 * Public method , other class get SMB entry data 
	 * @return Smb Entry data structure !!
	 */
	public static SmbEntry[] getSmbData(){
		// Returns the array field itself, as stored by the last connect task.
		DEBUG("smb_entry_data = " + smb_entry_data.length);
		return smb_entry_data;
	}
	/**
	 * Print Log Message
	 * @param message
	 */
	private static void DEBUG(String message){
		Log.d("main activity", message);
	}
}

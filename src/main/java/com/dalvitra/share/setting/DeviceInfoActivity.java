/*
 * Shows storage usage for up to three devices, requested over UDP each time the screen starts.
 * GetStorageInfo makes sure a shared UDPClient exists in AppEnvironment, marks the request as
 * pending, shows a progress mask and sends "storageInfo". Replies arrive as Message objects at
 * mHandler, which is handed to the client. The handler hides the mask and, when a request is
 * pending, parses the JSON "List" array into three prepared rows, or shows a toast on failure.
 * Leaving by the back button or back key disconnects the shared client and clears it, so the next
 * start builds a new one.
 */
package com.dalvitra.share.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvitra.share.R;
import com.dalvitra.share.constant.AppEnvironment;
import com.dalvitra.share.fileinfo.UDPClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoActivity extends Activity {
	private String cmdStr = "";

	/**
	 * Tracks the request awaiting a reply: GetStorageInfo sets it to 5 and a handled reply sets it
	 * to 0. A reply is parsed only while it is 5.
	 */
	private int curState = 0;

	/**
	 * Parallel arrays with three slots each, filled in onCreate; index i in every array refers to
	 * the same device row.
	 */
	TextView[] sambaDevName;
	TextView[] sambaFreeSize;
	TextView[] sambaUsedSize;
	TextView[] sambaFreePercent;
	LinearLayout[] sambaDev;
	/**
	 * Mask layout shown while a request is outstanding.
	 */
	LinearLayout mProgressBar;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Hidden for every message, including the failure codes, so the mask never outlives
			// the request.
			mProgressBar.setVisibility(View.INVISIBLE);
			// 192: reply data received from the device
			if (msg.what == 192) {
				String res = (String) msg.obj;
				DEBUG("parse = " + res);
				try {
					if (curState == 5) {
						DEBUG("Device info : Json Parser of Device information");
						JSONObject res_json = new JSONObject(res);
						JSONArray res_list = res_json.getJSONArray("List");
						// Clamped to the three rows that exist. A List of 5 entries shows the
						// first 3; a List of 2 fills rows 0 and 1 and leaves row 2 hidden.
						int length = res_list.length() > 3 ? 3 : res_list.length();
						// All rows are cleared and hidden first, so a shorter reply does not leave
						// rows from an earlier reply on screen.
						for(int i=0; i<3; i++){
							sambaDev[i].setVisibility(View.INVISIBLE);
							sambaDevName[i].setText("");
							sambaUsedSize[i].setText("");
							sambaFreeSize[i].setText("");
							sambaFreePercent[i].setText("");
						}

						for(int i=0; i<length; i++){
							sambaDev[i].setVisibility(View.VISIBLE);
							JSONObject jtmp = res_list.getJSONObject(i);

							// Each entry needs the string keys name, Used, Available and Use. A
							// missing key throws JSONException: rows already filled stay, the
							// current row stays visible but blank, and a failure toast follows.
							String elementName = jtmp.getString("name");
							String usedSize = jtmp.getString("Used");
							String freeSize = jtmp.getString("Available");
							String percent = jtmp.getString("Use");

							sambaDevName[i].setText(elementName);
							sambaUsedSize[i].setText(usedSize);
							sambaFreeSize[i].setText(freeSize);
							sambaFreePercent[i].setText(percent);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(DeviceInfoActivity.this,
							getString(R.string.comm_failure),
							Toast.LENGTH_SHORT).show();
				}

				// Reset even after a parse error, so any further reply is ignored until
				// GetStorageInfo runs again.
				curState = 0;

			// 189 or 188: communication failure
			} else if (msg.what == 189 || msg.what == 188) {
				String errMsg = (String) msg.obj;
				DEBUG(errMsg);
				Toast.makeText(DeviceInfoActivity.this,
						getString(R.string.comm_failure),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_info);

		// Three slots, matching the three device rows in the layout.
		sambaDev = new LinearLayout[3];
		sambaDevName = new TextView[3];
		sambaUsedSize = new TextView[3];
		sambaFreeSize = new TextView[3];
		sambaFreePercent = new TextView[3];

		sambaDev[0] = (LinearLayout) findViewById(R.id.device_info1);

		sambaDevName[0] = (TextView) findViewById(R.id.samba_device_name1);
		sambaUsedSize[0] = (TextView) findViewById(R.id.samba_used_size1);
		sambaFreeSize[0] = (TextView) findViewById(R.id.samba_free_szie1);
		sambaFreePercent[0] = (TextView) findViewById(R.id.samba_use_percent1);

		sambaDev[1] = (LinearLayout) findViewById(R.id.device_info2);
		sambaDevName[1] = (TextView) findViewById(R.id.samba_device_name2);
		sambaUsedSize[1] = (TextView) findViewById(R.id.samba_used_size2);
		sambaFreeSize[1] = (TextView) findViewById(R.id.samba_free_szie2);
		sambaFreePercent[1] = (TextView) findViewById(R.id.samba_use_percent2);

		sambaDev[2] = (LinearLayout) findViewById(R.id.device_info3);
		sambaDevName[2] = (TextView) findViewById(R.id.samba_device_name3);
		sambaUsedSize[2] = (TextView) findViewById(R.id.samba_used_size3);
		sambaFreeSize[2] = (TextView) findViewById(R.id.samba_free_szie3);
		sambaFreePercent[2] = (TextView) findViewById(R.id.samba_use_percent3);

		// Rows stay hidden until a reply fills them.
		for(int i=0; i<3; i ++){
			sambaDev[i].setVisibility(View.INVISIBLE);
		}

		mProgressBar = (LinearLayout) findViewById(R.id.mask_layout);
		back_btn = (Button) findViewById(R.id.setting_back);

		back_btn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				DEBUG("back_btn click");
				// The client is a static field shared through AppEnvironment. Nulling it after
				// disconnecting makes the next GetStorageInfo create a client bound to that
				// activity's handler.
				if (AppEnvironment.udpClient != null)
					AppEnvironment.udpClient.Disconnect();
				AppEnvironment.udpClient = null;
				finish();
			}

		});

	}
	
	/**
	 * Runs from onStart, so each return to the foreground asks for fresh data. curState is set to
	 * 5 before sending, so the reply is parsed rather than ignored. The mask is shown until
	 * mHandler receives any message.
	 */
	private void GetStorageInfo(){
		if (AppEnvironment.udpClient == null) {
			AppEnvironment.udpClient = new UDPClient(this, mHandler);

			AppEnvironment.udpClient.Connect(this, mHandler);

		}
		DEBUG("Get storage Information");
		curState = 5;
		mProgressBar.setVisibility(View.VISIBLE);
		AppEnvironment.udpClient.Connect(this, mHandler);
		AppEnvironment.udpClient.SendUDPData("storageInfo");
	}

	Button back_btn;

	/**
	 * Performs the same teardown as the back button before passing the key on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (AppEnvironment.udpClient != null)
				AppEnvironment.udpClient.Disconnect();
			AppEnvironment.udpClient = null;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onStart() {
		super.onStart();
		DEBUG("onStart");
		GetStorageInfo();
	}

	protected void onStop() {
		super.onStop();
		DEBUG("onStop");
	}

	protected void onDestroy() {
		DEBUG("onDestroy");
		super.onDestroy();
	}

	private void ShowMessage(String statusMsg) {
		Toast.makeText(this, statusMsg, Toast.LENGTH_SHORT).show();
	}

	private static void DEBUG(String str) {
		Log.d("ProductInfoActivity", str);
	}
}

package com.dalvitra.share.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dalvitra.share.R;

/**
 * Settings hub: opens the device-info, Wi-Fi bridge, setting-guide and help screens, and edits the
 * box's login and address, which the main page, the local tab and the remote tab read from
 * "setting_info_save".
 */
public class SettingActivity extends Activity {

	private SharedPreferences mPref;
	private EditText userNameInput, passwordInput, ipAddressInput, portInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_layout);

		openOnClick(R.id.device_info_btn, DeviceInfoActivity.class);
		openOnClick(R.id.wifi_bridge_btn, WifiBridgeActivity.class);
		openOnClick(R.id.setting_guide_btn, SettingGuideActivity.class);
		openOnClick(R.id.help_btn, HelpActivity.class);

		// The defaults are the ones the readers use when nothing is saved.
		mPref = getSharedPreferences("setting_info_save", Activity.MODE_PRIVATE);
		userNameInput = (EditText) findViewById(R.id.user_name_input);
		passwordInput = (EditText) findViewById(R.id.password_input);
		ipAddressInput = (EditText) findViewById(R.id.ipaddress_input);
		portInput = (EditText) findViewById(R.id.port_input);
		userNameInput.setText(mPref.getString("user_name_info_key", "admin"));
		passwordInput.setText(mPref.getString("password_info_key", "admin"));
		ipAddressInput.setText(mPref.getString("ipaddress_info_key", "192.168.168.1"));
		portInput.setText(mPref.getString("port_info_key", "139"));

		((Button) findViewById(R.id.save_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = mPref.edit()
						.putString("user_name_info_key", userNameInput.getText().toString())
						.putString("password_info_key", passwordInput.getText().toString())
						.putString("ipaddress_info_key", ipAddressInput.getText().toString());
				// The main page reads the port with Integer.parseInt: an empty or non-numeric
				// port keeps the saved one.
				String port = portInput.getText().toString();
				if (port.matches("[0-9]{1,5}")) {
					editor.putString("port_info_key", port);
				}
				editor.commit();
				finish();
			}
		});
		((Button) findViewById(R.id.setting_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void openOnClick(int buttonId, final Class<? extends Activity> screen) {
		((Button) findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, screen));
			}
		});
	}
}

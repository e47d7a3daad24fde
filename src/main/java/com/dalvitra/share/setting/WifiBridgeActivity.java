/*
 * Turns a remote device's repeater mode on or off and lists, joins and forgets the access points
 * it can reach, by sending comma-separated text commands through the app-wide UDP client in
 * AppEnvironment. Every sender follows the same pattern: hold the wake lock, create the client if
 * needed, record in curState which request is pending, show the progress mask, then send. All
 * replies and failures come back to mHandler. It hides the mask and chooses its parsing by
 * msg.what and by whatever curState holds at that moment, often chaining into a fresh scan.
 * onStart queries the mode; back and onStop disconnect the shared client, clear it and release the
 * wake lock.
 */
package com.dalvitra.share.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvitra.share.R;
import com.dalvitra.share.constant.AppEnvironment;
import com.dalvitra.share.fileinfo.UDPClient;
import com.dalvitra.share.switchview.SwitchView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiBridgeActivity extends Activity implements SwitchView.OnSwitchChangeListener {
	/**
	 * Static, so it outlives this activity instance; onCreate seeds the switch and refresh button
	 * from it before onStart's query is answered.
	 */
	private static boolean wifi_enable = false;
	
	private Button backBtn;
	private ImageView refreshBtn;
	private LinearLayout mWifiProgress;
	private SwitchView switchView;
	
	private ListView wifi_router_list;
	/**
	 * The access point and password last chosen in the connect dialog; they are only set there.
	 */
	private WifiAPInfo connect_ap_info;
	private String connect_ap_password;
	
	/**
	 * Backs netListAdapter; it is rebuilt from each scan reply and cleared whenever a scan starts
	 * or the switch is turned off.
	 */
	private LinkedList<WifiAPInfo> netInfoList = new LinkedList<WifiAPInfo>();	
	private WifiAPClientAdapter netListAdapter = null;
	private String cmdStr = "";
	/**
	 * Code of the request whose reply is awaited. Each sender overwrites it before sending, so if
	 * two requests overlap, the earlier reply is parsed as if it answered the later one.
	 */
	private int curState = 0;
	
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Wake locks count acquires by default, so this flag keeps at most one acquire outstanding and
	 * makes each release match it.
	 */
	private boolean bWakeLockOn = false;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Any reply or failure ends the wait, so the mask is hidden before dispatch, including
			// for codes this method does not act on.
			mWifiProgress.setVisibility(View.INVISIBLE);
			
			String parse = null;

			if(msg.what == 192) {				// command result
				parse = (String) msg.obj;
				DEBUG("parse = " + parse );
				
				DEBUG("curState = " + curState);
				// Reply to DisconnectAP; its content is not read, and the list is simply
				// rescanned.
				if(curState == 113) {			// Disconnect AP
					ScanAPClient();
				} else if(curState == 109) {	// Set RepeaterMode On
					try {
						JSONObject json_info = new JSONObject(parse);				
						String token = json_info.getString("OpMode");
						// Repeater mode counts as on only if the device answers OpMode "3"; any
						// other value turns the switch and refresh button back off, undoing the
						// user's change.
						if(token.equals("3")) {
							ScanAPClient();
						} else {
							wifi_enable = false;
							switchView.setSwitchOn(wifi_enable);
							refreshBtn.setEnabled(wifi_enable);
						}
					} catch (JSONException e) {
						wifi_enable = false;
						switchView.setSwitchOn(wifi_enable);
						refreshBtn.setEnabled(wifi_enable);
						
						Toast.makeText(WifiBridgeActivity.this, getString(R.string.comm_failure), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				} else if( curState == 108 ) {	// Set RepeaterMode Off
					
				} else if(curState == 122) {
					try {
						JSONObject json_info = new JSONObject(parse);				
						String token = json_info.getString("ConnStatus");
						// When ConnStatus is "F" the dialog names the SSID from the reply, not
						// from connect_ap_info. The rescan below runs even if parsing throws.
						if(token == null || token.equals("F")) {
							String apname = json_info.getString("apssid");
							String message = "Unable to join " + apname;
							ShowMessage(message);
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ScanAPClient();

				} else {
					// Used for scan (110), mode query (114) and 117 replies: a closing quote,
					// brace, bracket and brace are appended to the raw text before it is parsed.
					parse += "\"}]}";
					DEBUG("Modified Result : " + parse);
					
					try {
						String token = null;
						JSONArray jsonArray = null;
						JSONObject childjson = null;
						JSONObject json_info = new JSONObject(parse);				
						
						if(curState == 110) {
							jsonArray = json_info.getJSONArray("aplist");
							int arraySize = jsonArray.length();
							DEBUG("jsonarray size = " + arraySize);
							// Each aplist entry becomes one WifiAPInfo with every field kept as a
							// string; conn_state is 1 only when "connected" is exactly "1", so
							// "0", "true" or any other value gives 0.
							for( int i = 0; i < arraySize; i++ ) {
								childjson = jsonArray.getJSONObject(i);
								
								WifiAPInfo netInfo = new WifiAPInfo();
								netInfo.ssid = childjson.getString("ssid");
								netInfo.bssid = childjson.getString("bssid");
								netInfo.rssi = childjson.getString("rssi");
								netInfo.channel = childjson.getString("channel");
								netInfo.auth = childjson.getString("auth");
								netInfo.encry = childjson.getString("encry");
								netInfo.extch = childjson.getString("extch");
								String value = childjson.getString("connected");
								if(value.equals("1")) {
									netInfo.conn_state = 1;
								} else {
									netInfo.conn_state = 0;
								}
								
								netInfoList.add(netInfo);
							}
							netListAdapter.notifyDataSetChanged();
						} else if(curState == 114) {
							// Reply to getApStatus sent from onStart; the same "3" rule applies,
							// but here an on state also triggers the first scan.
							token = json_info.getString("OpMode");
							if(token.equals("3")) {
								wifi_enable = true;
								ScanAPClient();
							} else {
								wifi_enable = false;
							}
							switchView.setSwitchOn(wifi_enable);
							refreshBtn.setEnabled(wifi_enable);
						} else if(curState == 117) {
							String mode_status = json_info.getString("ConnStatus");
							String apname = json_info.getString("ApSSID");
							// For ConnStatus "MM_connect_no" a toast names ApSSID; the list is
							// rescanned either way.
							if(mode_status.equals("MM_connect_no")) {
								Toast.makeText(WifiBridgeActivity.this, getString(R.string.unableto_join)+ " " + apname, Toast.LENGTH_LONG).show();
							}
							ScanAPClient();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if(msg.what == 189 || msg.what == 188) {		// communication failure
				// On a communication failure the wake lock is let go and the shared client is
				// disconnected and cleared, so the next sender builds a new one. The switch is
				// reset only if a scan or a turn-on request was pending.
				if(bWakeLockOn) {
					mWakeLock.release();
					bWakeLockOn = false;
				}

				parse = (String) msg.obj;
				DEBUG(parse);
				
				Toast.makeText(WifiBridgeActivity.this, getString(R.string.seewifi_result), Toast.LENGTH_LONG).show();
				
				if(AppEnvironment.udpClient != null) {
					AppEnvironment.udpClient.Disconnect();
				}
				AppEnvironment.udpClient = null;
				
				if(curState == 110 || curState == 109) {
					wifi_enable = false;
					switchView.setSwitchOn(wifi_enable);
					refreshBtn.setEnabled(wifi_enable);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_bridge);
		
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE );
		// Taken by each sender and released only on failure, back or stop, so the screen stays
		// bright from the first request until then.
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MyWakeLock");
		
		backBtn = (Button) findViewById(R.id.wifi_back);
		backBtn.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same teardown as the hardware back key in onKeyDown and as onStop.
				if(AppEnvironment.udpClient != null) {
					AppEnvironment.udpClient.Disconnect();
				}
				AppEnvironment.udpClient = null;
				
				if(bWakeLockOn) {
					mWakeLock.release();
					bWakeLockOn = false;
				}
				
				finish();
			}
		});
		refreshBtn = (ImageView) findViewById(R.id.wifi_refresh);
		refreshBtn.setOnClickListener( new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScanAPClient();
			}
		});
		// Refresh follows wifi_enable everywhere that value changes.
		refreshBtn.setEnabled(wifi_enable);
		
		mWifiProgress = (LinearLayout) findViewById(R.id.mask_layout);
		
		switchView = (SwitchView) findViewById(R.id.switchview_label);
		switchView.setSwitchOn(wifi_enable);
		switchView.setOnSwitchChangeListener(this);
		
		wifi_router_list = (ListView) findViewById(R.id.wifi_router_list);
		netListAdapter = new WifiAPClientAdapter(this, netInfoList);
		wifi_router_list.setAdapter(netListAdapter);
		
		wifi_router_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A row already marked connected opens the forget dialog; any other row opens the
				// password dialog.
				WifiAPInfo apInfo = netInfoList.get(position);
				if(apInfo.conn_state == 1) {
					ShowAPInfoDlg(apInfo);
				} else {
					ShowAPConnectDlg(apInfo);
				}
			}
		}); 
	}

	@Override
	public void onSwitchChanged(View view, boolean isOn) {
		// Only a real change sends a command; if the listener fires with the value already stored,
		// nothing happens. Turning it off empties the list at once, without waiting for the reply.
		if(wifi_enable != isOn) {
			wifi_enable = isOn;
			refreshBtn.setEnabled(wifi_enable);
			SetRepeaterMode(wifi_enable);
			
			if(!wifi_enable) {
				netInfoList.clear();
				netListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void ShowAPInfoDlg(WifiAPInfo apInfo) {
		AlertDialog.Builder builderDlg = new AlertDialog.Builder( WifiBridgeActivity.this );
		View v = View.inflate(this, R.layout.wifi_network_info, null);
		builderDlg.setTitle(apInfo.ssid);
		builderDlg.setView(v);
		
		TextView  wifi_apname = (TextView) v.findViewById(R.id.wifi_apname);
		wifi_apname.setText(apInfo.ssid);
		
		builderDlg.setPositiveButton(getString(R.string.wifi_forget_network),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					// The disconnect reply is handled under state 113, which starts a rescan so
					// the list shows the new connection state.
					SetAPClientDisconnect();
					dialog.dismiss();
				}
			});
		builderDlg.setNegativeButton(getString(R.string.cancel), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		builderDlg.create().show();
	}
	
	private void ShowAPConnectDlg(final WifiAPInfo apInfo) {
		AlertDialog.Builder builderDlg = new AlertDialog.Builder( WifiBridgeActivity.this );
		View v = View.inflate(this, R.layout.wifi_network_connect, null);
		builderDlg.setTitle(apInfo.ssid);
		builderDlg.setView(v);
		
		final EditText password_input = (EditText) v.findViewById(R.id.wifi_password_input);
		// Returning false leaves every key to the field's default handling.
		password_input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
		
		
		builderDlg.setPositiveButton(getString(R.string.wifi_connect_network),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					connect_ap_info = apInfo;
					connect_ap_password = password_input.getText().toString();
					// For an open network the typed text is ignored and the literal "NONE" goes in
					// the password field; typing "abc" still sends "NONE".
					if(connect_ap_info.encry.equals("NONE")) {
						connect_ap_password = "NONE";
					}
					
					SetAPClientConnect(connect_ap_info, connect_ap_password);
					
					dialog.dismiss();
				}
			});
		builderDlg.setNegativeButton(getString(R.string.cancel), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();		
				}
			});
		builderDlg.create().show();
	}
	
	/***************************** UDP Send Command ****************************************************/
	private void GetRepeaterMode() {
		// When the client is new, Connect runs twice: once right after creation and again just
		// before sending.
		if(!bWakeLockOn) {
			mWakeLock.acquire();
			bWakeLockOn = true;
		}
		if(AppEnvironment.udpClient == null)  {
			AppEnvironment.udpClient = new UDPClient(WifiBridgeActivity.this, mHandler);
			AppEnvironment.udpClient.Connect(WifiBridgeActivity.this, mHandler);
		} 
		
		DEBUG("Get AP Info");
		// Set before sending so that the reply is read as a mode query.
		curState = 114;
		mWifiProgress.setVisibility(View.VISIBLE);
		
		AppEnvironment.udpClient.Connect(WifiBridgeActivity.this, mHandler);
		AppEnvironment.udpClient.SendUDPData("getApStatus");
	}
	
	private void SetRepeaterMode( boolean flag ) {
		DEBUG("Send Set Repeater Mode Command");
		
		if(!bWakeLockOn) {
			mWakeLock.acquire();
			bWakeLockOn = true;
		}
		if(AppEnvironment.udpClient == null)  {
			AppEnvironment.udpClient = new UDPClient(WifiBridgeActivity.this, mHandler);
			AppEnvironment.udpClient.Connect(WifiBridgeActivity.this, mHandler);
		} 
		mWifiProgress.setVisibility(View.VISIBLE);
		
		// Turning on sends mode 2 and off sends mode 0; only the on reply (109) is checked, and
		// the off reply (108) does nothing beyond hiding the mask.
		if(flag) {
			curState = 109;
			cmdStr = "setApmode,2";
		} else {
			curState = 108;
			cmdStr = "setApmode,0";
		}

		AppEnvironment.udpClient.Connect(WifiBridgeActivity.this, mHandler);
		AppEnvironment.udpClient.SendUDPData(cmdStr);
	}
	
	private void ScanAPClient() {
		if(!bWakeLockOn) {
			mWakeLock.acquire();
			bWakeLockOn = true;
		}
		DEBUG("Send Scan AP Command");
		
		if(AppEnvironment.udpClient == null)  {
			AppEnvironment.udpClient = new UDPClient(WifiBridgeActivity.this, mHandler);
			AppEnvironment.udpClient.Connect(WifiBridgeActivity.this, mHandler);
		} 
		mWifiProgress.setVisibility(View.VISIBLE);
		
		// Clearing before sending means the list stays empty if the scan fails or its reply cannot
		// be parsed.
		netInfoList.clear();
		netListAdapter.notifyDataSetChanged();
		curState = 110;
		AppEnvironment.udpClient.Connect(WifiBridgeActivity.this, mHandler);
		AppEnvironment.udpClient.SendUDPData("GetApcliList");
	}
	
	private void SetAPClientDisconnect() {
		if(!bWakeLockOn) {
			mWakeLock.acquire();
			bWakeLockOn = true;
		}
		if(AppEnvironment.udpClient == null) {
			AppEnvironment.udpClient = new UDPClient(WifiBridgeActivity.this, mHandler);
			AppEnvironment.udpClient.Connect(WifiBridgeActivity.this, mHandler);
		} 
		
		DEBUG("Send AP Disconnect  Command");
		curState = 113;
		mWifiProgress.setVisibility(View.VISIBLE);
		
		AppEnvironment.udpClient.Connect(WifiBridgeActivity.this, mHandler);
		AppEnvironment.udpClient.SendUDPData("DisconnectAP");
	}
	
	private void SetAPClientConnect(WifiAPInfo apInfo, String password) {
		// The command separates its fields with commas and has no escape, so a name or password
		// holding one cannot be sent.
		if(apInfo.ssid.contains(",") || password.contains(",")) {
			// Returns before the wake lock or client are touched, so curState keeps its previous
			// value and no mask is shown.
			ShowMessage(getString(R.string.unableto_join) + " " + apInfo.ssid);
			return;
		}
		if(!bWakeLockOn) {
			mWakeLock.acquire();
			bWakeLockOn = true;
		}
		if(AppEnvironment.udpClient == null) {
			AppEnvironment.udpClient = new UDPClient(WifiBridgeActivity.this, mHandler);
			AppEnvironment.udpClient.Connect(WifiBridgeActivity.this, mHandler);
		} 
		
		DEBUG("Send AP Connect Command");
		mWifiProgress.setVisibility(View.VISIBLE);
		
		// Fields are joined with commas in a fixed order, with no escaping, e.g.
		// "wifiConnectAp,Home,6,WPA2PSK,AES,pw123,0,00:11:22:33:44:55".
		curState = 122;
		cmdStr = "wifiConnectAp,";
		cmdStr += apInfo.ssid + ",";
		cmdStr += apInfo.channel + ",";
		cmdStr += apInfo.auth + ",";
		cmdStr += apInfo.encry + ",";
		cmdStr += password + ",";
		cmdStr += apInfo.extch + ",";
		cmdStr += apInfo.bssid;
		
		AppEnvironment.udpClient.Connect(WifiBridgeActivity.this, mHandler);
		AppEnvironment.udpClient.SendUDPData(cmdStr);
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back tears down the client and wake lock before finishing; the event is still passed to
		// the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(AppEnvironment.udpClient != null) {
				AppEnvironment.udpClient.Disconnect();
			}
			AppEnvironment.udpClient = null;
			
			if(bWakeLockOn) {
				mWakeLock.release();
				bWakeLockOn = false;
			}
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DEBUG("onStart");
		
		// Runs on every start, including a return from the background, because onStop dropped the
		// client.
		GetRepeaterMode();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		DEBUG("onStop");
		// Released as on leaving; onStart takes both again.
		if(AppEnvironment.udpClient != null) {
			AppEnvironment.udpClient.Disconnect();
		}
		AppEnvironment.udpClient = null;

		if(bWakeLockOn) {
			mWakeLock.release();
			bWakeLockOn = false;
		}
	}
	
	private static void DEBUG(String message) {
		Log.d("WifiRepeater", message);
	}
	
	private void ShowMessage(String statusMsg) {
		// A one-button dialog, used for join failures reported in a reply and for names or
		// passwords that contain a comma.
		AlertDialog.Builder dlg = new AlertDialog.Builder(WifiBridgeActivity.this);
		dlg.setMessage(statusMsg);
		dlg.setPositiveButton(getString(R.string.ok), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		dlg.create().show();
	}
}

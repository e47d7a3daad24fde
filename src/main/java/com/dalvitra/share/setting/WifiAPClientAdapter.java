/*
 * Supplies list rows describing Wi-Fi access points, taken from a linked list of WifiAPInfo
 * records that the caller owns; the adapter keeps that list, not a copy. getView reuses recycled
 * row views through a holder stored in each view's tag, and setRow fills the row. Each row shows a
 * connected marker, the SSID, one of four signal icons chosen from the parsed rssi text, and a
 * lock icon for WPA2PSK networks.
 */
package com.dalvitra.share.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvitra.share.R;

import java.util.LinkedList;

public class WifiAPClientAdapter extends BaseAdapter {
	/**
	 * Holder kept in each row view's tag, so the four child lookups run once per inflated row
	 * rather than on every bind.
	 */
	private static class ViewItem{
		ImageView AP_Connected;
		TextView AP_SSID;
		ImageView AP_Signal;
		ImageView AP_Security;
	}

    LinkedList<WifiAPInfo> mWifiAPInfos = null;
    private LayoutInflater mInflater;
	Context context;
	
	
	public WifiAPClientAdapter(Context context, LinkedList<WifiAPInfo> APs) {
		this.context = context;
		mWifiAPInfos = APs;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount(){
		// A null list counts as empty, so the list shows no rows instead of failing.
		return mWifiAPInfos != null ? mWifiAPInfos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mWifiAPInfos != null ? mWifiAPInfos.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not stay with an access point when the list changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewItem viewItem;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.wifi_network_item, null);
			viewItem = new ViewItem();
			viewItem.AP_Connected = (ImageView)convertView.findViewById(R.id.wifi_ap_connected);
			viewItem.AP_SSID = (TextView)convertView.findViewById(R.id.wifi_ap_name);
			viewItem.AP_Security = (ImageView)convertView.findViewById(R.id.wifi_ap_security);
			viewItem.AP_Signal = (ImageView)convertView.findViewById(R.id.wifi_ap_strength);
			
			convertView.setTag(viewItem);
		}
		else {
			viewItem = (ViewItem)convertView.getTag();
		}
		
		setRow(viewItem, position);
        return convertView;
	}
	
	
	private void setRow(ViewItem viewItem, int position) {
		// Every field of the row is rewritten here, visibility included, because a recycled row
		// still shows the previous access point's icons.
		WifiAPInfo wifiAPInfo = mWifiAPInfos.get(position);
		
		// connected
		if(wifiAPInfo.conn_state == 1){
			// Only conn_state equal to 1 marks the row connected; any other value hides the marker
			// but keeps its space, since INVISIBLE is used, not GONE.
			viewItem.AP_Connected.setVisibility(View.VISIBLE);
			viewItem.AP_Connected.setImageResource(R.drawable.wifi_connect_state);
		}
		else {
			viewItem.AP_Connected.setVisibility(View.INVISIBLE);
		}
		
		// SSID
		viewItem.AP_SSID.setText(wifiAPInfo.ssid);
		
		// Signal
		int signal_level = Integer.parseInt(wifiAPInfo.rssi);
		
		// rssi is parsed as a decimal integer, so null or non-numeric text throws. Below 10 gives
		// one bar, 10 to 24 two, 25 to 39 three, and 40 or more four; for example "30" fails the
		// first two tests and picks strength 3.
		if(signal_level < 10){
			
			viewItem.AP_Signal.setImageResource(R.drawable.wifi_strength_1);
		}
		else if(signal_level < 25){
			
			viewItem.AP_Signal.setImageResource(R.drawable.wifi_strength_2);
			
		}
		else if(signal_level < 40){
			
			viewItem.AP_Signal.setImageResource(R.drawable.wifi_strength_3);
		}
		else {
			viewItem.AP_Signal.setImageResource(R.drawable.wifi_strength_4);
		}
		
		
		// Substring match, so any auth text containing WPA2PSK shows the lock and all other values
		// hide it; a null auth would throw.
		if(wifiAPInfo.auth.contains("WPA2PSK")){
			viewItem.AP_Security.setVisibility(View.VISIBLE);
			viewItem.AP_Security.setImageResource(R.drawable.wifi_ap_security);
		}
		else {
			viewItem.AP_Security.setVisibility(View.INVISIBLE);
		}
	}
	
}

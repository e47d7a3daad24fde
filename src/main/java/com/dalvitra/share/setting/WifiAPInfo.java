/*
 * Plain record of one access point, with every field held as text except the connection state.
 */
package com.dalvitra.share.setting;

public class WifiAPInfo {
	public String ssid;
	public String auth;
	public String encry;
	public String channel;
	public String rssi;
	public String bssid;
	public String extch;
	public int conn_state;
}

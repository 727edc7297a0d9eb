/*
 * Reads the device's Wi-Fi state for the CC3X setup: BSSID, SSID without quotes, connection
 * status, and the device and gateway IPv4 addresses as dotted strings. The connection info is
 * captured once in the constructor and shared by the BSSID, SSID and IP getters. The gateway
 * address and the connected check are queried fresh on each call.
 */
package com.obtarel.raqeb.ccx3000;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.Locale;

public class CC3XWifiManager {
    private WifiManager mWifiManager = null;
    /**
     * Snapshot taken at construction; getters that use it report the connection as it was then,
     * not as it is now.
     */
    private WifiInfo mWifiInfo = null;
    private Context mContext = null;

    public CC3XWifiManager(Context context){
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = mWifiManager.getConnectionInfo();
    }

    /**
     * Returns the BSSID, the access point's MAC address, not a network name.
     */
    public String getBaseSSID(){
        return mWifiInfo.getBSSID();
    }

    public String getCurrentSSID(){
        return removeSSIDQuotes( mWifiInfo.getSSID() );
    }

    public boolean isWifiConnected(){
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // No Wi-Fi network info means no Wi-Fi connection.
        if(mWifi != null && mWifi.isConnected()){
            return true;
        }
        return false;
    }

    public String getCurrentIpAddressConnected(){
        int currentIp = mWifiInfo.getIpAddress();
        // The IP int is little-endian, so the lowest byte is the first octet: 0x0100A8C0 gives
        // 192.168.0.1. Locale.US keeps the digits ASCII, whatever the device locale.
        return String.format(Locale.US, "%d.%d.%d.%d",
                (currentIp & 0xff),
                (currentIp >> 8 & 0xff),
                (currentIp >> 16 & 0xff),
                (currentIp >> 24 & 0xff));
    }

    /**
     * Read fresh from DHCP on every call, and decoded in the same little-endian byte order as the
     * device IP.
     */
    public String getGatewayIpAddress(){
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        int gatewayIp = dhcpInfo.gateway;
        return String.format(Locale.US, "%d.%d.%d.%d",
                (gatewayIp & 0xff),
                (gatewayIp >> 8 & 0xff),
                (gatewayIp >> 16 & 0xff),
                (gatewayIp >> 24 & 0xff));
    }

    /**
     * From API 17 the SSID of a named network comes wrapped in double quotes, so "\"Home\""
     * becomes Home. The quotes are stripped only when both ends have one, and below API 17 the
     * value is returned as is. ssid must not be null.
     */
    public static String removeSSIDQuotes( String ssid ){
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
            if( ssid.startsWith("\"") && ssid.endsWith("\"")){
                ssid = ssid.substring(1, ssid.length()-1);
            }
        }

        return ssid;
    }
}

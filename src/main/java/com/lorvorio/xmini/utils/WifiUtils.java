package com.lorvorio.xmini.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.lorvorio.xmini.XminiApplication;

/**
 * This phone's address on the Wi-Fi network.
 */
public class WifiUtils {

    /**
     * The Wi-Fi IPv4 address as a dotted quad, "0.0.0.0" when not connected.
     */
    public static String getWifiIp() {
        WifiManager wifiManager = (WifiManager) XminiApplication.getContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The address int holds the first byte in its lowest 8 bits.
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 24) & 0xFF);
    }
}

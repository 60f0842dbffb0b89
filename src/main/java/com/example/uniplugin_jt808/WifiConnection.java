/*
 * Joins a WPA-PSK Wi-Fi network through the older WifiManager calls. It turns Wi-Fi on, adds the
 * network, then drops the current link and connects to the new one. A rejected configuration
 * throws before the current link is touched.
 */
package com.example.uniplugin_jt808;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * 使用旧版 WifiManager 接口连接指定 WiFi
 */
public class WifiConnection {
    private static final String TAG = "WifiConnection";

    public void connectToWifiLegacy(Context context, String ssid, String password) throws Exception {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // 打开wifi
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        // SSID 与密码需加引号
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + password + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        int netId = wifiManager.addNetwork(config);
        if (netId == -1) {
            throw new Exception("add network fail ->" + ssid);
        }

        wifiManager.disconnect();
        // The true flag asks the system to connect to this network and to put the others aside.
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        Log.e(TAG, "wifi connect ->" + ssid);
    }
}

/*
 * Carries out StaticWifi's three Wi-Fi actions and reports each as a message whose obj is
 * "Success" or "Failed". ConnectAP reuses a saved configuration or adds an open one, SetStaticIP
 * runs ifconfig as root through NetworkUtil.suUid, and DisconnectWifi drops the link.
 * StaticWifiHandler then passes each result to Unity on the main looper.
 */
package com.belrarix.nativeuart.StaticWifi;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.belrarix.nativeuart.Wifi.NetworkUtil;
import com.belrarix.nativeuart.packageList.PackageList;

import java.util.List;

/**
 * Joins an open access point, sets the Wi-Fi interface's address through the root shell and
 * disconnects; each outcome ("Success" or "Failed") goes to the handler.
 */
public class StaticWifiCommand {
    private final WifiManager mWifiManager;
    private final StaticWifiHandler mHandler;

    public StaticWifiCommand(Activity activity, StaticWifiHandler handler) {
        mWifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mHandler = handler;
    }

    //AP 연결: 저장된 설정이 있으면 사용, 없으면 비밀번호 없는 설정 추가
    public void ConnectAP(String ssid) {
        // Saved configurations hold the SSID in double quotes, so Arcade is compared as
        // "\"Arcade\"".
        String quotedSsid = "\"" + ssid + "\"";
        int networkId = -1;
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration config : configuredNetworks) {
                if (quotedSsid.equals(config.SSID)) {
                    networkId = config.networkId;
                    break;
                }
            }
        }
        // Still -1 means nothing was saved; addNetwork also returns -1 on failure, which the next
        // check turns into "Failed".
        if (networkId == -1) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = quotedSsid;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            networkId = mWifiManager.addNetwork(config);
        }
        // Short-circuiting tries reconnect only after a valid id and a successful enableNetwork.
        boolean connected = networkId != -1 && mWifiManager.enableNetwork(networkId, true) && mWifiManager.reconnect();
        report(StaticWifiHandler.MSG_CONNECT_AP, connected);
    }

    //wlan0 에 고정 IP 설정 (root)
    public void SetStaticIP(String ip) {
        String output = NetworkUtil.suUid(0, "ifconfig wlan0 " + PackageList.shellQuote(ip) + " netmask 255.255.255.0 up");
        report(StaticWifiHandler.MSG_SET_STATIC_IP, output != null);
    }

    public void DisconnectWifi() {
        report(StaticWifiHandler.MSG_DISCONNECT_WIFI, mWifiManager.disconnect());
    }

    private void report(int what, boolean success) {
        mHandler.sendMessage(mHandler.obtainMessage(what, success ? "Success" : "Failed"));
    }
}

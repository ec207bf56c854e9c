/*
 * Checks NetworkUtil through Robolectric's Wi-Fi and connectivity shadows, the root-command log
 * and the recorded Unity messages. Each test starts after NetworkUtil.initialize on the fresh
 * activity, and both receivers are unregistered afterwards so broadcasts can't reach later tests.
 * The tests cover root setup, connectivity broadcasts and the current connection. They also cover
 * scan list order and labels, replacing saved configurations, and status and type queries, each
 * answered as a WifiManager Unity message.
 */
package com.belrarix.nativeuart.Wifi;

import static com.belrarix.example.UnityExample.accessPoint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belrarix.nativeuart.UnityTestCase;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NetworkUtilTest extends UnityTestCase {
    private WifiManager wifi;
    private ConnectivityManager connectivity;

    @Before
    public void initialize() {
        NetworkUtil.initialize(activity);
        wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void unregister() {
        NetworkUtil.unregisterNetworkReceiver();
        NetworkUtil.unregisterScanReceiver();
    }

    private void setActiveNetwork(int type) {
        // The network is connected and available with the given type and subtype 0.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void connectTo(String ssid, int networkId, int rssi) {
        // The SSID is given as UTF-8 bytes; networkId -1 stands for no connection below.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8))
                .setNetworkId(networkId).setRssi(rssi).build());
    }

    private List<WifiConfiguration> saved(String ssid) {
        List<WifiConfiguration> found = new ArrayList<>();
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            // Saved SSIDs are quoted, so the name is quoted before comparing.
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                found.add(config);
            }
        }
        return found;
    }

    private int save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        return wifi.addNetwork(config);
    }

    @Test
    public void initializeGrantsSwitchesOnAndReportsNetworkChanges() {
        String pkg = activity.getPackageName();
        // All three come from the initialize in the @Before step, each matched as a whole log
        // line.
        awaitSu("pm grant " + pkg + " android.permission.ACCESS_FINE_LOCATION");
        awaitSu("appops set " + pkg + " MANAGE_EXTERNAL_STORAGE allow");
        awaitSu("/system/bin/service call ethernet 4 i32 1");
        wifi.setWifiEnabled(false);
        // With Wi-Fi off, initialize issues an enable command that tries svc first and runs cmd
        // only if svc fails.
        NetworkUtil.initialize(activity);
        awaitSu("svc wifi enable || cmd -w wifi set-wifi-enabled enabled");

        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        // Each broadcast is answered with the active type: Wifi, Ethernet, or Disconnect when no
        // network is active.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitMessage("WifiManager.OnNetworkStatusChanged(\"Wifi\")");
        setActiveNetwork(ConnectivityManager.TYPE_ETHERNET);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitMessage("WifiManager.OnNetworkStatusChanged(\"Ethernet\")");
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitMessage("WifiManager.OnNetworkStatusChanged(\"Disconnect\")");
    }

    @Test
    public void currentWifiInfo() {
        shadowOf(wifi).setScanResults(Collections.singletonList(accessPoint("Home", "[WPA2-PSK-CCMP][ESS]", -60)));
        connectTo("Home", 3, -60);
        // The SSID comes back quoted, -60 dBm is labelled Fair, and the scan entry's WPA2 flags
        // give Encrypted: Yes.
        assertEquals("SSID: \"Home\", Signal Strength: Fair, Encrypted: Yes", NetworkUtil.getCurrentWifiInfo());
        connectTo("Home", -1, -60);
        // networkId -1 counts as no connection even with an SSID set.
        assertEquals("No Wi-Fi connection.", NetworkUtil.getCurrentWifiInfo());
    }

    @Test
    public void scanListsStrongestFirstOrSaysNoneFound() {
        // Sorted strongest first this gives D (-49), C (-50), B (-70), A (-90). So -49 is Strong
        // while -50 and -60 are Fair, -70 Weak and -90 Very Weak. WEP and WPA read as encrypted,
        // "[ESS]" and "" don't.
        shadowOf(wifi).setScanResults(Arrays.asList(accessPoint("A", "[WEP]", -90), accessPoint("C", "[ESS]", -50),
                accessPoint("D", "", -49), accessPoint("B", "[WPA-PSK-TKIP]", -70)));
        NetworkUtil.scanWifi();
        awaitMessage("WifiManager.ScanWifiListValue(\"SSID: D, Encrypted: No, Signal Strength: Strong\\n"
                + "SSID: C, Encrypted: No, Signal Strength: Fair\\nSSID: B, Encrypted: Yes, Signal Strength: Weak\\n"
                + "SSID: A, Encrypted: Yes, Signal Strength: Very Weak\\n\")");

        shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
        // The scan receiver stays registered after scanWifi, so a later broadcast with no results
        // sends the none-found text.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        awaitMessage("WifiManager.ScanWifiListValue(\"No Wi-Fi networks found.\")");
    }

    @Test
    public void connectWifiReplacesTheSavedEntryAndReports() {
        save("Home");
        NetworkUtil.ConnectWifi("Home", "secret");
        awaitMessage("WifiManager.OnWifiConnectResult(\"Success\")");
        // ConnectWifi replaced the existing entry instead of adding one, storing the key in double
        // quotes.
        assertEquals(1, saved("Home").size());
        assertEquals("\"secret\"", saved("Home").get(0).preSharedKey);

        UnityPlayer.messages.clear();
        NetworkUtil.ConnectWifi_NonPassword("Home");
        awaitMessage("WifiManager.OnWifiConnectResult(\"Success\")");
        assertEquals(1, saved("Home").size());
        // The no-password variant replaces it again with an open configuration.
        assertTrue(saved("Home").get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        UnityPlayer.messages.clear();
        shadowOf(wifi).setAddNetworkFailure();
        NetworkUtil.ConnectWifi("Cafe", "secret");
        awaitMessage("WifiManager.OnWifiConnectResult(\"Failed\")");
    }

    @Test
    public void savedNetworksAreReconnectedOrRemoved() {
        int home = save("Home");
        save("Cafe");
        // A saved SSID is enabled and true returned; an unsaved one returns false.
        assertTrue(NetworkUtil.connectIfSavedAndConnect("Home"));
        assertTrue(shadowOf(wifi).isNetworkEnabled(home));
        assertFalse(NetworkUtil.connectIfSavedAndConnect("Office"));

        NetworkUtil.removeNetworkBySSID("Home");
        // The await allows the removal to finish after the call returns; Cafe stays and the
        // configuration is saved.
        assertTrue(await(() -> saved("Home").isEmpty()));
        assertEquals(1, saved("Cafe").size());
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
    }

    @Test
    public void networkTypeForEachTransport() {
        // Each transport is set on the active network in turn; Bluetooth has no name of its own
        // and is reported as Unknown.
        int[] transports = {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_BLUETOOTH};
        String[] names = {"Wi-Fi", "Ethernet", "Cellular", "Unknown"};
        for (int i = 0; i < transports.length; i++) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(transports[i]);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
            NetworkUtil.getNetworkType();
            awaitMessage("WifiManager.OnNetworkTypeFetched(\"" + names[i] + "\")");
        }
    }

    @Test
    public void wifiStatusAndConnection() {
        assertTrue(NetworkUtil.HasWifiAdapter());
        NetworkUtil.getWifiStatus();
        awaitMessage("WifiManager.OnWifiStatusFetched(\"Enabled\")");
        wifi.setWifiEnabled(false);
        NetworkUtil.getWifiStatus();
        awaitMessage("WifiManager.OnWifiStatusFetched(\"Disabled\")");

        // Connected is reported with Wi-Fi disabled, so the check doesn't require the enabled
        // flag; "home" fails because the SSID comparison is case-sensitive.
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        connectTo("Home", 3, -60);
        NetworkUtil.isWifiConnected("Home");
        awaitMessage("WifiManager.OnWifiConnectedStatus(\"Connected\")");
        NetworkUtil.isWifiConnected("home");
        awaitMessage("WifiManager.OnWifiConnectedStatus(\"Not Connected\")");
    }
}

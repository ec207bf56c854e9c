/*
 * Bridges Android Wi-Fi, connectivity and Bluetooth services to a Unity scene through static
 * methods, which depend on initialize first storing the application context and WifiManager in
 * static fields. Many public methods do their work on a new background thread. Those that report a
 * result post a UnitySendMessage call to the main thread, naming a GameObject and a fixed method
 * name per result. initialize also uses suUid, which runs shell commands through su, to grant the
 * app runtime permissions, set location mode, switch Wi-Fi on and call the ethernet service. Two
 * broadcast receivers, one for connectivity changes and one for scan results, are created lazily
 * and kept in static fields until unregistered.
 */
package com.belrarix.nativeuart.Wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    private static final boolean DEBUG = false;
    /**
     * Connectivity-change receiver. Non-null means it has been set up: registerNetworkReceiver
     * checks this to avoid registering twice, and unregisterNetworkReceiver resets it to null.
     */
    private static BroadcastReceiver networkReceiver = null;
    /**
     * Scan-results receiver, created by the first scanWifi call and kept until
     * unregisterScanReceiver clears it.
     */
    private static BroadcastReceiver scanReceiver = null;
    /**
     * Name of the Unity GameObject that receives status messages; the two connect methods pass the
     * literal "WifiManager" instead.
     */
    private static String sendObjectName = "WifiManager";
    /**
     * Application context stored by initialize; every method that reads it relies on initialize
     * having run first.
     */
    private static Context mContext;
    /**
     * Cached WifiManager. It is null if initialize hasn't run or the lookup failed, and the Wi-Fi
     * methods then return their default result or do nothing.
     */
    private static WifiManager wifiManager;

    // =========================================================================
    //  ROOT SHELL HELPER (runs a command through su as the given uid)
    // =========================================================================
    public static String suUid(int uid, String command) {
        // Runs command in a shell started through su with the given uid as the target user. It
        // returns the combined stdout and stderr with a newline after each line, or null if
        // starting or reading the process fails. The call blocks until the process exits, and
        // every caller in this class runs it on a background thread.
        Process process = null;
        try {
            // redirectErrorStream merges stderr into stdout, so reading one stream is enough and
            // the child can't stall on a full, unread error pipe.
            process = new ProcessBuilder(
                    "su", String.valueOf(uid), "sh", "-c", command)
                    .redirectErrorStream(true)
                    .start();
            java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            // Reading to end-of-stream before waitFor drains the pipe; waiting first could block
            // if the output filled the pipe buffer.
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            // The exit code is ignored: a command that fails still returns its output text, so
            // null means only that the process couldn't be run or read.
            process.waitFor();
            return output.toString();
        } catch (Exception e) {
            Log.e(TAG, "suUid exec failed: " + e);
            return null;
        } finally {
            if (process != null) {
                // destroy runs on every path, including after a normal exit, so an exception while
                // reading doesn't leave the su process running.
                process.destroy();
            }
        }
    }

    // =========================================================================
    //  INITIALIZE
    // =========================================================================
    public static void initialize(Context context) {
        // The application context, not the caller's Activity, is kept, so the static field doesn't
        // hold an Activity after it is gone.
        mContext = context.getApplicationContext();

        // Grant all permissions in one thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                grantLocationPermissions();
                grantStoragePermissions();
            }
        }).start();

        // Get WifiManager
        try {
            // Fetched before the worker threads below are started, so ensureWifiOn and the methods
            // called after initialize see the assigned value.
            wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        } catch (Throwable t) {
            Log.e(TAG, "initialize() WifiManager error: " + t);
        }

        // Register broadcast receivers
        registerNetworkReceiver();

        // Call the ethernet service as the system uid
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs as the system uid rather than uid 0. The service name, transaction code and
                // argument are passed through as they stand, and the output is discarded.
                suUid(android.os.Process.SYSTEM_UID, "/system/bin/service call ethernet 4 i32 1");
            }
        }).start();

        // Ensure Wi-Fi is on
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The Wi-Fi, Bluetooth, ethernet and permission threads run independently, so the
                // order in which they finish isn't fixed.
                ensureWifiOn();
            }
        }).start();

        // Ensure Bluetooth is on
        new Thread(new Runnable() {
            @Override
            public void run() {
                ensureBluetoothOn();
            }
        }).start();
    }

    // =========================================================================
    //  GET CURRENT WIFI INFO
    // =========================================================================
    public static String getCurrentWifiInfo() {
        // Synchronous, unlike most queries here. It returns a one-line summary, or the fixed text
        // "No Wi-Fi connection." when there's no manager, no connection or any error. Example: an
        // rssi of -65 is above -70 and at most -50, so the text reads "Signal Strength: Fair".
        try {
            if (wifiManager == null) {
                return "No Wi-Fi connection.";
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // A networkId of -1 means the info doesn't describe a configured, connected network,
            // so that case is reported the same as no connection.
            if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
                // getSSID normally returns the name wrapped in double quotes. The quotes stay in
                // the returned text but are stripped for the scan lookup, because ScanResult.SSID
                // holds the bare name.
                String ssid = wifiInfo.getSSID();
                int rssi = wifiInfo.getRssi();
                String signalStrength = getSignalStrengthDescription(rssi);
                // Encryption is judged from the latest scan-result list, not from the connection,
                // so it reads No when the connected network isn't in that list.
                boolean encrypted = isWifiEncrypted(stripQuotes(ssid));
                return "SSID: " + ssid + ", Signal Strength: " + signalStrength + ", Encrypted: " + (encrypted ? "Yes" : "No");
            } else {
                return "No Wi-Fi connection.";
            }
        } catch (Throwable t) {
            Log.e(TAG, "getCurrentWifiInfo() error: " + t);
            return "No Wi-Fi connection.";
        }
    }

    // =========================================================================
    //  NETWORK RECEIVER
    // =========================================================================
    private static void registerNetworkReceiver() {
        // Returns early when a receiver already exists, so repeated initialize calls keep a single
        // registration.
        if (networkReceiver != null) {
            return;
        }

        // onReceive runs on the main thread, so the ConnectivityManager query moves to a new
        // thread and only the Unity call is posted back.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Move the entire operation into a background thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                            // Default when there's no connected active network or it is neither
                            // Wi-Fi nor Ethernet; a connected cellular network is therefore also
                            // reported as "Disconnect".
                            String status = "Disconnect";

                            if (cm != null) {
                                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                                if (networkInfo != null && networkInfo.isConnected()) {
                                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                        status = "Wifi";
                                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                                        status = "Ethernet";
                                    }
                                }
                            }

                            // Use a Handler to send the message on the main thread
                            final String finalStatus = status;
                            // A Handler on the main looper makes UnitySendMessage run on the main
                            // thread, whichever worker thread produced the status.
                            new Handler(mContext.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(sendObjectName, "OnNetworkStatusChanged", finalStatus);
                                }
                            });

                        } catch (Throwable t) {
                            Log.e(TAG, "networkReceiver error: " + t);
                        }
                    }
                }).start();
            }
        };

        // Registered through the application context, and unregisterNetworkReceiver removes it
        // through the same mContext, so the receiver lives with the process rather than an
        // Activity.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        try {
            mContext.registerReceiver(networkReceiver, filter);
        } catch (Throwable t) {
            Log.e(TAG, "registerNetworkReceiver() error: " + t);
        }
    }

    // =========================================================================
    //  SCAN RECEIVER
    // =========================================================================
    private static synchronized void registerScanReceiver() {
        // synchronized on the class, so two scanWifi threads can't both see null and register two
        // receivers.
        if (scanReceiver != null) {
            return;
        }

        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again inside onReceive, although the filter only admits
                // scan-result broadcasts.
                String action = intent.getAction();
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The list is read on the worker thread after the broadcast, so it
                                // reflects whatever results the manager holds at that moment.
                                List<ScanResult> scanResults = (wifiManager != null) ? wifiManager.getScanResults() : null;
                                if (scanResults != null && !scanResults.isEmpty()) {
                                    // Sorts strongest first. Level is RSSI in dBm, so -40 sorts
                                    // before -75: with a at -40 and b at -75, a.level is not below
                                    // b.level, and the comparator returns -1.
                                    Collections.sort(scanResults, new Comparator<ScanResult>() {
                                        @Override
                                        public int compare(ScanResult a, ScanResult b) {
                                            return (a.level == b.level) ? 0 : ((a.level < b.level) ? 1 : -1);
                                        }
                                    });

                                    // final so the UI-thread runnable can capture it; the text is
                                    // complete before runOnUiThread is called.
                                    final StringBuilder output = new StringBuilder();

                                    for (ScanResult result : scanResults) {
                                        String ssid = result.SSID;
                                        // capabilities is a bracketed string such as
                                        // "[WPA2-PSK-CCMP][ESS]". Null is treated as empty, which
                                        // counts as open.
                                        String capabilities = (result.capabilities != null) ? result.capabilities : "";
                                        int signalLevel = result.level;

                                        // Substring matching: any token containing WEP or WPA
                                        // marks the network encrypted. "[WPA2-PSK-CCMP]" gives
                                        // Yes; "[ESS]" alone gives No.
                                        boolean encrypted = capabilities.contains("WEP") || capabilities.contains("WPA") ||
                                                capabilities.contains("WPA2") || capabilities.contains("WPA3");

                                        String signalStrength;
                                        // Same bands as getSignalStrengthDescription, with
                                        // inclusive bounds: -90 is Very Weak, -70 is Weak, -50 is
                                        // Fair, and -49 is Strong.
                                        if (signalLevel <= -90) {
                                            signalStrength = "Very Weak";
                                        } else if (signalLevel <= -70) {
                                            signalStrength = "Weak";
                                        } else if (signalLevel <= -50) {
                                            signalStrength = "Fair";
                                        } else {
                                            signalStrength = "Strong";
                                        }

                                        // Each access point becomes one newline-terminated line.
                                        // Networks seen through several access points appear once
                                        // per access point, since nothing merges entries with the
                                        // same SSID.
                                        output.append("SSID: ").append(ssid)
                                                .append(", Encrypted: ").append(encrypted ? "Yes" : "No")
                                                .append(", Signal Strength: ").append(signalStrength)
                                                .append("\n");
                                    }

                                    // Run on UI thread to send to Unity
                                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Needs UnityPlayer.currentActivity to be set. The
                                            // empty-list branch sends a fixed text instead, so
                                            // each broadcast that reaches this point yields one
                                            // ScanWifiListValue message.
                                            UnityPlayer.UnitySendMessage(sendObjectName, "ScanWifiListValue", output.toString());
                                        }
                                    });
                                } else {
                                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UnityPlayer.UnitySendMessage(sendObjectName, "ScanWifiListValue", "No Wi-Fi networks found.");
                                        }
                                    });
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "scanReceiver error: " + t);
                            }
                        }
                    }).start();
                }
            }
        };

        try {
            // The receiver stays registered until unregisterScanReceiver runs, so every later
            // scan-results broadcast sends a new list to Unity, not just those that follow a
            // scanWifi call.
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            mContext.registerReceiver(scanReceiver, filter);
        } catch (Throwable t) {
            Log.e(TAG, "registerScanReceiver() error: " + t);
        }
    }

    // =========================================================================
    //  NETWORK TYPE
    // =========================================================================
    public static void getNetworkType() {
        // Sends one of Wi-Fi, Ethernet, Cellular or Unknown to OnNetworkTypeFetched; Unknown also
        // covers no active network and any error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String networkType = "Unknown";

                try {
                    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        // From API 23 the active Network's capabilities are checked; older
                        // releases fall back to the legacy NetworkInfo type constants.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Network network = cm.getActiveNetwork();
                            // A null caps leaves the type as Unknown.
                            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                            if (caps != null) {
                                // Transports are checked in the order Wi-Fi, Ethernet, Cellular,
                                // so a network with several transports is named by the first that
                                // matches.
                                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                    networkType = "Wi-Fi";
                                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                    networkType = "Ethernet";
                                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                    networkType = "Cellular";
                                }
                            }
                        } else {
                            // Unlike the connectivity receiver, this path doesn't check
                            // isConnected, so a network that isn't connected yet still gets its
                            // type reported.
                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                            if (activeNetwork != null) {
                                int type = activeNetwork.getType();
                                if (type == ConnectivityManager.TYPE_WIFI) {
                                    networkType = "Wi-Fi";
                                } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                                    networkType = "Ethernet";
                                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                                    networkType = "Cellular";
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "getNetworkType() error: " + t);
                }

                // Copied to a final local because the anonymous runnable can only capture final or
                // effectively final values.
                final String result = networkType;
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage(sendObjectName, "OnNetworkTypeFetched", result);
                    }
                });
            }
        }).start();
    }

    // =========================================================================
    //  CLEANUP
    // =========================================================================
    public static void unregisterNetworkReceiver() {
        // The field is cleared in finally even when unregisterReceiver throws, so a later
        // initialize can register a new receiver.
        if (networkReceiver != null) {
            try {
                mContext.unregisterReceiver(networkReceiver);
            } catch (Throwable t) {
                Log.e(TAG, "unregisterNetworkReceiver() error: " + t);
            } finally {
                networkReceiver = null;
            }
        }
    }

    public static void unregisterScanReceiver() {
        // Clearing the field lets the next scanWifi register again; until then, scan broadcasts no
        // longer reach Unity.
        if (scanReceiver != null) {
            try {
                mContext.unregisterReceiver(scanReceiver);
            } catch (Throwable t) {
                Log.e(TAG, "unregisterScanReceiver() error: " + t);
            } finally {
                scanReceiver = null;
            }
        }
    }

    // =========================================================================
    //  WIFI ENCRYPTION CHECK
    // =========================================================================
    private static boolean isWifiEncrypted(String ssid) {
        // Decides from the first scan result whose SSID equals ssid exactly; its capabilities
        // alone give the answer, and later entries with the same name are not checked. The only
        // caller passes the name with its quotes already stripped.
        try {
            if (wifiManager == null) {
                return false;
            }
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // No results, no matching name or any error all yield false, so a network missing from
            // the scan is reported as unencrypted.
            if (scanResults == null) {
                return false;
            }
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult result = scanResults.get(i);
                if (result.SSID != null && result.SSID.equals(ssid)) {
                    String capabilities = (result.capabilities != null) ? result.capabilities : "";
                    if (capabilities.contains("WEP") || capabilities.contains("WPA") ||
                            capabilities.contains("WPA2") || capabilities.contains("WPA3")) {
                        return true;
                    }
                    return false;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "isWifiEncrypted() error: " + t);
        }
        return false;
    }

    // =========================================================================
    //  SCAN WIFI
    // =========================================================================
    public static void scanWifi() {
        // Only starts a scan. Results reach Unity later as ScanWifiListValue through the scan
        // receiver, and nothing happens if wifiManager is null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (wifiManager == null) return;
                    wifiManager.startScan();
                    // Registration returns early once a receiver exists, so repeated scanWifi
                    // calls add no extra receivers.
                    registerScanReceiver();
                } catch (Throwable t) {
                    Log.e(TAG, "scanWifi() error: " + t);
                }
            }
        }).start();
    }

    // =========================================================================
    //  REMOVE NETWORK BY SSID
    // =========================================================================
    public static void removeNetworkBySSID(final String ssid) {
        // ssid is passed without quotes while saved configurations store it quoted, so "Lab"
        // matches a WifiConfiguration.SSID of "\"Lab\"". Only the first match is removed, then the
        // loop stops.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (wifiManager == null) return;
                    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                    if (configuredNetworks != null) {
                        for (int i = 0; i < configuredNetworks.size(); i++) {
                            WifiConfiguration wifiConfig = configuredNetworks.get(i);
                            if (("\"" + ssid + "\"").equals(wifiConfig.SSID)) {
                                wifiManager.removeNetwork(wifiConfig.networkId);
                                // saveConfiguration persists the removal; neither its result nor
                                // removeNetwork's is returned or sent to Unity.
                                wifiManager.saveConfiguration();
                                break;
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "removeNetworkBySSID() error: " + t);
                }
            }
        }).start();
    }

    // =========================================================================
    //  WIFI STATUS
    // =========================================================================
    public static void getWifiStatus() {
        // Sends Enabled or Disabled to OnWifiStatusFetched; a missing manager or an error also
        // sends Disabled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean enabled = false;
                try {
                    if (wifiManager != null) {
                        enabled = wifiManager.isWifiEnabled();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "getWifiStatus() error: " + t);
                }

                final boolean result = enabled;
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String status = result ? "Enabled" : "Disabled";
                        UnityPlayer.UnitySendMessage(sendObjectName, "OnWifiStatusFetched", status);
                    }
                });
            }
        }).start();
    }

    // =========================================================================
    //  WIFI CONNECTED STATUS
    // =========================================================================
    public static void isWifiConnected(final String ssid) {
        // Sends Connected only when the active network is Wi-Fi and its unquoted SSID equals ssid
        // exactly, case included. Every other case, errors too, sends Not Connected.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected = false;

                try {
                    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;

                    // Checking the active network type first means a Wi-Fi link that isn't the
                    // active network counts as Not Connected.
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiInfo wifiInfo = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
                        String currentSSID = (wifiInfo != null) ? stripQuotes(wifiInfo.getSSID()) : null;
                        if (currentSSID != null && currentSSID.equals(ssid)) {
                            connected = true;
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "isWifiConnected() error: " + t);
                }

                final boolean result = connected;
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String status = result ? "Connected" : "Not Connected";
                        UnityPlayer.UnitySendMessage(sendObjectName, "OnWifiConnectedStatus", status);
                    }
                });
            }
        }).start();
    }

    // =========================================================================
    //  WIFI ON/OFF
    // =========================================================================
    public static void WifiOnOff(final boolean enable) {
        // From API 29 setWifiEnabled is not called at all, so there this method changes nothing;
        // ensureWifiOn covers that case with su commands. No result is sent to Unity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (wifiManager == null) return;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        wifiManager.setWifiEnabled(enable);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "WifiOnOff() error: " + t);
                }
            }
        }).start();
    }

    // =========================================================================
    //  CONNECT WIFI (PASSWORD)
    // =========================================================================
    public static void ConnectWifi(final String ssid, final String password) {
        // Replaces saved networks of the same SSID with a new pre-shared-key configuration, then
        // enables it with attemptConnect set and reconnects. OnWifiConnectResult gets Success only
        // when the add, enable and reconnect steps all succeed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String status = "Failed";
                try {
                    if (wifiManager != null) {
                        WifiConfiguration wifiConfig = new WifiConfiguration();
                        // SSID and key are wrapped in double quotes, which WifiConfiguration reads
                        // as an ASCII name and passphrase rather than hex.
                        wifiConfig.SSID = "\"" + ssid + "\"";
                        wifiConfig.preSharedKey = "\"" + password + "\"";

                        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                        if (configuredNetworks != null) {
                            // Every saved entry with that quoted SSID is passed to removeNetwork,
                            // unlike removeNetworkBySSID, which stops at the first match.
                            for (int i = 0; i < configuredNetworks.size(); i++) {
                                WifiConfiguration existing = configuredNetworks.get(i);
                                if (("\"" + ssid + "\"").equals(existing.SSID)) {
                                    wifiManager.removeNetwork(existing.networkId);
                                }
                            }
                        }

                        // addNetwork returns -1 on failure. enableNetwork and reconnect are still
                        // called, but the -1 check below keeps the status at Failed.
                        int networkId = wifiManager.addNetwork(wifiConfig);
                        boolean enableResult = wifiManager.enableNetwork(networkId, true);
                        boolean reconnectResult = wifiManager.reconnect();

                        if (networkId != -1 && enableResult && reconnectResult) {
                            status = "Success";
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "ConnectWifi() error: " + t);
                }

                final String result = status;
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sent to the literal "WifiManager" object, which equals sendObjectName
                        // because that field is never reassigned in this class.
                        UnityPlayer.UnitySendMessage("WifiManager", "OnWifiConnectResult", result);
                    }
                });
            }
        }).start();
    }

    // =========================================================================
    //  CONNECT WIFI (NO PASSWORD)
    // =========================================================================
    public static void ConnectWifi_NonPassword(final String ssid) {
        // Same flow as ConnectWifi, but for an open network with no key. It reports through the
        // same OnWifiConnectResult message, so Unity can't tell which variant produced a result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String status = "Failed";
                try {
                    if (wifiManager != null) {
                        WifiConfiguration wifiConfig = new WifiConfiguration();
                        wifiConfig.SSID = "\"" + ssid + "\"";
                        // KeyMgmt.NONE marks the configuration as open, in place of the
                        // preSharedKey that ConnectWifi sets.
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                        if (configuredNetworks != null) {
                            for (int i = 0; i < configuredNetworks.size(); i++) {
                                WifiConfiguration existing = configuredNetworks.get(i);
                                if (("\"" + ssid + "\"").equals(existing.SSID)) {
                                    wifiManager.removeNetwork(existing.networkId);
                                }
                            }
                        }

                        int networkId = wifiManager.addNetwork(wifiConfig);
                        boolean enableResult = wifiManager.enableNetwork(networkId, true);
                        boolean reconnectResult = wifiManager.reconnect();

                        if (networkId != -1 && enableResult && reconnectResult) {
                            status = "Success";
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "ConnectWifi_NonPassword() error: " + t);
                }

                final String result = status;
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage("WifiManager", "OnWifiConnectResult", result);
                    }
                });
            }
        }).start();
    }

    // =========================================================================
    //  CONNECT IF SAVED AND CONNECT
    // =========================================================================
    public static boolean connectIfSavedAndConnect(String ssid) {
        // Synchronous, unlike the connect methods. It returns true when a saved network with that
        // SSID exists and both enableNetwork and reconnect succeed; it returns false when nothing
        // is saved under that name, when either call fails, or on error. Only the first matching
        // entry is tried.
        try {
            if (wifiManager == null) return false;
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (int i = 0; i < configuredNetworks.size(); i++) {
                    WifiConfiguration config = configuredNetworks.get(i);
                    if (("\"" + ssid + "\"").equals(config.SSID)) {
                        // Passing true disables the other saved networks, so the framework tries
                        // this one.
                        boolean enableResult = wifiManager.enableNetwork(config.networkId, true);
                        boolean reconnectResult = wifiManager.reconnect();

                        if (enableResult && reconnectResult) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "connectIfSavedAndConnect() error: " + t);
        }
        return false;
    }

    // =========================================================================
    //  HAS WIFI ADAPTER
    // =========================================================================
    public static boolean HasWifiAdapter() {
        // Checks the Wi-Fi system feature first, then falls back to whether a WifiManager service
        // is available; a null context returns false straight away.
        try {
            if (mContext == null) return false;
            PackageManager pm = mContext.getPackageManager();
            if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
                return true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "HasWifiAdapter() error: " + t);
        }

        // Reached when the feature is reported absent or the check threw; a non-null cached or
        // freshly fetched WifiManager is then taken to mean an adapter exists.
        if (wifiManager != null) {
            return true;
        }
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wm != null;
    }

    // =========================================================================
    //  HELPERS
    // =========================================================================
    private static String stripQuotes(String ssid) {
        // Removes one pair of surrounding double quotes: "\"Lab\"" becomes "Lab", while "Lab" and
        // a lone "\"" (length 1) come back unchanged; null stays null.
        if (ssid == null) return null;
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    // =========================================================================
    //  ENSURE WI-FI ON
    // =========================================================================
    private static void ensureWifiOn() {
        // Returns at once when Wi-Fi is already on. Otherwise it calls setWifiEnabled below API 29
        // and uses su commands as uid 0 from API 29, where that call no longer switches Wi-Fi for
        // ordinary apps.
        try {
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                return;
            }

            // On API 29 and later, sh -c interprets the ||, so cmd wifi runs only if svc exits
            // non-zero. The global wifi_on setting is written afterwards, and the output of both
            // commands is discarded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Below API 29: toggle directly
                if (wifiManager != null) {
                    wifiManager.setWifiEnabled(true);
                }
            } else {
                // API 29+: use shell command
                suUid(0, "svc wifi enable || cmd -w wifi set-wifi-enabled enabled");
                suUid(0, "settings put global wifi_on 1");
            }
        } catch (Throwable t) {
            Log.e(TAG, "ensureWifiOn() error: " + t);
        }
    }

    // =========================================================================
    //  ENSURE BLUETOOTH ON
    // =========================================================================
    private static void ensureBluetoothOn() {
        // Gets the adapter through BluetoothManager from API 18, otherwise through the static
        // default adapter. enable is called only when the adapter is off; with no adapter the
        // method returns without doing anything.
        android.bluetooth.BluetoothAdapter adapter = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                android.bluetooth.BluetoothManager btManager = (android.bluetooth.BluetoothManager)
                        mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                if (btManager != null) {
                    adapter = btManager.getAdapter();
                }
            } else {
                adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            }

            if (adapter == null) {
                return;
            }

            if (!adapter.isEnabled()) {
                try {
                    // Failures of enable itself are swallowed here without logging; the outer
                    // catch logs only lookup errors. enable only starts the switch-on, so the
                    // adapter may still report disabled right after it returns.
                    adapter.enable();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "ensureBluetoothOn() error: " + t);
        }
    }


    // =========================================================================
    //  GRANT LOCATION PERMISSIONS
    // =========================================================================
    private static void grantLocationPermissions() {
        // Grants this app's own package its location permissions through pm as uid 0, then writes
        // location_mode to the secure settings. Each suUid call blocks, so the steps run in order
        // on initialize's permission thread, and their outputs are ignored.
        try {
            String pkg = mContext.getPackageName();
            suUid(0, "pm grant " + pkg + " android.permission.ACCESS_FINE_LOCATION");
            suUid(0, "pm grant " + pkg + " android.permission.ACCESS_COARSE_LOCATION");

            // ACCESS_BACKGROUND_LOCATION exists from API 29, so it is granted only there and
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                suUid(0, "pm grant " + pkg + " android.permission.ACCESS_BACKGROUND_LOCATION");
            }

            suUid(0, "settings put secure location_mode 3");

        } catch (Throwable t) {
            Log.e(TAG, "grantLocationPermissions error: " + t);
        }
    }

    // =========================================================================
    //  GRANT STORAGE PERMISSIONS
    // =========================================================================
    private static void grantStoragePermissions() {
        // Grants the two legacy storage permissions through pm. From API 30 it also sets the
        // MANAGE_EXTERNAL_STORAGE app-op to allow, since that access is an app-op rather than a
        // runtime permission.
        try {
            String pkg = mContext.getPackageName();
            suUid(0, "pm grant " + pkg + " android.permission.READ_EXTERNAL_STORAGE");
            suUid(0, "pm grant " + pkg + " android.permission.WRITE_EXTERNAL_STORAGE");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                suUid(0, "appops set " + pkg + " MANAGE_EXTERNAL_STORAGE allow");
            }

        } catch (Throwable t) {
            Log.e(TAG, "grantStoragePermissions error: " + t);
        }
    }

    // =========================================================================
    //  SIGNAL STRENGTH HELPER
    // =========================================================================
    private static String getSignalStrengthDescription(int rssi) {
        // Maps RSSI in dBm to four bands with inclusive upper bounds: -95 and -90 give Very Weak,
        // -75 gives Weak, -55 gives Fair and -45 gives Strong.
        if (rssi <= -90) return "Very Weak";
        if (rssi <= -70) return "Weak";
        if (rssi <= -50) return "Fair";
        return "Strong";
    }

    // =========================================================================
    //  LOG HELPER
    // =========================================================================
    private static void logD(String msg) {
    }
}

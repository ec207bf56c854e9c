/*
 * Checks StaticWifi against Robolectric's Wi-Fi shadow and the root-command log. A repeated
 * initialize must not set up twice. ConnectAP must reuse or add exactly one configuration and
 * report the outcome, and SetStaticIP must issue a quoted ifconfig. AppQuit must disconnect and
 * reset, and calls made before initialize must do nothing.
 */
package com.belrarix.nativeuart.StaticWifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.belrarix.nativeuart.UnityTestCase;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StaticWifiTest extends UnityTestCase {
    /**
     * AppQuit runs only if initialize created the command, so tests that never initialize leave it
     * untouched.
     */
    @After
    public void quit() {
        if (StaticWifi.mWifiCommand != null) {
            StaticWifi.AppQuit();
        }
    }

    private WifiManager wifi() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Collects every id saved under the quoted SSID, so a duplicate shows as a size above one.
     */
    private List<Integer> networkIds(String ssid) {
        List<Integer> ids = new ArrayList<>();
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                ids.add(config.networkId);
            }
        }
        return ids;
    }

    @Test
    public void initializeConnectSetAddressAndQuit() {
        StaticWifi.initialize();
        awaitMessage("StaticWifi2.MsgInitialize(\"WifiInit\")");
        // The second initialize answers "mListener not null" instead of "WifiInit", so it doesn't
        // set up again.
        StaticWifi.initialize();
        awaitMessage("StaticWifi2.MsgInitialize(\"mListener not null\")");

        StaticWifi.ConnectAP("Arcade");
        awaitMessage("StaticWifi2.MsgConnectAP(\"Success\")");
        List<Integer> ids = networkIds("Arcade");
        // Connecting to an unsaved SSID adds exactly one configuration and enables it.
        assertEquals(1, ids.size());
        assertTrue(shadowOf(wifi()).isNetworkEnabled(ids.get(0)));

        StaticWifi.SetStaticIP("10.0.0.5");
        awaitSu("ifconfig wlan0 '10.0.0.5' netmask 255.255.255.0 up");
        awaitMessage("StaticWifi2.MsgSetStaticIP(\"Success\")");

        StaticWifi.AppQuit();
        // Only the method name is checked, since the disconnect result can be either text.
        assertTrue(await(() -> UnityPlayer.messages.toString().contains("StaticWifi2.MsgDisconnectWifi")));
        UnityPlayer.messages.clear();
        // After AppQuit, initialize reports "WifiInit" once more, so quitting reset the state.
        StaticWifi.initialize();
        awaitMessage("StaticWifi2.MsgInitialize(\"WifiInit\")");
    }

    @Test
    public void connectApUsesTheSavedNetwork() {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Arcade\"";
        int id = wifi().addNetwork(saved);
        StaticWifi.initialize();
        StaticWifi.ConnectAP("Arcade");
        awaitMessage("StaticWifi2.MsgConnectAP(\"Success\")");
        // The pre-saved id is the only one afterwards: ConnectAP reused it.
        assertEquals(List.of(id), networkIds("Arcade"));
        assertTrue(shadowOf(wifi()).isNetworkEnabled(id));
    }

    @Test
    public void connectApReportsAFailedAdd() {
        // addNetwork now returns -1, which ConnectAP must report as "Failed".
        shadowOf(wifi()).setAddNetworkFailure();
        StaticWifi.initialize();
        StaticWifi.ConnectAP("Arcade");
        awaitMessage("StaticWifi2.MsgConnectAP(\"Failed\")");
    }

    @Test
    public void callsBeforeInitializeDoNothing() throws Exception {
        StaticWifi.ConnectAP("Arcade");
        StaticWifi.SetStaticIP("10.0.0.5");
        // The sleep gives any background thread time to act before the looper is drained, so the
        // empty checks mean something.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(suLog().isEmpty());
        assertTrue(networkIds("Arcade").isEmpty());
    }
}

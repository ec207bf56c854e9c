/*
 * Turns StaticWifiCommand's results into UnitySendMessage calls on the StaticWifi2 object,
 * choosing the Unity method by msg.what and passing msg.obj as the text. Built on the activity's
 * main looper, it makes those calls on the main thread whichever thread sent the message.
 */
package com.belrarix.nativeuart.StaticWifi;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

/**
 * Hands each outcome of StaticWifiCommand on to the Unity object StaticWifi2, on the main looper.
 */
public class StaticWifiHandler extends Handler {
    /**
     * Codes shared with StaticWifiCommand.report; each selects one Unity method below.
     */
    static final int MSG_CONNECT_AP = 1;
    static final int MSG_SET_STATIC_IP = 2;
    static final int MSG_DISCONNECT_WIFI = 3;

    public StaticWifiHandler(Activity activity) {
        super(activity.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        String method;
        switch (msg.what) {
            case MSG_CONNECT_AP:
                method = "MsgConnectAP";
                break;
            case MSG_SET_STATIC_IP:
                method = "MsgSetStaticIP";
                break;
            case MSG_DISCONNECT_WIFI:
                method = "MsgDisconnectWifi";
                break;
            // An unknown code never reaches Unity.
            default:
                return;
        }
        // The cast holds because report always puts a String in obj.
        UnityPlayer.UnitySendMessage("StaticWifi2", method, (String) msg.obj);
    }
}

/*
 * Static bridge from Unity for Wi‑Fi setup. The first initialize builds a handler and a command
 * object on the current Unity activity, and each call reports to the Unity object "StaticWifi2".
 * ConnectAP and SetStaticIP forward to the command object, and do nothing before initialize or
 * after AppQuit.
 */
package com.belrarix.nativeuart.StaticWifi;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class StaticWifi {
    static Activity mContext;
    static StaticWifiHandler mWifiHandler;
    static StaticWifiCommand mWifiCommand;

    public static void initialize()
    {
        // The command object decides whether setup runs; a repeated call only reports and keeps
        // the existing objects.
        if (mWifiCommand == null) {
            UnityPlayer.UnitySendMessage("StaticWifi2", "MsgInitialize", "WifiInit");
            mContext = UnityPlayer.currentActivity;
            mWifiHandler = new StaticWifiHandler(mContext);
            mWifiCommand = new StaticWifiCommand(mContext, mWifiHandler);
        }else
        {
            UnityPlayer.UnitySendMessage("StaticWifi2", "MsgInitialize", "mListener not null");
        }
    }

    //AP 연결 메서드
    public static void ConnectAP(String ssidName)
    {
       if (mWifiCommand != null)
       {
           mWifiCommand.ConnectAP(ssidName);
       }
    }

    //스태틱 IP 설정 메서드
    public static void SetStaticIP(String ipstring)
    {
        if (mWifiCommand != null)
        {
            mWifiCommand.SetStaticIP(ipstring);
        }
    }

    public static void AppQuit()
    {
        if (mWifiCommand != null)
        {
            mWifiCommand.DisconnectWifi();
        }
        // Clearing it lets the next initialize build new objects.
        mWifiCommand = null;
        mContext = null;

    }

}

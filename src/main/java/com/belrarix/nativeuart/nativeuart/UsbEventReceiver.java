/*
 * Forwards Android USB attach and detach broadcasts to the Unity object "USBConnectCheck", calling
 * OnUsbDeviceAttached or OnUsbDeviceDetached with the device's name as the only argument.
 */
package com.belrarix.nativeuart.nativeuart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.unity3d.player.UnityPlayer;

public class UsbEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every exception, including one thrown by UnitySendMessage, is swallowed, so a failure
        // never escapes onReceive.
        try {
            String action = intent.getAction();

            // Any other action, and any intent without a device extra, sends nothing to Unity.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // USB 장치가 연결된 경우
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    // 연결된 USB 장치 이름 전달
                    UnityPlayer.UnitySendMessage("USBConnectCheck", "OnUsbDeviceAttached", device.getDeviceName());
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // USB 장치가 분리된 경우
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    // 분리된 USB 장치 이름 전달
                    UnityPlayer.UnitySendMessage("USBConnectCheck", "OnUsbDeviceDetached", device.getDeviceName());
                }
            }
        } catch (Exception ignored) {}
    }
}

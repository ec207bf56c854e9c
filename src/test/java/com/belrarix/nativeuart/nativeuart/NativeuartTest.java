/*
 * Checks Nativeuart end to end against PtyDevice ports and symbolic links under /dev. Connect must
 * load kernel modules, open USB and ACM ports, probe them and report the connection. Reader
 * threads must split input into "{...}" frames, identify device types and prefix frames by type,
 * and sends must reach only ports of the addressed type. Disconnect, write errors, port listing,
 * root commands, file reading, listener mapping and USB broadcasts are covered too. AppQuit after
 * each test stops what Connect started.
 */
package com.belrarix.nativeuart.nativeuart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.content.Intent;

import com.belrarix.nativeuart.UnityTestCase;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeuartTest extends UnityTestCase {
    private static final String CONNECTED = "NativeInternaluart.MsgDeviceConnect(\"true\")";

    @After
    public void quit() {
        Nativeuart.AppQuit();
    }

    private static String readData(String text) {
        return "NativeInternaluart.MsgReadData(\"" + text + "\")";
    }

    private static void awaitOpenPorts(int count) {
        // Waits until the connection holds exactly count open ports.
        assertTrue(await(() -> Nativeuart.mSerialConn.serialInfoList.size() == count));
    }

    @Test
    public void connectIdentifiesReceivesSendsAndDisconnects() throws Exception {
        try (PtyDevice device = new PtyDevice("/dev/ttyUSB77")) {
            Nativeuart.Connect();
            // Connect runs both module loads as root.
            awaitSu("insmod /system/lib/modules/ftdi_sio.ko");
            awaitSu("insmod /vendor/lib/modules/cdc_ether.ko");
            awaitMessage(CONNECTED);
            // The port must receive the probe text Q\n{Q}\n without the test sending anything.
            device.awaitReceived("Q\n{Q}\n");

            device.write("{DEV}");
            // {DEV} is announced as "DEV Connect" and also passed on as a frame, and the port's
            // serialType becomes 1.
            awaitMessage(readData("DEV Connect"));
            awaitMessage(readData("{DEV}"));
            assertEquals(1, Nativeuart.mSerialConn.serialInfoList.get(0).serialType);
            device.write("{T1}");
            // An ordinary frame on a DEV port carries no prefix.
            awaitMessage(readData("{T1}"));

            Nativeuart.NativeuartSend(1, "{LED1}");
            Nativeuart.NativeuartSend("{ALL}");
            // A send to type 1 and a send to all ports arrive in call order.
            device.awaitReceived("{LED1}{ALL}");

            // With the periodic check stopped, the list stays empty after NativeuartDisconnect;
            // resuming it opens the still-present device again.
            Nativeuart.StopCheckSerial(true);
            Nativeuart.NativeuartDisconnect();
            assertTrue(Nativeuart.mSerialConn.serialInfoList.isEmpty());
            Nativeuart.StopCheckSerial(false);
            awaitOpenPorts(1);
        }
    }

    /** Whether a thread is running the given class's code. */
    private static boolean running(String className) {
        // Searches every live thread's stack for a class name ending in the suffix, so a nested
        // class is found as "$ReadThread".
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aWriteErrorReachesUnity() throws Exception {
        try (PtyDevice device = new PtyDevice("/dev/ttyUSB77")) {
            Nativeuart.Connect();
            awaitOpenPorts(1);
            // The check stops while the device still exists; once the try block closes it, the
            // send fails and the error text reaches Unity.
            Nativeuart.StopCheckSerial(true);
        }
        Nativeuart.NativeuartSend("{LED1}");
        awaitMessage("NativeInternaluart.MsgSerlalError(\"Failed in sending command. : IO Exception \\n\")");
    }

    @Test
    public void endOfStreamEndsTheReaderAndDisconnectEndsTheProbes() throws Exception {
        // A link to /dev/null reads end of stream at once, which must end the reader thread.
        Path port = Files.createSymbolicLink(Paths.get("/dev/ttyUSB79"), Paths.get("/dev/null"));
        try {
            Nativeuart.Connect();
            awaitOpenPorts(1);
            Nativeuart.StopCheckSerial(true);
            assertTrue(await(() -> !running("$ReadThread")));

            // Probing outlives the reader and ends only with NativeuartDisconnect.
            assertTrue(running("$HandshakeRunnable"));
            Nativeuart.NativeuartDisconnect();
            assertTrue(await(() -> !running("$HandshakeRunnable")));
        } finally {
            Files.deleteIfExists(port);
        }
    }

    @Test
    public void framesAreJoinedAcrossReadsAndStrayBracesDropped() throws Exception {
        try (PtyDevice device = new PtyDevice("/dev/ttyUSB77")) {
            Nativeuart.Connect();
            awaitMessage(CONNECTED);
            // The 200 ms pause splits the frame over two reads; "2}" completes {T2}.
            device.write("{T");
            Thread.sleep(200);
            device.write("2}");
            // The x and the unmatched } outside a frame are dropped, and the { inside the open
            // frame is ignored, so {A{B} yields {AB}, not {B}.
            device.write("x}{A{B}");
            awaitMessage(readData("{AB}"));
            List<String> frames = new ArrayList<>();
            for (String message : UnityPlayer.messages) {
                if (message.startsWith("NativeInternaluart.MsgReadData")) {
                    frames.add(message);
                }
            }
            // Exactly these two frames reach Unity; the stray characters produced none.
            assertEquals(Arrays.asList(readData("{T2}"), readData("{AB}")), frames);
        }
    }

    @Test
    public void typesArePrefixedKeptAndAddressed() throws Exception {
        try (PtyDevice can = new PtyDevice("/dev/ttyUSB77"); PtyDevice multi = new PtyDevice("/dev/ttyACM77")) {
            Nativeuart.Connect();
            awaitOpenPorts(2);
            can.write("{ExTarget-CAN}");
            // {ExTarget-CAN} sets the port's type, is announced as "EXTarget Connect", and every
            // later frame from it gets the ExTargetCAN_ prefix.
            awaitMessage(readData("EXTarget Connect"));
            awaitMessage(readData("ExTargetCAN_{ExTarget-CAN}"));
            can.write("{DEV}");
            awaitMessage(readData("ExTargetCAN_{DEV}"));
            // A later {DEV} on that port doesn't change its type.
            assertFalse(UnityPlayer.messages.contains(readData("DEV Connect")));

            multi.write("{ExTarget-MULTI}{T1}");
            // The MULTI announcement ends with a space, and a frame in the same read already
            // carries the ExTargetMULTI_ prefix.
            awaitMessage(readData("EXTarget-MULTI Connect "));
            awaitMessage(readData("ExTargetMULTI_{T1}"));

            // Type 4 reaches only the MULTI port and type 3 only the CAN port, as the negative
            // checks confirm.
            Nativeuart.NativeuartSend(4, "{M}");
            Nativeuart.NativeuartSend(3, "{C}");
            multi.awaitReceived("{M}");
            can.awaitReceived("{C}");
            assertFalse(can.received.toString().contains("{M}"));
            assertFalse(multi.received.toString().contains("{C}"));
        }
    }

    @Test
    public void foundSerialPortKeepsUsbAndAcmPortsSorted() throws Exception {
        List<Path> links = new ArrayList<>();
        try {
            // The numbers sort differently as text than as numbers, and ttyS78 must be left out.
            for (String name : new String[] {"ttyUSB78", "ttyUSB710", "ttyACM78", "ttyS78"}) {
                links.add(Files.createSymbolicLink(Paths.get("/dev", name), Paths.get("/dev/null")));
            }
            List<String> ours = new ArrayList<>();
            for (String port : Nativeuart.FoundSerialPort()) {
                assertTrue(port, port.startsWith("/dev/ttyUSB") || port.startsWith("/dev/ttyACM"));
                if (port.endsWith("78") || port.endsWith("710")) {
                    ours.add(port);
                }
            }
            // The order is plain string order: ACM before USB, and ttyUSB710 before ttyUSB78
            // because '1' sorts before '8'.
            assertEquals(Arrays.asList("/dev/ttyACM78", "/dev/ttyUSB710", "/dev/ttyUSB78"), ours);
        } finally {
            for (Path link : links) {
                Files.deleteIfExists(link);
            }
        }
    }

    @Test
    public void rootCommandsAndAppQuit() {
        Nativeuart.Connect();
        Nativeuart.Shutdown();
        Nativeuart.Reboot();
        Nativeuart.FullScreenModeCheckCilck();
        awaitSu("svc power shutdown");
        awaitSu("reboot");
        awaitSu("input tap 656 146");
        assertEquals(35, Nativeuart.GetSDKVer());

        // The thread is kept in a local so it can be checked after AppQuit, which must have ended
        // it before returning and finished the activity.
        Thread watcher = Nativeuart.serialCount;
        Nativeuart.AppQuit();
        assertFalse(watcher.isAlive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readFileGivesTheLastLine() throws Exception {
        File file = File.createTempFile("version", ".txt");
        Files.write(file.toPath(), "1.0\n1.1\n1.2\n".getBytes());
        // Only the last line comes back; a missing file gives the empty string.
        assertEquals("1.2", Nativeuart.ReadFile(file.getPath()));
        assertTrue(file.delete());
        assertEquals("", Nativeuart.ReadFile(file.getPath()));
    }

    @Test
    public void listenerMapsEachStatusToItsMessage() {
        NativeuartListener listener = new NativeuartListener("Obj");
        // Status -1 sends the text, 1 and 21 format arg1 as a count, and 11 and 12 send the text.
        // 22 sends obj and nothing when obj is null, and an unknown status sends nothing.
        listener.onReceive(-1, 0, 0, "fault", null);
        listener.onReceive(1, 2, 0, null, null);
        listener.onReceive(11, 0, 0, "info", null);
        listener.onReceive(12, 0, 0, "true", null);
        listener.onReceive(21, 5, 0, null, null);
        listener.onReceive(22, 0, 0, "ignored", "{F}");
        listener.onReceive(22, 0, 0, "ignored", null);
        listener.onReceive(99, 0, 0, "unknown", "unknown");
        assertEquals(Arrays.asList("Obj.MsgSerlalError(\"fault\")", "Obj.MsgDeviceCount(\"2 device(s) found \\n\")",
                "Obj.MsgDeviceInfo(\"info\")", "Obj.MsgDeviceConnect(\"true\")",
                "Obj.MsgReadDataCount(\"5 buffer received \\n\")", "Obj.MsgReadData(\"{F}\")"), UnityPlayer.messages);
    }

    @Test
    public void usbBroadcastsReachUnityThroughTheManifestReceiver() {
        // The device is built without a constructor and given only its name, which the receiver
        // reports.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        // The broadcast reaches the receiver declared in the manifest, which passes the device
        // name to USBConnectCheck on attach and on detach.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        awaitMessage("USBConnectCheck.OnUsbDeviceAttached(\"/dev/bus/usb/001/002\")");
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        awaitMessage("USBConnectCheck.OnUsbDeviceDetached(\"/dev/bus/usb/001/002\")");
    }
}

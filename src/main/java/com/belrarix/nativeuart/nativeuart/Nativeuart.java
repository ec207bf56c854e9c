/*
 * Static Unity entry points for USB serial ports. Connect replaces the connector, listener and
 * handler, loads kernel modules through su, and starts a watcher thread. Once per second the
 * watcher compares the number of /dev/ttyUSB and /dev/ttyACM paths with the connected entries, and
 * on a mismatch it disconnects and reconnects all of them. Port changes, sends and the watcher's
 * check all hold serialLock. stopWhile, set by StopCheckSerial(true) and AppQuit, ends the
 * watcher.
 */
package com.belrarix.nativeuart.nativeuart;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Nativeuart {
    //멤버 변수
    static volatile boolean stopWhile;
    /**
     * Set to true the first time FoundSerialPort sees a path of each kind; nothing here resets
     * these two flags.
     */
    static boolean setupCDC;
    static boolean setupFtdi;
    static NativeuartConnector mSerialConn;             //nativeuartconnector
    static Activity mContext;                           //unity context
    static NativeuartHandler mHandler;                  //nativeuart handler
    static NativeuartListener mListener;                //nativeuart listenr
    static CheckSerialCount serialCount;                // 시리얼 포트 변경 감지
    private static final Object serialLock = new Object();


    //SDK 버전을 리턴하는 함수
    public static int GetSDKVer()
    {
        return Build.VERSION.SDK_INT;
    }

    //USB(ttyUSB)/CDC(ttyACM) 시리얼 포트 찾기
    public static String[] FoundSerialPort() {
        UartFinder finder = new UartFinder();
        String[] devices = finder.getAllDevicesPath();
        List<String> deviceGroupList = new ArrayList<String>();

        for (String deviceGroup : devices) {
            // 전체 장치 경로 중 특정 형식을 가진 것만 deviceGroupList에 넣습니다
            if (deviceGroup.startsWith("/dev/ttyUSB") || deviceGroup.startsWith("/dev/ttyACM")) {
                deviceGroupList.add(deviceGroup);
                if (deviceGroup.startsWith("/dev/ttyUSB") && !setupFtdi) {
                    setupFtdi = true;
                } else if (deviceGroup.startsWith("/dev/ttyACM") && !setupCDC) {
                    setupCDC = true;
                }
            }
        }

        devices = deviceGroupList.toArray(new String[deviceGroupList.size()]);
        // Lexical sort, so "/dev/ttyACM0" precedes "/dev/ttyUSB0" and "/dev/ttyUSB10" precedes
        // "/dev/ttyUSB2"; NativeuartConnect opens ports in this order.
        Arrays.sort(devices);

        return devices;
    }

    /**
     * Must run before NativeuartConnect or any send. Each call stops the watcher and closes the
     * ports of the call before, then replaces all the static references and starts a new watcher.
     */
    public static void Connect() {
        // Stopping the old watcher and closing the old ports first keeps them from running against
        // references that are about to be replaced.
        StopCheckSerial(true);
        NativeuartDisconnect();
        mContext = UnityPlayer.currentActivity;
        mListener = new NativeuartListener("NativeInternaluart"); //유니티컨텍스트 대신 게임오브젝트 전달
        mHandler = new NativeuartHandler("NativeInternaluart");
        mSerialConn= new NativeuartConnector(mContext, mListener, mHandler);
        mSerialConn.insmodFtdi();
        mSerialConn.insmodCDC();

        // Cleared so the watcher also runs after StopCheckSerial(true) or AppQuit.
        stopWhile = false;
        // No port is opened here. The new connector's list starts empty, so if two ports exist,
        // the watcher sees 2 against 0 within a second and connects both.
        serialCount = new CheckSerialCount();
        serialCount.start();
    }


    public static void StopCheckSerial(boolean isPause)
    {
        if (isPause)
        {
            stopWhile = true;
            if (serialCount != null)
            {
                serialCount.interrupt();
                serialCount = null;
            }

        }else
        {
            stopWhile = false;
            // Starts a watcher only if none exists or the old one has ended, so repeated resumes
            // do not start duplicates.
            if (serialCount == null || !serialCount.isAlive() )
            {
                serialCount = new CheckSerialCount();
                serialCount.start();
            }
        }
    }

    //디바이스 모두 끊기
    public static void NativeuartDisconnect()
    {
        // Java locks are reentrant, so the watcher can call this while it already holds
        // serialLock.
        synchronized (serialLock) {
            if (mSerialConn != null) {
                mSerialConn.OnDisconnect();
            }
        }
    }

    // 연결된거 모두 연결하기
    public static void NativeuartConnect()
    {
        synchronized (serialLock) {
            // Every found port gets a new entry, which is why the watcher disconnects all ports
            // before calling this, keeping one entry per port.
            String[] device = FoundSerialPort();
            if (mSerialConn != null) {
                for (String port : device) {
                    mSerialConn.Connect(port);
                }
            }
        }
    }


    //디바이스에 커맨드 전송하기
    public static void NativeuartSend(String msg)
    {
        synchronized (serialLock) {
            if (mSerialConn != null) {
                mSerialConn.OnSendCommand(msg);
            }
        }
    }

    //디바이스 지정해서 커맨드 전송하기
    public static void NativeuartSend(int Type, String msg)
    {
        synchronized (serialLock) {
            if (mSerialConn != null) {
                // Type matches the serialType set by the reader: 1 DEV, 2 ARCADE, 3 ExTarget-CAN,
                // 4 ExTarget-MULTI. Only the first match receives the command; if nothing matches,
                // for example while still 0, nothing is sent.
                mSerialConn.OnSendCommand(Type, msg);
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////// Quit

    public static void AppQuit()    {
        try{
            // Setting the flag before interrupting also ends the loop if the interrupt arrives
            // outside the sleep.
            stopWhile = true;
            // 1. CheckSerialCount 스레드 종료
            if (serialCount != null) {
                serialCount.interrupt();
                try {
                    // Waits up to 1 s for the watcher to leave its locked check before the ports
                    // close.
                    serialCount.join(1000); // 최대 1초 대기
                } catch (InterruptedException e) {
                    Log.d("Nativeuart", "[AppQuit] join interrupted");
                }
                serialCount = null;
            }

            // 2. UART 연결 해제
            synchronized (serialLock) {
                if (mSerialConn != null) {
                    NativeuartDisconnect();
                }
            }

            // 3. Activity 종료
            if (mContext != null) {
                // finishAffinity finishes this activity and the ones below it in the task that
                // share its affinity.
                mContext.finishAffinity();
            }

            // 4. 참조 정리
            mContext = null;
            mListener = null;
            mSerialConn = null;
            mHandler = null;
        }
        catch (Exception e) {
            Log.d("err", "AppQuit err: " + e.getMessage());
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////// Quit


    //////////////////////////////////////////////////////////////////// UI Test
    public static void FullScreenModeCheckCilck()
    {
        try {
            if (mSerialConn != null)
            {
                mSerialConn.fullScreenMode();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    ///////////////////////////////////////////////////////////////////// UI Test


    ///// shutDown 함수

    public static void Shutdown()
    {
        if (mSerialConn != null)
        {
            mSerialConn.shutdown();
        }
    }


    public static void Reboot()
    {
        if (mSerialConn != null) {
            mSerialConn.reboot();
        }
    }


    public static String ReadFile( String path )
    {
        // Returns the file's last line, e.g. "B" for "A\nB\n", or "" if the file is missing or
        // empty. An IOException during reading keeps the last line read so far.
        String sRevVerMain = "";
        try {
            File file = new File(path);
            FileReader filereader = new FileReader(file);
            BufferedReader bufReader = new BufferedReader(filereader);
            String line = "";
            while ((line = bufReader.readLine()) != null)
            {
                System.out.println(line);
                sRevVerMain = line;
            }
            bufReader.close();
        } catch (FileNotFoundException e) {
            //메시지 처리
        } catch (IOException e) {
            System.out.println(e);
        }
        return sRevVerMain;
    }


    //시리얼 포트 변경 감지 스레드
    static class CheckSerialCount extends Thread
    {
        public void run()  {
            Log.d("Nativeuart", "[CheckSerialCount] Thread started");
            try {
                // Both the shared flag and the thread's own interrupt status can end the loop.
                while (!stopWhile && !isInterrupted()) {
                    try {
                        synchronized (serialLock) {
                            // 현재 연결된 시리얼 정보와 비교
                            if (mSerialConn != null && mSerialConn.serialInfoList != null) {
                                // 연결된 시리얼 포트 수 확인
                                int deviceCount = FoundSerialPort().length;
                                int connectedCount = mSerialConn.serialInfoList.size();
                                // E.g. one connected entry and two paths found logs "1 -> 2",
                                // closes all ports and reopens both.
                                if (deviceCount != connectedCount) {
                                    Log.d("Nativeuart", "[CheckSerialCount] Port count changed: " + connectedCount + " -> " + deviceCount);
                                    NativeuartDisconnect();
                                    NativeuartConnect();
                                }
                            }
                        }
                        // The sleep is outside the lock, so sends and reconnects can take it
                        // between scans.
                        Thread.sleep(1000);  // 포트 스캔 주기 1000ms(1초)
                    } catch (InterruptedException e) {
                        Log.d("Nativeuart", "[CheckSerialCount] Sleep interrupted, exiting");
                        // Restores the interrupt status cleared by the exception before leaving
                        // the loop.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } catch (Exception e) {
                // Any other exception also ends the thread; a new watcher comes only from Connect
                // or StopCheckSerial(false).
                Log.e("Nativeuart", "[CheckSerialCount] Exception: " + e.getMessage());
                e.printStackTrace();
            }
            Log.d("Nativeuart", "[CheckSerialCount] Thread ended");
        }
    }
}

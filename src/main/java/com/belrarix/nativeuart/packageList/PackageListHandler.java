/*
 * Logs every message on the main thread as "what: obj" under the tag PackageList and forwards
 * nothing to Unity.
 */
package com.belrarix.nativeuart.packageList;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Receives the root shell jobs' messages (21: a command's output, 22: a failure) on the main
 * looper and writes them to the log.
 */
public class PackageListHandler extends Handler {
    private static final String TAG = "PackageList";

    public PackageListHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // No code is filtered, so any what value, not only 21 and 22, is logged.
        Log.d(TAG, msg.what + ": " + msg.obj);
    }
}

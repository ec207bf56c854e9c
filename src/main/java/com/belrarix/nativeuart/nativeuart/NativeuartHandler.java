/*
 * Forwards every message unchanged to its NativeuartListener, which turns a status code and its
 * fields into a Unity message.
 */
package com.belrarix.nativeuart.nativeuart;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the main looper, since Unity calls Connect from a thread of its own, and hands each
 * message of the reader threads to a NativeuartListener for the Unity object.
 */
public class NativeuartHandler extends Handler {
    private final NativeuartListener mListener;

    public NativeuartHandler(String UnityObject) {
        super(Looper.getMainLooper());
        mListener = new NativeuartListener(UnityObject);
    }

    @Override
    public void handleMessage(Message msg) {
        // what is the status, arg1 and arg2 pass through, obj carries data, and the text argument
        // is always null on this path.
        mListener.onReceive(msg.what, msg.arg1, msg.arg2, null, msg.obj);
    }
}

package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. Unity sets
 * currentActivity; each message the library sends is printed on one line as
 * Object.Method("text") and kept in {@link #messages} in that form, newlines written as \n.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static final List<String> messages = new CopyOnWriteArrayList<String>();

    /**
     * Unlike Unity, this delivers nothing to any GameObject; it only records and prints the line.
     */
    public static void UnitySendMessage(String object, String method, String text) {
        String line = object + "." + method + "(\"" + String.valueOf(text).replace("\n", "\\n") + "\")";
        messages.add(line);
        System.out.println(line);
    }
}

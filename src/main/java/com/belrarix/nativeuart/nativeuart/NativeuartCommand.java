/*
 * Gathers characters in a synchronized StringBuffer until initialize empties it; toString gives
 * the frame so far.
 */
package com.belrarix.nativeuart.nativeuart;

/**
 * Frame buffer of the reader thread: collects the characters of one "{...}" frame.
 */
public class NativeuartCommand {
    public StringBuffer mStringBuffer = new StringBuffer();

    public void addChar(char ch) {
        mStringBuffer.append(ch);
    }

    //버퍼 비우기
    public void initialize() {
        // setLength(0) keeps the capacity for the next frame.
        mStringBuffer.setLength(0);
    }

    @Override
    public String toString() {
        return mStringBuffer.toString();
    }
}

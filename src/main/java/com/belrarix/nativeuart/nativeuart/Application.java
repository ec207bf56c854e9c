/*
 * Keeps at most one open Uart and opens a new one only after closeSerialPort. An IOException from
 * opening becomes UncheckedIOException.
 */
package com.belrarix.nativeuart.nativeuart;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Opens and closes the serial port of one SerialInfo.
 */
public class Application {
    private Uart mSerialPort;

    /**
     * @throws UncheckedIOException when the port can't be opened
     */
    public Uart getSerialPort(String path) {
        // path matters only when no port is open; a later call with another path still returns the
        // first port.
        if (mSerialPort == null) {
            try {
                mSerialPort = new Uart(path);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot open " + path, e);
            }
        }
        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            // Clearing the field lets the next getSerialPort open afresh.
            mSerialPort = null;
        }
    }
}

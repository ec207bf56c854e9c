/*
 * Opens one device node twice, as a FileChannel for reading and a FileOutputStream for writing, in
 * the constructor; close shuts both.
 */
package com.belrarix.nativeuart.nativeuart;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * An opened serial device node, read and written as it is configured. It is read through a
 * channel, so that closing it also ends a read that another thread is blocked in, and written
 * through a stream of its own, so that writes never wait for that read.
 */
public class Uart {
    private final FileChannel mReadChannel;
    private final FileOutputStream mFileOutputStream;

    public Uart(String path) throws IOException {
        // If opening for writing then fails, this channel is closed before the exception
        // propagates, so no descriptor stays open.
        mReadChannel = FileChannel.open(Paths.get(path), StandardOpenOption.READ);
        try {
            mFileOutputStream = new FileOutputStream(path);
        } catch (IOException e) {
            mReadChannel.close();
            throw e;
        }
    }

    public InputStream getInputStream() {
        // Each call wraps the same channel in a new stream; closing any of them closes the channel
        // for every reader.
        return Channels.newInputStream(mReadChannel);
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    /**
     * close throws no IOException; failures while closing are ignored.
     */
    public void close() {
        try {
            mReadChannel.close();
            mFileOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}

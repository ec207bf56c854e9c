package com.belrarix.nativeuart.nativeuart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * An opened serial device node, read and written as it is configured. Closing it also ends a
 * read that another thread is blocked in.
 */
public class Uart {
    private final FileChannel mChannel;

    public Uart(String path) throws IOException {
        mChannel = FileChannel.open(Paths.get(path), StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    public InputStream getInputStream() {
        return Channels.newInputStream(mChannel);
    }

    public OutputStream getOutputStream() {
        return Channels.newOutputStream(mChannel);
    }

    public void close() {
        try {
            mChannel.close();
        } catch (IOException ignored) {
        }
    }
}

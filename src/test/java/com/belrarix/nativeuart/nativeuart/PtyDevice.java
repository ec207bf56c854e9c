/*
 * Sets up a socat pseudo-terminal pair so tests can play the serial device: the code under test
 * opens the pty linked at path, and the test uses the peer link. A daemon thread appends
 * everything arriving on the peer to received, and awaitReceived polls that buffer. write sends
 * text the other way, and close stops socat and removes the link.
 */
package com.belrarix.nativeuart.nativeuart;

import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** A serial device: a socat pty pair, one end linked at the given /dev path, the device at the other. */
class PtyDevice implements AutoCloseable {
    final Path path;
    private final Path peer;
    private final Process socat;
    private final FileOutputStream out;
    /**
     * A StringBuffer is used because the reader thread appends to it while the test thread reads
     * it.
     */
    final StringBuffer received = new StringBuffer();

    PtyDevice(String devPath) throws Exception {
        path = Paths.get(devPath);
        // The peer link lives in a fresh temporary directory, so its name never collides between
        // devices.
        peer = Files.createTempDirectory("pty").resolve("device");
        // Removing any old link first keeps the wait loop below from passing before socat has made
        // its own.
        Files.deleteIfExists(path);
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "pty,raw,echo=0,link=" + peer).start();
        // Waits up to 100 × 20 ms = 2 s for socat to create both links.
        for (int i = 0; i < 100 && !(Files.exists(path) && Files.exists(peer)); i++) {
            Thread.sleep(20);
        }
        out = new FileOutputStream(peer.toFile());
        FileInputStream in = new FileInputStream(peer.toFile());
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                // Reading ends on end of stream, or on an IOException once socat is gone; both end
                // the thread quietly.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
            }
        });
        // The thread is a daemon, so a blocked read never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    void awaitReceived(String text) throws InterruptedException {
        // Polls up to 250 × 20 ms = 5 s, then fails with the full received text in the message.
        for (int i = 0; i < 250 && received.indexOf(text) < 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(text + " not in " + received, received.indexOf(text) >= 0);
    }

    @Override
    public void close() throws Exception {
        socat.destroy();
        socat.waitFor();
        out.close();
        // Removes the link in case socat left it behind.
        Files.deleteIfExists(path);
    }
}

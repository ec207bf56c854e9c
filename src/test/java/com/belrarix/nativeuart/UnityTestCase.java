/*
 * Base of the library's Robolectric tests. Before each test it clears recorded Unity messages,
 * deletes the root-command log named by SU_LOG and makes a fresh MainActivity the current Unity
 * activity. Tests then drive the main looper with await while background threads work.
 * awaitMessage and awaitSu assert that an expected Unity message or root command appeared within
 * five seconds.
 */
package com.belrarix.nativeuart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belrarix.nativeuart.nativeuart.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Unity's part: MainActivity is UnityPlayer.currentActivity; the main looper runs while a
 * test waits for a Unity message or a command at the su stand-in (log $SU_LOG).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestCase {
    protected Activity activity;

    @Before
    public void startUnity() throws Exception {
        // Clearing both keeps one test's records from satisfying the next test's awaits.
        UnityPlayer.messages.clear();
        Files.deleteIfExists(suLogFile().toPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    protected static boolean await(BooleanSupplier condition) {
        // Each round idles the looper and then checks; since the deadline is tested after the
        // condition, one last check follows the timeout, and rounds are 20 ms apart.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void awaitMessage(String message) {
        // The whole recorded message must match; on failure every recorded message is listed.
        assertTrue(message + " not in " + UnityPlayer.messages, await(() -> UnityPlayer.messages.contains(message)));
    }

    protected static void awaitSu(String command) {
        // The log is reread every round, and the command must equal a whole line.
        assertTrue(command + " not in " + suLog(), await(() -> suLog().contains(command)));
    }

    protected static List<String> suLog() {
        try {
            File log = suLogFile();
            // No log file means no root command has run since the test began.
            return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static File suLogFile() {
        return new File(System.getenv("SU_LOG"));
    }
}

/*
 * Checks StorageInfo's count of installed games, its whole-GiB sizes for internal and external
 * storage, and the sum of game APK sizes it sends to the StorageManager Unity object from the
 * background.
 */
package com.belrarix.nativeuart.Storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.belrarix.example.UnityExample;
import com.belrarix.nativeuart.UnityTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;

public class StorageInfoTest extends UnityTestCase {
    @Test
    public void countsTheInstalledGames() {
        UnityExample.install(activity, "com.belrarix.game1", "com.example.notes", "com.belrarix.game2");
        StorageInfo.initialize(activity);
        // Only the two com.belrarix packages count; com.example.notes is left out.
        assertEquals(2, StorageInfo.countBelrarixGamesPackages());
    }

    @Test
    public void memorySizesInWholeGiB() {
        // 4096-byte blocks: 64 GiB in all, 11 GiB and a little more available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16777216, 2884584, 2884584);
        // 16777216 blocks of 4096 bytes are exactly 64 GiB, and 2884584 blocks are 11 GiB plus
        // about 4 MB, shown as 11. Used is 53, that is 64 minus 11, although the exact used space
        // is 52.996 GiB.
        assertEquals("64", StorageInfo.getTotalInternalMemorySize());
        assertEquals("11", StorageInfo.getAvailableInternalMemorySize());
        assertEquals("53", StorageInfo.getUsedInternalMemorySize());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // An unmounted external volume gives "N/A" instead of a size.
        assertEquals("N/A", StorageInfo.getTotalExternalMemorySize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8388608, 0, 0);
        // 8388608 blocks of 4096 bytes are 32 GiB.
        assertEquals("32", StorageInfo.getTotalExternalMemorySize());
    }

    @Test
    public void installContentsSizeReachesStorageManager() throws Exception {
        // The pm stand-in lists the packages under $PM_APPS, each with its base.apk.
        apk("com.belrarix.game1", 1L << 30);
        apk("com.belrarix.game2", 1L << 29);
        apk("com.example.notes", 1L << 30);
        StorageInfo.GetInstallContents();
        // 1 GiB for game1 plus 0.5 GiB for game2 gives "1.5"; the notes APK's 1 GiB isn't counted.
        awaitMessage("StorageManager.OnCalculationComplete(\"1.5\")");
    }

    private static void apk(String packageName, long size) throws Exception {
        // Each package gets a directory under PM_APPS; setLength gives base.apk its size without
        // writing contents.
        File dir = new File(System.getenv("PM_APPS"), packageName);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        try (RandomAccessFile apk = new RandomAccessFile(new File(dir, "base.apk"), "rw")) {
            apk.setLength(size);
        }
    }
}

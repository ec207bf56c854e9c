/*
 * Tests the static PackageList API under Robolectric, building on UnityTestCase, which supplies
 * activity and the awaitMessage, awaitSu and await helpers. Before each test three apps are
 * installed and PackageList is initialized, and after each test AppQuit clears it. One test calls
 * AppQuit early to check the uninitialized answers. Root work is checked by the exact shell
 * command passed to awaitSu, and replies to Unity by the UnitySendMessage line passed to
 * awaitMessage.
 */
package com.belrarix.nativeuart.packageList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belrarix.example.UnityExample;
import com.belrarix.nativeuart.UnityTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PackageListTest extends UnityTestCase {
    /**
     * Only these two of the three installed packages contain ".game". org.somegame.app holds
     * "game" but not after a dot, so every filter call must leave it out.
     */
    private static final Set<String> GAMES = new HashSet<>(Arrays.asList("com.belrarix.game1", "com.belrarix.game2"));

    @Before
    public void installApps() {
        UnityExample.install(activity, "com.belrarix.game1", "org.somegame.app", "com.belrarix.game2");
        // Initialize runs after install, so the three apps already exist when it runs.
        PackageList.initialize();
    }

    @After
    public void quit() {
        // PackageList state is static, so each test ends with AppQuit before the next @Before
        // initializes it again.
        PackageList.AppQuit();
    }

    /** The pids of the running su stand-ins. */
    private static Set<String> rootShells() {
        Set<String> pids = new HashSet<>();
        // Entries that are not processes, or processes that exit between listing and reading,
        // throw when cmdline is read and are skipped.
        for (File process : new File("/proc").listFiles()) {
            try {
                if (new String(Files.readAllBytes(new File(process, "cmdline").toPath())).contains("stubs/bin/su")) {
                    pids.add(process.getName());
                }
            } catch (Exception gone) {
            }
        }
        return pids;
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("PackageList").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void listsTheAppsWhosePackageHoldsDotFilter() throws Exception {
        // GetList returns indexes that GetAPPInfo accepts.
        int[] indexes = PackageList.GetList("game");
        assertEquals(2, indexes.length);
        Set<String> found = new HashSet<>();
        for (int index : indexes) {
            found.add(new JSONObject(PackageList.GetAPPInfo(index)).getString("package"));
        }
        assertEquals(GAMES, found);

        JSONArray apps = new JSONArray(PackageList.GetApps("game"));
        found.clear();
        for (int i = 0; i < apps.length(); i++) {
            found.add(apps.getJSONObject(i).getString("package"));
            assertEquals("1.0", apps.getJSONObject(i).getString("ver"));
        }
        assertEquals(GAMES, found);

        found.clear();
        for (String content : PackageList.SearchContents("game")) {
            found.add(new JSONObject(content).getString("package"));
        }
        assertEquals(GAMES, found);

        // Both a negative index and one past the end give "{}".
        assertEquals("{}", PackageList.GetAPPInfo(-1));
        assertEquals("{}", PackageList.GetAPPInfo(99));
    }

    @Test
    public void callsBeforeInitializeAnswerEmpty() {
        // The @After method calls AppQuit again, so a second AppQuit must not fail.
        PackageList.AppQuit();
        assertEquals(0, PackageList.GetList("game").length);
        assertEquals("{}", PackageList.GetAPPInfo(0));
        assertEquals("[]", PackageList.GetApps("game"));
        assertEquals(0, PackageList.SearchContents("game").length);
    }

    @Test
    public void checkPermissionsReportsThenAsksForMissingOnes() {
        // While the package declares its permissions, both are reported as 0 (granted) and nothing
        // is requested. Emptying requestedPermissions in the shadow package info turns both into
        // -1 (denied) and leads to a request for write, then read.
        PackageList.CheckPermissions();
        awaitMessage("FileManager.OnPermissionResult(\"0,0\")");
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        PackageList.CheckPermissions();
        awaitMessage("FileManager.OnPermissionResult(\"-1,-1\")");
        assertEquals(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void rootJobsSendTheCommandsBuiltFromTheirInput() {
        assertTrue(PackageList.RunApp("com.belrarix.game1"));
        awaitSu("am start -a android.intent.action.MAIN -n 'com.belrarix.game1'/com.unity3d.player.UnityPlayerActivity"
                + " -c android.intent.category.LAUNCHER");
        assertTrue(PackageList.writeExternalStorage("com.belrarix.game1"));
        awaitSu("pm grant 'com.belrarix.game1' android.permission.WRITE_EXTERNAL_STORAGE");

        // The apostrophe is escaped for the shell: the quote closes, \' adds a literal quote, and
        // a new quote reopens, giving 'it'\''s.gone'.
        assertEquals("Package it's.gone was not found", PackageList.ProbePackageOrNotFound("it's.gone"));
        awaitSu("pm path 'it'\\''s.gone'");

        // The package name checked with grep comes from the file name. With no such file, the
        // answer is "APK file not found".
        assertEquals("APK file not found", PackageList.InstallAPK("/sdcard/Download/game9.apk"));
        awaitSu("pm list packages | grep 'com.belrarix.game9'");
        awaitSu("ls '/sdcard/Download/game9.apk'");

        assertEquals("", PackageList.mPackageListConn.RunProcess("pm path 'com.belrarix.game1'"));
        awaitSu("pm path 'com.belrarix.game1'");

        // GoToHome returns nothing, so its result is checked through the PackageList log. The test
        // also requires that no "Stream closed" entry is logged.
        PackageList.GoToHome();
        awaitSu("input keyevent 3");
        assertTrue(await(() -> logged("21: ")));
        assertFalse(logged("Stream closed"));
    }

    @Test
    public void cleanRamAndRemoveConfigReachTheRootShellThatThenExits() {
        // Takes the su pids before the calls. The final assert passes once every su still running
        // was already running, meaning the shells started by CleanRam and RemoveConfig have
        // exited.
        Set<String> shells = rootShells();
        PackageList.CleanRam();
        awaitSu("echo 3 > /proc/sys/vm/drop_caches");
        PackageList.RemoveConfig();
        awaitSu("rm -r /sdcard/Android/data/com.belrarix.smt/Output/");
        awaitSu("rm -r /sdcard/Android/data/com.belrarix.smt/Icon/");
        assertTrue(await(() -> shells.containsAll(rootShells())));
    }

    @Test
    public void installThreadReportsToContentsManager() {
        // The one-argument form installs with -r and reports "package|Fail: " when the install
        // does not succeed.
        PackageList.InstallAPK_Thread("/sdcard/Download/game9.apk");
        awaitSu("pm install -r '/sdcard/Download/game9.apk'");
        awaitMessage("ContentsManager.ApkDownloadComplete(\"com.belrarix.game9|Fail: \")");

        // Passing false drops -r, removes the file only after a successful install (&&), and
        // reports an empty text.
        PackageList.InstallAPK_Thread("/sdcard/Download/game8.apk", false);
        awaitSu("pm install '/sdcard/Download/game8.apk' && rm '/sdcard/Download/game8.apk'");
        awaitMessage("ContentsManager.ApkDownloadComplete(\"\")");
    }

    @Test
    public void deleteApkMovesTheDataFolderAsideWhenThereIsOne() {
        // game1 has no data folder here, so only the uninstall runs.
        PackageList.DeleteApk("com.belrarix.game1");
        awaitSu("pm uninstall 'com.belrarix.game1'");

        File data = new File("/storage/emulated/0/Android/data/com.belrarix.game2");
        // mkdirs returns true only if the folder did not exist before, so the test starts from a
        // known state.
        assertTrue(data.mkdirs());
        try {
            PackageList.DeleteApk("com.belrarix.game2");
            awaitSu("mv '/storage/emulated/0/Android/data/com.belrarix.game2' /storage/emulated/0/ATS/Temp"
                    + " && pm uninstall 'com.belrarix.game2'");

            // The thread form moves the folder to a path ending in the package name and reports to
            // UpdateStartPage.
            PackageList.DeleteApk_Thread("com.belrarix.game2");
            awaitSu("mv '/storage/emulated/0/Android/data/com.belrarix.game2' '/storage/emulated/0/ATS/Temp/com.belrarix.game2'");
            awaitMessage("UpdateStartPage.DeleteApkComplete(\"\")");
        } finally {
            // Deletes the folder, then each parent in turn. It stops at the first one that is not
            // empty or cannot be deleted, or at the root.
            for (File dir = data; dir.getParentFile() != null && dir.delete(); dir = dir.getParentFile()) {
            }
        }
    }

    @Test
    public void nameHelpers() {
        assertEquals("com.belrarix.game_1.02", PackageList.getFileNameWithoutExtension("/path/To/com.belrarix.game_1.02.apk"));
        assertEquals("game9", PackageList.getFileNameWithoutExtension("game9"));
        // A name that is only ".apk" is kept whole, not stripped to empty.
        assertEquals(".apk", PackageList.getFileNameWithoutExtension("/sdcard/.apk"));
        // Takes the last path segment, then its last dot-separated part.
        assertEquals("game1", PackageList.getLastSegmentOfPackage("/sdcard/Temp/com.belrarix.game1"));
        assertEquals("game1", PackageList.getLastSegmentOfPackage("game1"));
    }
}

/*
 * Reports storage to Unity as whole gibibytes, read with StatFs on the data directory and, when
 * mounted, on external storage. It also counts installed packages whose name contains a fixed
 * prefix, which needs initialize first. In a background thread it sums APK and data sizes of
 * matching packages through shell commands. The total or an error text goes to the Unity object
 * "StorageManager".
 */
package com.belrarix.nativeuart.Storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class StorageInfo {
    /**
     * The three factors multiply to 1,073,741,824, so dividing bytes by their product gives GiB.
     */
    private static final long BYTES_PER_KB = 1024;
    private static final long KB_PER_MB = 1024;
    private static final long MB_PER_GB = 1024;
    private static Context mContext;

    /**
     * Must run before countBelrarixGamesPackages, which dereferences mContext.
     */
    public static void initialize(Context context) {
        mContext = context;
    }

    public static int countBelrarixGamesPackages() {
        PackageManager packageManager = mContext.getPackageManager();

        List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        int count = 0;
        // This is a substring match, so every package whose name contains the prefix is counted,
        // e.g. both "com.belrarix.game1" and "com.belrarix.game2".
        for (ApplicationInfo applicationInfo : list) {
            // "com.belrarix.game"이 패키지 이름에 포함되어 있는지 확인합니다.
            if (applicationInfo.packageName.contains("com.belrarix.game")) {
                ++count;

            }
        }
        return count;
    }


    public static String getAvailableInternalMemorySize() {
        long availableBlocks, blockSize;
        File file = Environment.getDataDirectory();
        StatFs statFs = new StatFs(file.getPath());

        availableBlocks = statFs.getAvailableBlocksLong();
        blockSize = statFs.getBlockSizeLong();


        // Integer division truncates: 5,000,000 blocks × 4096 bytes = 20,480,000,000 bytes, which
        // is 19.07 GiB and gives "19".
        return String.format("%d", (availableBlocks * blockSize / (BYTES_PER_KB * KB_PER_MB * MB_PER_GB)));

    }

    public static String getTotalInternalMemorySize() {
        long blocks, blockSize;
        File file = Environment.getDataDirectory();
        StatFs statFs = new StatFs(file.getPath());

        blocks = statFs.getBlockCountLong();
        blockSize = statFs.getBlockSizeLong();

        return String.format("%d", ((blocks * blockSize) / (BYTES_PER_KB * KB_PER_MB * MB_PER_GB)));

    }

    public static String getUsedInternalMemorySize() {

        // Subtracts two separately truncated values taken from two StatFs reads, e.g. total "29"
        // minus available "19" gives "10".
        return String.format("%d", (Long.parseLong(getTotalInternalMemorySize()) - Long.parseLong(getAvailableInternalMemorySize())));

    }

    public static String getTotalExternalMemorySize() {
        long blocks, blockSize;
        String value = "N/A"; // SD 카드가 없는 기본값

        String externalStorageState = Environment.getExternalStorageState();
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            File file = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(file.getPath());

            blocks = statFs.getBlockCountLong();
            blockSize = statFs.getBlockSizeLong();

            long result = (blocks * blockSize) / (BYTES_PER_KB * KB_PER_MB * MB_PER_GB);

            // Only a non-negative result replaces "N/A"; an unmounted card keeps "N/A".
            if (result >= 0) {
                value = String.format("%d", result);
            }
        }

        return value;
    }
    public static void GetInstallContents() {
        // The shell commands run once per package, so the work is kept off the caller's thread and
        // the answer reaches Unity later as a message.
        Thread calculationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception thrown during the sum is reported as OnCalculationError
                    // instead of a size.
                    double totalSize = calculateTotalSize("com.belrarix.game");

                    // 유니티로 결과를 전송
                    UnityPlayer.UnitySendMessage("StorageManager", "OnCalculationComplete", String.format("%.1f", totalSize));

                } catch (Exception e) {
                    // 계산 오류를 유니티로 전송
                    UnityPlayer.UnitySendMessage("StorageManager", "OnCalculationError", "Error calculating storage");
                }
            }
        });

        calculationThread.start();
    }

    private static double calculateTotalSize(String substring) {
        // Each output line is taken as "package:name", and the text after the first colon is the
        // name. Empty output splits into one empty string, so getAppSize runs once with an empty
        // name.
        String output = executeCommand("pm list packages " + substring);
        String[] lines = output.split("\n");

        long totalBytes = 0;
        for (String line : lines) {
            String packageName = line.substring(line.indexOf(":") + 1).trim();
            totalBytes += getAppSize(packageName);
        }

        return bytesToGigabytes(totalBytes);
    }

    private static long getAppSize(String packageName) {
        long totalSize = 0;

        String apkPathOutput = executeCommand("pm path " + packageName);
        if (!apkPathOutput.isEmpty()) {
            // A missing colon gives indexOf -1, so +1 keeps the whole trimmed output.
            String apkPath = apkPathOutput.substring(apkPathOutput.indexOf(":") + 1).trim();
            String apkSizeOutput = executeCommand("ls -l " + apkPath);
            // The size is the fifth field of the ls -l line (index 4). A size token that cannot be
            // parsed is logged and skipped, and the APK then adds nothing.
            String[] apkSizeParts = apkSizeOutput.trim().split("\\s+");
            if (apkSizeParts.length > 4) {
                try {
                    totalSize += Long.parseLong(apkSizeParts[4]);
                    UnityPlayer.UnitySendMessage("StorageManager", "Test", apkSizeParts[4]);
                } catch (NumberFormatException e) {
                    System.err.println("Error parsing APK size for " + packageName);
                }
            }
        }

        // Get data size
        String dataSizeOutput = executeCommand("du -s /data/data/" + packageName);
        // The first field of the du line is treated as kilobytes, e.g. "48" adds 49,152 bytes.
        String[] dataSizeParts = dataSizeOutput.trim().split("\\s+");
        // split always returns at least one element; empty output yields "", which fails to parse
        // and is logged.
        if (dataSizeParts.length > 0) {
            try {
                totalSize += Long.parseLong(dataSizeParts[0]) * BYTES_PER_KB;

            } catch (NumberFormatException e) {
                System.err.println("Error parsing data size for " + packageName);
            }
        }

        return totalSize;
    }

    private static String executeCommand(String command) {
        StringBuilder outputBuilder = new StringBuilder();
        try {
            // Only standard output is read, line by line, and rejoined with "\n" before waitFor.
            // An IOException or interrupt returns whatever was collected, possibly "".
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                outputBuilder.append(line).append("\n");
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return outputBuilder.toString();
    }

    private static double bytesToGigabytes(long bytes) {
        // Example: 1,610,612,736 bytes gives 1.5.
        return (double) bytes / (BYTES_PER_KB * KB_PER_MB * MB_PER_GB);
    }


}

/*
 * Exposes static entry points that a Unity scene calls to list installed apps, read their label
 * and version, and drive package installs, uninstalls, launches and data-folder moves on the
 * device. The listing methods query PackageManager directly through the activity captured by
 * initialize. Everything else builds a shell command string, wraps each argument with shellQuote,
 * and passes it to a PackageListConnector method, then returns or forwards whatever that method
 * gives back. Results reach the caller as return values, as UnityPlayer.UnitySendMessage calls to
 * named game objects, or as Messages with what 21 or 22 posted to PackageListHandler. initialize
 * must run first, because nearly every method reads mContext, mPackageListConn or
 * mPackageListHandler, and these stay null until then.
 */
package com.belrarix.nativeuart.packageList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared by every caller, so one initialize call serves the whole process
 * until AppQuit clears it.
 */
public class PackageList {
    /* default filter */
    static String filter = "";

    /* system package manager */
    static PackageManager pm;

    /* installed packages  */
    static List<ApplicationInfo> list;

    /* app context */
    static Activity mContext;

    /* listener */
    static PackageListConnector mPackageListConn;
    /**
     * Receives the Messages posted by the install and command methods: what 21 carries "Success",
     * and what 22 carries a failure text as obj.
     */
    static PackageListHandler mPackageListHandler;

    /* os version */
    static int sdkVer;
    private static final String TAG = "PackageList";

    /**
     * Creates the handler and connector once, keyed on mPackageListConn being null, so repeated
     * calls do nothing and keep the first objects.
     */
    public static boolean initialize() {
        /* setup connection */
        if (mPackageListConn == null) {
            // The activity is captured only on the first call; a later activity is never picked up
            // while the connector exists.
            mContext = UnityPlayer.currentActivity;
            /* setup handler */
            mPackageListHandler = new PackageListHandler();

            /* register connection */
            mPackageListConn = new PackageListConnector(mContext, mPackageListHandler);
        }

        // Always returns true, whether or not the connector was created on this call.
        return true;
    }

    /**
     * Returns positions in the getInstalledApplications(0) list, not package names. GetAPPInfo
     * re-queries that list and indexes it, so the indices stay meaningful only while the installed
     * set and its order do not change between the two calls.
     */
    public static int[] GetList(String filter) {
        if (mContext == null) {
            Log.e(TAG, "GetList 호출 전 initialize()가 실행되지 않았습니다.");
            return new int[0]; // 빈 배열 반환
        }

        PackageManager pm = mContext.getPackageManager();
        if (pm == null) {
            Log.e(TAG, "PackageManager를 가져올 수 없습니다.");
            return new int[0];
        }

        // The leading dot makes the filter match a package-name segment boundary at its start
        // only. With filter "game", "x.game" and "x.gamex" match, but "xgame" does not. An empty
        // filter becomes "." and matches every dotted name.
        String dotFilter = "." + filter;
        List<ApplicationInfo> appList = pm.getInstalledApplications(0);
        if (appList == null) {
            appList = new ArrayList<>(); // null-safe
        }

        List<Integer> tmpList = new ArrayList<>();
        for (int i = 0; i < appList.size(); i++) {
            ApplicationInfo info = appList.get(i);
            // i is the position in the full list, so skipped entries leave gaps. For example,
            // matches at positions 3 and 7 give [3, 7].
            if (info != null && info.packageName.contains(dotFilter)) {
                tmpList.add(i);
            }
        }

        // List<Integer> → int[]
        int[] arr = new int[tmpList.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = tmpList.get(i);
        }

        return arr;
    }

    /**
     * Returns a JSON object string with package, name, ver, className, activity and activityName
     * for the app at the given index from GetList. It returns "{}" when not initialised or when
     * the index is out of range.
     */
    public static String GetAPPInfo(int index) {
        if (mContext == null) {
            Log.e(TAG, "GetAPPInfo 호출 전 initialize()가 실행되지 않았습니다.");
            return "{}";
        }

        PackageManager pm = mContext.getPackageManager();
        JSONObject jsonObject = new JSONObject();

        try {
            List<ApplicationInfo> appList = pm.getInstalledApplications(0);
            // A negative index or one at or past the list size yields "{}" instead of throwing.
            if (appList == null || index < 0 || index >= appList.size()) {
                return jsonObject.toString();
            }

            String packageName = appList.get(index).packageName;
            // Fresh ApplicationInfo and PackageInfo are fetched by name. If the package vanished
            // since the list call, NameNotFoundException lands in the catch below.
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);

            jsonObject.put("package", packageName);
            jsonObject.put("name", pm.getApplicationLabel(appInfo).toString());
            jsonObject.put("ver", pkgInfo.versionName);
            jsonObject.put("className", appInfo.className);
            // org.json's put with a null value removes the key, so fields that are null on the
            // ApplicationInfo, such as className or manageSpaceActivityName, are simply absent
            // from the output.
            jsonObject.put("activity", appInfo.manageSpaceActivityName);
            jsonObject.put("activityName", appInfo.name);

        } catch (PackageManager.NameNotFoundException | JSONException e) {
            // On an exception, the object built so far is still returned, so a caller may receive
            // only some of the keys.
            Log.e(TAG, "GetAPPInfo 예외", e);
            // 로그만 남김
        }

        return jsonObject.toString();
    }

    /**
     * Returns a JSON array string of {package, name, ver}, one entry per package whose name
     * contains "." plus filter. It returns "[]" when not initialised.
     */
    public static String GetApps(String filter) {
        if (mContext == null) return "[]";

        PackageManager pm = mContext.getPackageManager();
        String dotFilter = "." + filter;
        JSONArray arr = new JSONArray();

        // No null check is made on the returned list here, unlike GetList and SearchContents.
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);

        for(ApplicationInfo info : apps) {
            String pkg = info.packageName;
            // A package whose info lookup throws is silently dropped, so the array can be shorter
            // than the number of matching names.
            if(pkg != null && pkg.contains(dotFilter)) {
                try {
                    PackageInfo pkgInfo = pm.getPackageInfo(pkg, 0);
                    JSONObject item = new JSONObject();

                    item.put("package", pkg);
                    item.put("name", pm.getApplicationLabel(info).toString());
                    item.put("ver", pkgInfo.versionName);
                    arr.put(item);
                } catch(Exception ignore) {}
            }
        }
        return arr.toString();
    }

    /**
     * Returns each matching package as its own JSON object string, with the same six keys as
     * GetAPPInfo. This lets the caller receive a string array instead of one JSON document.
     */
    public static String[] SearchContents(String filter) {
        if (mContext == null) {
            Log.e(TAG, "SearchContents 호출 전 initialize()가 실행되지 않았습니다.");
            return new String[0];
        }

        PackageManager pm = mContext.getPackageManager();
        if (pm == null) {
            Log.e(TAG, "PackageManager를 가져올 수 없습니다.");
            return new String[0];
        }

        String dotFilter = "." + filter;

        List<String> packageList = new ArrayList<>();
        List<String> resultList = new ArrayList<>();

        // 컨텐츠 패키지 수집
        List<ApplicationInfo> appList = pm.getInstalledApplications(0);
        if (appList == null) {
            appList = new ArrayList<>(); // null-safe
        }

        for (ApplicationInfo info : appList) {
            // Null entries and null names are skipped before contains is called, so they cannot
            // throw.
            if (info == null || info.packageName == null) continue;
            if (info.packageName.contains(dotFilter)) {
                packageList.add(info.packageName);
            }
        }

        // 상세 정보 수집
        for (String packageName : packageList) {
            // Failures are handled per package: a package that cannot be looked up is logged and
            // omitted while the loop continues.
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);

                JSONObject job = new JSONObject();
                job.put("package", packageName);
                job.put("name", pm.getApplicationLabel(appInfo).toString());
                job.put("ver", pkgInfo.versionName);
                job.put("className", appInfo.className);
                job.put("activity", appInfo.manageSpaceActivityName);
                job.put("activityName", appInfo.name);

                resultList.add(job.toString());
            } catch (Exception e) {
                // 개별 패키지 오류는 전체 중단 없이 스킵
                Log.w(TAG, "SearchContents 중 예외: " + packageName, e);
            }
        }

        return resultList.toArray(new String[0]);
    }

    /**
     * Reports the current storage permission state to the game object and, if either permission is
     * missing, asks the user for both. It does nothing before initialize.
     */
    public static void CheckPermissions() {
        if(mContext == null) return;

        PackageManager packageManager = mContext.getPackageManager();
        String packageName = mContext.getPackageName();

        // checkPermission returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        int permissionWrite = packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", packageName);
        int permissionRead = packageManager.checkPermission("android.permission.READ_EXTERNAL_STORAGE", packageName);

        // The payload is "write,read" as raw ints. For example, "0,-1" means write is granted and
        // read is denied. It is sent before any request, so it reflects the state at the time of
        // this call.
        UnityPlayer.UnitySendMessage("FileManager", "OnPermissionResult", permissionWrite+","+permissionRead);

        // if permission failed, request permission
        if(permissionWrite != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED) {
            // Activity.requestPermissions exists only from API 23. On older releases nothing is
            // requested, since permissions there are granted at install time.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mContext.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" }, 1234);
            }
        }
    }

    /**
     * Launches a package through an "am start" command string and returns the connector's boolean.
     * It returns false when not initialised or when building or running the command throws.
     */
    public static boolean RunApp(String packageName) {
        if (mPackageListConn == null) return false;

        try {
            StringBuffer sb = new StringBuffer();
            sb.append("am start -a android.intent.action.MAIN -n ");
            // The quoted name and the following "/class" text form one shell word. For example,
            // 'a.b'/com.unity3d.player.UnityPlayerActivity becomes
            // a.b/com.unity3d.player.UnityPlayerActivity, so the target is always that activity
            // class inside the given package.
            sb.append(shellQuote(packageName));
            sb.append("/com.unity3d.player.UnityPlayerActivity -c android.intent.category.LAUNCHER");

            // Line breaks are stripped after quoting, so a newline inside an argument is removed
            // rather than kept inside the quotes.
            String cmd = sb.toString().replace("\n", "");
            return mPackageListConn.AppRun(cmd);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts a service in package str1 with the action str1 + ".START_SERVICE". It returns false
     * on any exception and true once the start call returns, which does not confirm that the
     * service is running.
     */
    public static boolean RunAppService(String str1, String str2) {
        try {
            Context ctx = UnityPlayer.currentActivity.getApplicationContext();

            // 서비스 인텐트 생성 (액션과 패키지로 대상 지정)
            Intent svcIntent = new Intent();
            // For example, str1 "a.b" gives the action "a.b.START_SERVICE". setPackage then limits
            // resolution to that package.
            svcIntent.setAction(str1 + ".START_SERVICE"); // 서비스가 이 액션을 처리하도록 설정
            svcIntent.setPackage(str1); // 패키지 설정

            // Android 버전에 따라 분기 처리
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 안드로이드 8.0 이상에서는 백그라운드 서비스 제한 문제를 해결하기 위해 startForegroundService 사용
                ctx.startForegroundService(svcIntent);
            } else {
                // 안드로이드 8.0 미만에서는 기존 startService 사용
                ctx.startService(svcIntent);
            }

            Log.d("RunAppService", "Service started via action: " + str1);
        } catch (Exception e) {
            Log.e("RunAppService", "Error: " + e.getMessage());
            return false;
        }

        return true;
    }

    public static String InstallerRun() {
        try {
            StringBuffer sb = new StringBuffer();
            String activity = "com.belrarix.autostart/com.belrarix.autostart.MainActivity";
            sb.append("am start -a android.intent.action.MAIN -n ");
            sb.append(activity);

            String cmd = sb.toString().replace("\n", "");

            // There is no null check on the connector here. Before initialize, the call throws and
            // the catch posts to the handler, which must then exist too.
            return mPackageListConn.RunIsProcess(cmd);
        } catch (Exception ex) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }

        return "Fail";
    }

    /**
     * This method and the three below only forward to the connector. They return false before
     * initialize, and otherwise return whatever the connector reports.
     */
    public static boolean writeExternalStorage(String packageName) {
        if(mPackageListConn != null)
            return mPackageListConn.SetPermission(packageName);

        return false;
    }

    /** @noinspection unused*/
    public static boolean setPermissionFine(String packageName) {
        if(mPackageListConn != null)
            return mPackageListConn.SetFineLocation(packageName);

        return false;
    }


    /** @noinspection unused*/
    public static boolean setPermissionCoarse(String packageName) {
        if(mPackageListConn != null)
            return mPackageListConn.SetCoarseLocation(packageName);

        return false;
    }

    public static boolean ReadExternalStorage(String packageName) {
        if(mPackageListConn != null)
            return mPackageListConn.SetReadPermission(packageName);

        return false;
    }

    /**
     * Moves the app's external data folder aside and uninstalls the package as one command. The
     * connector's result is discarded, and exceptions are only printed.
     */
    public static void DeleteApk(String packageName) {
        if (mPackageListConn != null) {
            try {
                StringBuffer sb = new StringBuffer();

                // data 폴더 이동 (필요 시)
                String dataPath = "/storage/emulated/0/Android/data/" + "com.belrarix.game" + packageName.substring(17);
                File dataDir = new File(dataPath);
                if (dataDir.exists()) {
                    // Joined with &&, so the uninstall runs only if the mv exits successfully.
                    // When the folder is absent, the command is just the uninstall.
                    sb.append("mv ").append(shellQuote(dataPath)).append(" /storage/emulated/0/ATS/Temp").append(" && ");
                }

                // 패키지 삭제
                sb.append("pm uninstall ").append(shellQuote(packageName));

                String cmd = sb.toString().replace("\n", "");
                mPackageListConn.AppRun(cmd);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the same command as DeleteApk but returns the connector's boolean. It returns false
     * before initialize or on any exception, including the substring failure for short names.
     */
    public static boolean DeleteApkComplete(String packageName) {
        if (mPackageListConn != null) {
            try {
                StringBuffer sb = new StringBuffer();

                // data 폴더 이동 (필요 시)
                String dataPath = "/storage/emulated/0/Android/data/" + "com.belrarix.game" + packageName.substring(17);
                File dataDir = new File(dataPath);
                if (dataDir.exists()) {
                    sb.append("mv ").append(shellQuote(dataPath)).append(" /storage/emulated/0/ATS/Temp").append(" && ");
                }

                // 패키지 삭제
                sb.append("pm uninstall ").append(shellQuote(packageName));

                String cmd = sb.toString().replace("\n", "");
                return mPackageListConn.AppRun(cmd);

            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static void RemoveConfig() {
        if(mPackageListConn != null) {
            try {
                mPackageListConn.RemoveConfig();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a chain of two uninstalls, two installs from the given file names and an activity
     * start, and returns the connector's output or "Fail".
     */
    public static String InstallStart(String sCaptureName, String sAutoName) {
        try {
            StringBuffer sb = new StringBuffer();

            // Every step is joined with &&, so each one runs only if the previous command exited
            // with success status. A failure stops the rest of the chain.
            sb.append("pm uninstall com.belrarix.smt")
                    .append(" && pm uninstall com.belrarix.autostart")
                    .append(" && pm install ").append(shellQuote("storage/usb3host/" + sCaptureName))
                    .append(" && pm install ").append(shellQuote("storage/usb3host/" + sAutoName))
                    .append(" && am start -a android.intent.action.MAIN -n com.belrarix.autostart/com.belrarix.autostart.MainActivity");

            String cmd = sb.toString().replace("\n", "");
            return mPackageListConn.RunIsProcess(cmd);
        } catch (Exception ex) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return "Fail";
    }

    /**
     * Runs the same two uninstalls as InstallStart, then installs the given path, which is used
     * exactly as passed.
     */
    public static String LauncherUpdaterInstall(String sLUName) {
        try {
            StringBuffer sb = new StringBuffer();

            sb.append("pm uninstall com.belrarix.smt")
                    .append(" && pm uninstall com.belrarix.autostart")
                    .append(" && pm install ").append(shellQuote(sLUName));

            String cmd = sb.toString().replace("\n", "");
            return mPackageListConn.RunIsProcess(cmd);
        } catch (Exception ex) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return "Fail";
    }

    /**
     * Moves a folder from the temp area back under Android/data. It is the reverse of
     * MoveDataToATS and is used by InstallAPK_Thread to restore data after reinstalling.
     */
    public static String MoveData(String sDataName) {
        if(mPackageListConn != null) {
            try {
                StringBuffer sb = new StringBuffer();

                String sPath = "/storage/emulated/0/ATS/Temp/"+sDataName;
                File dirFl = new File(sPath);

                if(dirFl.exists()) {
                    // The destination is the parent directory, so mv keeps the folder's own name.
                    // For example, ATS/Temp/p moves to Android/data/p.
                    sb.append("mv ").append(shellQuote(sPath)).append(" ")
                            .append("/storage/emulated/0/Android/data");
                }

                // If the source folder does not exist, the command stays an empty string, and that
                // empty string is still passed to the connector.
                String cmd = sb.toString().replace("\n", "");
                return mPackageListConn.RunIsProcess(cmd);
            } catch(Exception e) {
                Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
                mPackageListHandler.sendMessage(msg);
                return "Fail";
            }
        }

        Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
        mPackageListHandler.sendMessage(msg);
        return "Fail";
    }

    /**
     * Moves Android/data/<sDataName> to ATS/Temp/<sDataName>. The same empty-command case applies
     * when the source is missing.
     */
    public static String MoveDataToATS(String sDataName) {
        if(mPackageListConn != null) {
            try {
                StringBuffer sb = new StringBuffer();

                String sPathAndroid = "/storage/emulated/0/Android/data/"+sDataName;
                File androidDir = new File(sPathAndroid);
                String sPathATS = "/storage/emulated/0/ATS/Temp/"+sDataName;

                if(androidDir.exists()) {
                    sb.append("mv ").append(shellQuote(sPathAndroid)).append(" ")
                            .append(shellQuote(sPathATS));
                }

                String cmd = sb.toString().replace("\n", "");
                return mPackageListConn.RunIsProcess(cmd);
            } catch(Exception e) {
                Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
                mPackageListHandler.sendMessage(msg);
                return "Fail";
            }
        }

        Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
        mPackageListHandler.sendMessage(msg);
        return "Fail";
    }

    /**
     * Drops the static references and then kills this process, so nothing after killProcess should
     * be expected to run.
     */
    public static void AppQuit(){
        mContext = null;
        mPackageListConn = null;
        pm = null;

        System.runFinalization();

        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    /** @noinspection unused*/
    public static void AccessLocation() {
    }

    /** wrapping sytem reboot function*/
    public static void Reboot() {
        // The connector's result is ignored, and no value is returned.
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("reboot");

            String cmd = sb.toString().replace("\n", "");
            mPackageListConn.RunIsProcess(cmd);
        } catch(Exception ex) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
    }

    /**
     * wrapping of system cache drop command.
     * */
    public static void CleanRam() {
        // Delegates to the connector. Exceptions are printed, and the call does nothing before
        // initialize.
        if (mPackageListConn != null) {
            try {
                mPackageListConn.DropCaches();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Launches the LAUNCHER activity of a fixed package through "am start", with the same
     * connector and failure handling as InstallerRun.
     */
    public static String FactoryResetRun() {
        try {
            StringBuffer sb = new StringBuffer();
            String activity = "com.belrarix.FactoryReset/com.unity3d.player.UnityPlayerActivity -c android.intent.category.LAUNCHER";

            sb.append("am start -a android.intent.action.MAIN -n ");
            sb.append(activity);

            String cmd = sb.toString().replace("\n", "");
            return mPackageListConn.RunIsProcess(cmd);
        }catch(Exception ex) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }

        return "Fail";
    }

    /**
     * Sends key code 3, KEYCODE_HOME in the Android KeyEvent constants, through "input keyevent".
     */
    public static String GoToHome() {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("input keyevent 3");

            String cmd = sb.toString().replace("\n", "");
            return mPackageListConn.RunIsProcess(cmd);
        }catch(Exception ex) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return "Fail";
    }

    public static String InstallerClose() {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("am force-stop com.belrarix.autostart");

            String cmd = sb.toString().replace("\n", "");
            return mPackageListConn.RunIsProcess(cmd);
        }catch(Exception ex) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return "Fail";
    }

    public static String OldUpdaterDelete() {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("pm uninstall com.belrarix.updater");

            String cmd = sb.toString().replace("\n", "");
            return mPackageListConn.RunIsProcess(cmd);
        }catch(Exception ex) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return "Fail";
    }

    /**
     * Runs the data move and uninstall on a new thread, so the caller is not blocked. The result
     * always arrives later through UnitySendMessage to UpdateStartPage.DeleteApkComplete, never as
     * a return value.
     */
    public static void DeleteApk_Thread(final String sPackage) {
        if (mPackageListConn != null) {
            Thread deleteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StringBuffer sb = new StringBuffer();

                        // This uses the full package name as the folder name, unlike DeleteApk's
                        // substring-based path. Its "Fail" result, when the folder is missing,
                        // only posts a handler message and does not stop the uninstall.
                        MoveDataToATS(sPackage);

                        sb.append("pm uninstall ").append(shellQuote(sPackage));

                        String cmd = sb.toString().replace("\n", "");

                        String sUninstall = mPackageListConn.RunIsProcess(cmd);

                        // The raw connector output is forwarded. If no exception occurred, the
                        // message is sent whether or not the uninstall succeeded.
                        UnityPlayer.UnitySendMessage("UpdateStartPage", "DeleteApkComplete", sUninstall);
                    } catch (Exception e) {
                        UnityPlayer.UnitySendMessage("UpdateStartPage", "DeleteApkComplete", "Fail : "+e.toString());
                    }
                }
            });
            deleteThread.start();
        }
        else {
            UnityPlayer.UnitySendMessage("UpdateStartPage", "DeleteApkComplete", "Fail");
        }
    }

    /**
     * Installs an APK on a background thread. It parks the app's data folder, removes an existing
     * install, installs, deletes the APK only on success, restores the data, and reports
     * "package|Success" or "package|Fail: ..." to ContentsManager.ApkDownloadComplete.
     */
    public static void InstallAPK_Thread(String sName) {
        if (mPackageListConn == null) {
            Log.e("InstallAPK_Thread", "mPackageListConn이 null입니다.");
            UnityPlayer.UnitySendMessage("ContentsManager", "ApkDownloadComplete", "Fail");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The package name comes from the file name. For example, "/d/x_1.apk" gives the
                // fixed prefix plus "x_1", so the APK file name must match its package suffix for
                // the check and the data moves to target the right app.
                String packageName = "com.belrarix." + getFileNameWithoutExtension(sName);
                try {
                    // 1) OS 버전
                    sdkVer = Build.VERSION.SDK_INT;

                    // 1.5) 기존 데이터 폴더 이동 (필요 시)
                    // ⚠️ 주의: 이 부분은 '패키지 미설치' 상태에서도 실행됩니다.
                    // 경로에 해당 패키지의 데이터 폴더가 없으면 이 명령어는 아무 동작도 하지 않습니다.
                    MoveDataToATS(packageName);

                    Log.d("InstallAPK_Thread", "시작: apk=" + sName + "  apkName=" + packageName);

                    // 패키지 존재 체크 (쉘 파이프 없이 결과 문자열로 확인)
                    String listCmd = ("pm list packages " + shellQuote(packageName)).replace("\n", "");
                    Log.d("InstallAPK_Thread", "패키지 체크 명령어: " + listCmd);

                    // "pm list packages <name>" prints "package:..." lines for every package whose
                    // name contains the argument. Because contains is used, a longer name that
                    // includes packageName also counts as installed.
                    String listOut = mPackageListConn.RunIsProcessTest(listCmd);

                    // 결과값이 null이 아니고, packageName을 포함하고 있는지 확인
                    boolean exists = listOut != null && listOut.contains(packageName);

                    // 2) 이미 설치되어 있다면 제거
                    if (exists) {
                        // The uninstall result is not checked. The install that follows uses -r,
                        // so it can still succeed if the uninstall did not.
                        String cmdUninst = ("pm uninstall " + shellQuote(packageName)).replace("\n", "");
                        mPackageListConn.RunIsProcess(cmdUninst);
                        Log.d("InstallAPK_Thread", "기존 패키지 제거 완료: " + packageName);

                        // 안정성을 위해 제거 후 아주 잠깐 대기
                        try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                    }

                    // 3) APK 설치 명령어 생성 (따옴표로 경로 감싸기)
                    String cmd = ("pm install -r " + shellQuote(sName)).replace("\n", "");
                    Log.d("InstallAPK_Thread", "설치 명령어: " + cmd);

                    // 4) 설치 실행
                    String instOut = mPackageListConn.RunIsProcess(cmd);

                    // 설치 결과 로그 확인용
                    String clean = (instOut == null) ? "" : instOut.replace("\r", "").trim();
                    Log.d("InstallAPK_Thread", "설치 결과: [" + clean + "]");

                    // Matching is case-insensitive on the trimmed output. Any output containing
                    // "success", even inside an error text, counts as success.
                    boolean success = clean.toLowerCase().contains("success");

                    // 5) 성공 시에만 파일 삭제. 실패 시 파일 보존.
                    if (success) {
                        // The APK is removed only after a successful install, so a failed file
                        // stays on disk and can be retried.
                        String sDelRm = ("rm " + shellQuote(sName)).replace("\n", "");
                        mPackageListConn.RunIsProcess(sDelRm);
                        Log.d("InstallAPK_Thread", "설치 성공 → APK 파일 삭제 완료: " + sName);
                    } else {
                        Log.w("InstallAPK_Thread", "설치 실패 → APK 파일 유지: " + sName);
                    }

                    // 6) 기존 데이터 복구 로직
                    MoveData(packageName);

                    // 7) 완료 메시지 전송
                    UnityPlayer.UnitySendMessage(
                            "ContentsManager",
                            "ApkDownloadComplete",
                            packageName + "|" + (success ? "Success" : ("Fail: " + clean))
                    );

                } catch (Exception e) {
                    // The data folder moved earlier is not restored on this path, because the
                    // exception skips MoveData.
                    Log.e("InstallAPK_Thread", "설치 실패: " + e);
                    UnityPlayer.UnitySendMessage("ContentsManager", "ApkDownloadComplete", packageName + "|Fail: " + e.toString());
                }
            }
        }).start();
    }

    /**
     * Installs synchronously and returns "Success", "Install failed: <output>", "APK file not
     * found", "Thread interrupted", "Error: <message>" or "Connection null". It also posts what 21
     * or 22 to the handler.
     */
    public static String InstallAPK(final String apkPath) {
        if (mPackageListConn != null) {
            try {
                // pm install 명령어 실행
                sdkVer = Build.VERSION.SDK_INT;
                String packageName = "com.belrarix." + getFileNameWithoutExtension(apkPath);

                Log.d("InstallAPK", "Target package: " + packageName);

                // 1. 먼저 패키지가 설치되어 있는지 확인
                String checkCommand = "pm list packages | grep " + shellQuote(packageName);
                // The grep pipeline treats any non-empty output as installed. For example,
                // "package:<name>.sub" also matches.
                String checkResult = mPackageListConn.RunIsProcessTest(checkCommand);

                // 2. 이미 설치되어 있다면 제거
                if (checkResult != null && !checkResult.trim().isEmpty()) {
                    Log.d("InstallAPK", "Package already installed. Uninstalling...");

                    String uninstallCommand = "pm uninstall " + shellQuote(packageName);
                    String uninstallResult = mPackageListConn.RunIsProcess(uninstallCommand);

                    // An uninstall failure is only logged, and the install below is still
                    // attempted with -r.
                    if (uninstallResult != null && uninstallResult.contains("Success")) {
                        Log.d("InstallAPK", "Uninstall successful");
                    } else {
                        Log.e("InstallAPK", "Uninstall failed: " + uninstallResult);
                        // 제거 실패해도 설치 시도 (덮어쓰기 시도)
                    }

                    // 제거 후 잠시 대기 (시스템 안정화)
                    Thread.sleep(1000);
                }

                // 3. APK 파일이 존재하는지 확인
                String fileCheckCommand = "ls " + shellQuote(apkPath);
                // ls prints the path when the file exists. Empty output or "No such file" returns
                // early, before anything is installed.
                String fileCheckResult = mPackageListConn.RunIsProcessTest(fileCheckCommand);

                // By this point, an existing install may already have been removed, so an early
                // return here can leave the app uninstalled.
                if (fileCheckResult == null || fileCheckResult.trim().isEmpty() ||
                        fileCheckResult.contains("No such file")) {
                    Log.e("InstallAPK", "APK file not found: " + apkPath);
                    return "APK file not found";
                }

                // 4. 이제 설치 실행
                String command;
                // From API 24, -t also allows test-only APKs and -g grants all runtime permissions
                // at install. rm follows &&, so the file is deleted only when pm exits
                // successfully.
                if (sdkVer >= Build.VERSION_CODES.N) { // Android 7.0 이상
                    command = "pm install -r -t -g " + shellQuote(apkPath) + " && rm " + shellQuote(apkPath);
                } else {
                    command = "pm install -r " + shellQuote(apkPath) + " && rm " + shellQuote(apkPath);
                }

                Log.d("InstallAPK", "Installing APK: " + command);
                String result = mPackageListConn.RunIsProcess(command);

                // 성공 여부 확인
                if (result != null && result.contains("Success")) {
                    Log.d("InstallAPK", "Installation successful");
                    Message msg = mPackageListHandler.obtainMessage(21, 0, 0, "Success");
                    mPackageListHandler.sendMessage(msg);
                    return "Success";
                } else {
                    Log.e("InstallAPK", "Installation failed: " + result);

                    // 실패 시 APK 파일 삭제
                    String deleteCommand = "rm " + shellQuote(apkPath);
                    // A failed install deletes the APK as well, so it cannot be retried without
                    // downloading it again.
                    mPackageListConn.RunIsProcess(deleteCommand);

                    Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Install failed: " + result);
                    mPackageListHandler.sendMessage(msg);
                    return "Install failed: " + result;
                }

            } catch (InterruptedException e) {
                // Only Thread.sleep above can throw this. The interrupt flag is not restored.
                Log.e("InstallAPK", "Thread interrupted", e);
                Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Thread interrupted");
                mPackageListHandler.sendMessage(msg);
                return "Thread interrupted";

            } catch (Exception e) {
                Log.e("InstallAPK", "Installation error", e);
                Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Error: " + e.getMessage());
                mPackageListHandler.sendMessage(msg);
                return "Error: " + e.getMessage();
            }
        } else {
            Log.e("InstallAPK", "Package connection is null");
            if (mPackageListHandler != null) {
                Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Connection null");
                mPackageListHandler.sendMessage(msg);
            }
            return "Connection null";
        }
    }

    /**
     * Returns "" when pm path prints at least one "package:" line. Any other outcome returns
     * "Package <name> was not found", including empty output, error text, unexpected output and
     * exceptions.
     */
    public static String ProbePackageOrNotFound(String packageName) {
        // 1. 컨덱션 체크
        if (mPackageListConn == null) {
            // 재초기화 시도
            initialize();
        }

        try {
            // 2. 명령어 실행 (결과 문자열 반환)
            // pm path는 패키지가 없으면 아무것도 출력하지 않거나, "Error: Package ... was not found"를 출력함
            String cmd = ("pm path " + shellQuote(packageName)).replace("\n", "");
            // If initialize could not create the connector, this call throws, and the catch turns
            // that into the not-found message.
            String output = mPackageListConn.RunIsProcessTest(cmd);

            if (output == null) output = "";
            output = output.trim();

            // 3. 결과 검증
            // (1) 결과가 아예 없거나 비어있으면 -> 실패 메시지 반환
            if (output.isEmpty()) {
                return "Package " + packageName + " was not found";
            }

            // (2) 명시적인 에러 메시지가 포함되어 있으면 -> 실패 메시지 반환
            String lowerOutput = output.toLowerCase();
            // The match is case-insensitive, so "Error: Package x was not found" and "Unknown
            // package: x" both fail the probe.
            if (lowerOutput.contains("not found") ||
                    lowerOutput.contains("unknown package") ||
                    lowerOutput.contains("no packages")) {
                return "Package " + packageName + " was not found";
            }

            // (3) 정상적으로 경로가 반환되었는지 확인 ("package:" 로 시작해야 함)
            // 줄바꿈으로 여러 줄이 올 수 있으므로 split하여 확인
            String[] lines = output.split("\n");
            // Lines are trimmed before the prefix test, so leading spaces or a trailing carriage
            // return on a line do not hide a valid "package:" entry.
            boolean isValidPath = false;

            for (String line : lines) {
                // pm path 출력 형식: "package:/data/app/..." 또는 "package:/system/..."
                if (line.trim().startsWith("package:")) {
                    isValidPath = true;
                    break;
                }
            }

            if (!isValidPath) {
                // 유효한 path 형식이 없는데 에러 메시지도 없다면, 일단 안전하게 실패 처리
                return "Package " + packageName + " was not found";
            }

            return "";
        } catch (Exception e) {
            return "Package " + packageName + " was not found";
        }
    }

    /**
     * Returns the last dot segment of the last slash segment. For example, "src/a.b.c" gives "c",
     * and "a/" gives "a" because split drops trailing empty strings. A string with no slash or dot
     * is returned whole.
     */
    public static String getLastSegmentOfPackage(String str) {
        String[] strings = str.split("/");
        String packageName = strings[strings.length - 1]; // 소스 폴더 이름
        String[] segments = packageName.split("\\.");
        return segments[segments.length - 1];
    }

    /**
     * Wraps s in single quotes and turns each embedded quote into '\'' (close quote, escaped
     * quote, reopen). For example, it's becomes 'it'\''s', which a POSIX shell reads back as the
     * original single word.
     */
    public static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Returns the file name without its last extension.
     */
    public static String getFileNameWithoutExtension(String pathLike) {
        // "/path/To/com.belrarix.game_1.02.apk" → "com.belrarix.game_1.02"
        int slash = pathLike.lastIndexOf('/');
        String name = (slash >= 0) ? pathLike.substring(slash + 1) : pathLike;
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot intact. For example, ".apk" stays ".apk",
        // "a.b.apk" becomes "a.b", and a name without a dot is returned unchanged.
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    /**
     * Overload of InstallAPK_Thread that removes an existing install only when isChecked is true.
     * It reports the raw install output, or "Fail", to ContentsManager.ApkDownloadComplete.
     */
    public static void InstallAPK_Thread(String apkPath, boolean isChecked) {
        if (mPackageListConn != null) {
            Thread installThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StringBuffer sbCmd = new StringBuffer();
                        String packageName = "com.belrarix." + getFileNameWithoutExtension(apkPath);

                        // checked: remove an installed copy first
                        if (isChecked) {
                            // sbCmd is still empty here. It is replaced with a new buffer before
                            // the install command, so the check text never leaks into that
                            // command.
                            String checkCmd = sbCmd.append("pm list packages | grep ").append(shellQuote(packageName)).toString().replace("\n", "");
                            String checkResult = mPackageListConn.RunIsProcessTest(checkCmd);

                            // No trim is applied here. Output made only of whitespace would still
                            // count as installed.
                            if (checkResult != null && !checkResult.isEmpty()) {
                                StringBuffer sbUninstCmd = new StringBuffer();
                                sbUninstCmd.append("pm uninstall ").append(shellQuote(packageName));
                                String uninstallCmd = sbUninstCmd.toString().replace("\n", "");
                                mPackageListConn.RunIsProcess(uninstallCmd);
                            }
                        }

                        // Without -r, installing over a kept existing copy can fail when isChecked
                        // is false.
                        sbCmd = new StringBuffer();
                        sbCmd.append("pm install ").append(shellQuote(apkPath)).append(" && rm ").append(shellQuote(apkPath));
                        String installCmd = sbCmd.toString().replace("\n", "");
                        String installResult = mPackageListConn.RunIsProcess(installCmd);

                        // The message carries the unmodified connector output, not "Success" or
                        // "Fail", so the receiver must parse pm's text itself.
                        UnityPlayer.UnitySendMessage("ContentsManager", "ApkDownloadComplete", installResult);
                    } catch (Exception e) {
                        // Failure is reported twice: to the handler as what 22, and to the game
                        // object as "Fail".
                        Message msgFail = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
                        mPackageListHandler.sendMessage(msgFail);
                        UnityPlayer.UnitySendMessage("ContentsManager", "ApkDownloadComplete", "Fail");
                    }
                }
            });
            installThread.start();
        }
        else {
            if (mPackageListHandler != null) {
                Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
                mPackageListHandler.sendMessage(msg);
            }
            UnityPlayer.UnitySendMessage("ContentsManager", "ApkDownloadComplete", "Fail");
        }
    }
}

/*
 * Runs the library's public static entry points from a plain text script, the way Unity would call
 * them, with no device. main puts the script path in the unity.calls property and runs the single
 * JUnit test. run builds the activity and sets up scan results, installed packages and a data
 * partition. For each script line it resolves the class through PACKAGES with find, converts the
 * words with arguments and invokes the method. Between calls runLooper drains the main looper, so
 * Unity messages posted by other threads print in order with the results.
 */
package com.belrarix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.belrarix.nativeuart.nativeuart.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Does Unity's part under Robolectric: opens MainActivity as UnityPlayer.currentActivity, then
 * calls the library's public static methods as a calls file lists them, one a line:
 * "Class method arg…", or "wait MS". Return values are printed after "=", Unity messages as
 * UnityPlayer prints them. The calls file is the system property unity.calls, else the
 * first argument, else example/calls.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Prefixes tried in order by find; each ends in a dot so that a bare class name from the
     * script, such as StaticWifi, completes it.
     */
    private static final String[] PACKAGES = {
            "com.belrarix.nativeuart.nativeuart.", "com.belrarix.nativeuart.Wifi.",
            "com.belrarix.nativeuart.StaticWifi.", "com.belrarix.nativeuart.Storage.",
            "com.belrarix.nativeuart.packageList."};

    public static void main(String[] args) {
        if (System.getProperty("unity.calls") == null) {
            System.setProperty("unity.calls", args.length > 0 ? args[0] : "example/calls.txt");
        }
        int failures = 0;
        // The test runs in this process; each failure's stack trace goes to stderr, and any
        // failure makes the exit code 1.
        for (Failure failure : JUnitCore.runClasses(UnityExample.class).getFailures()) {
            System.err.println(failure.getTrace());
            failures++;
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The library reaches the activity only through UnityPlayer.currentActivity, so it must be
        // built and resumed before any script line runs.
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        setUpDevice(UnityPlayer.currentActivity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")))) {
            // A blank line yields one empty word, which the next check skips along with lines
            // starting with #.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("wait")) {
                runLooper(Long.parseLong(words[1]));
                continue;
            }
            // The words after class and method fix the overload; "StaticWifi ConnectAP Arcade"
            // gives a count of 1, and Arcade becomes the String argument.
            Method method = find(words[0], words[1], words.length - 2);
            Object result = method.invoke(null, arguments(method, Arrays.copyOfRange(words, 2, words.length)));
            // Void prints nothing, arrays print one "= [i] value" per element or "= (none)", and
            // anything else, null included, prints its string form.
            if (method.getReturnType() == void.class) {
                // nothing returned
            } else if (result != null && result.getClass().isArray()) {
                if (Array.getLength(result) == 0) {
                    System.out.println("= (none)");
                }
                for (int i = 0; i < Array.getLength(result); i++) {
                    System.out.println("= [" + i + "] " + Array.get(result, i));
                }
            } else {
                System.out.println("= " + result);
            }
            // Even a zero wait idles the looper once, so what the call posted is delivered before
            // the next line is echoed.
            runLooper(0);
        }
    }

    /** What a device would have around it: two access points, installed games, a data partition. */
    private static void setUpDevice(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                accessPoint("Office", "[WPA2-PSK-CCMP][ESS]", -72), accessPoint("Arcade", "[ESS]", -45)));
        install(context, "com.belrarix.game1", "com.belrarix.game2", "com.example.notes");
        // With 4096-byte blocks, 16777216 blocks are 64 GiB in all and 8388608 blocks are 32 GiB
        // free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16777216, 8388608, 8388608);
    }

    /** Installs apps of these packages, version 1.0, in Robolectric's PackageManager. */
    public static void install(Context context, String... packageNames) {
        for (String name : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionName = "1.0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
    }

    public static ScanResult accessPoint(String ssid, String capabilities, int level) {
        // level is the signal in dBm; less negative means stronger.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    /** The public static method of that name whose parameters, Contexts aside, number count. */
    private static Method find(String className, String methodName, int count) throws Exception {
        // The first package that has the class decides: a method missing there throws
        // NoSuchMethodException without trying later packages.
        for (String pkg : PACKAGES) {
            Class<?> cls;
            try {
                cls = Class.forName(pkg + className);
            } catch (ClassNotFoundException e) {
                continue;
            }
            // Context parameters aren't counted because arguments fills them with the activity, so
            // (Context, String) matches one word; among overloads with equal counts, getMethods'
            // first match wins.
            for (Method method : cls.getMethods()) {
                int words = 0;
                for (Class<?> type : method.getParameterTypes()) {
                    words += Context.class.isAssignableFrom(type) ? 0 : 1;
                }
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers()) && words == count) {
                    return method;
                }
            }
            throw new NoSuchMethodException(className + "." + methodName + " with " + count + " argument(s)");
        }
        throw new ClassNotFoundException(className);
    }

    /** A Context parameter gets the activity; int, boolean and String come from the words. */
    private static Object[] arguments(Method method, String[] words) {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // word moves only on non-Context parameters; for (Context, String, int) and words "a 3",
        // args are activity, "a", 3.
        int word = 0;
        for (int i = 0; i < types.length; i++) {
            if (Context.class.isAssignableFrom(types[i])) {
                args[i] = UnityPlayer.currentActivity;
            } else {
                String text = words[word++];
                // Integer.valueOf throws on non-numeric text, Boolean.valueOf gives true only for
                // "true" in any case, and other types receive the String itself.
                args[i] = types[i] == int.class ? Integer.valueOf(text)
                        : types[i] == boolean.class ? Boolean.valueOf(text) : text;
            }
        }
        return args;
    }

    /** Runs what other threads post to the main looper, for at least the given time. */
    private static void runLooper(long millis) throws InterruptedException {
        // The do-while idles at least once; the 10 ms sleep lets background threads post before
        // the next round.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}

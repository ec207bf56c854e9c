/*
 * Returns the path of every entry directly under /dev, device or not, in the order File.listFiles
 * gives.
 */
package com.belrarix.nativeuart.nativeuart;

import java.io.File;

/**
 * Lists the device nodes.
 */
public class UartFinder {
    //"/dev" 아래 모든 장치 경로
    public String[] getAllDevicesPath() {
        File[] files = new File("/dev").listFiles();
        // listFiles gives null when /dev can't be listed; an empty array is returned then.
        if (files == null) {
            return new String[0];
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        return paths;
    }
}

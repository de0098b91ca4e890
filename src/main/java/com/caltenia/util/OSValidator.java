/*
 * Reads the os.name property once at class load, lower-cased, and answers the Windows and Linux
 * checks by substring match ("win", "nux") on it.
 */
package com.caltenia.util;

public final class OSValidator {

    private static final String OS = System.getProperty("os.name").toLowerCase();
    private static final boolean IS_WINDOWS = OS.indexOf("win") >= 0;
    private static final boolean IS_LINUX = OS.indexOf("nux") >= 0;

    public static String getOS() {
        return OS;
    }

    public static boolean isWindows() {
        return IS_WINDOWS;
    }

    public static boolean isLinux() {
        return IS_LINUX;
    }

    private OSValidator() {
    }

}

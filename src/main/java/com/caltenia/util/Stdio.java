/*
 * Loads the Stdio native library once, using the "_x64" variant on 64-bit systems, and exposes a
 * native call that disables the standard stream buffers.
 */
package com.caltenia.util;

public final class Stdio {

	private static boolean libLoaded = false;

	static {
        String libName = "Stdio";
        try {
            if (SystemUtils.is64bit()) {
                libName += "_x64";
            }
            System.loadLibrary(libName);
            libLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            System.err.println("failed to load " + libName + " library: " + e.getMessage());
        }
    }

	private Stdio() {
		// Prevent instantiation.
	}

	public static void disableStdBuffers() {
		// If loading failed, this does nothing, so callers need no check of their own.
		if (libLoaded) {
			implDisableStdBuffers();
		}
	}
	
	public static native void implDisableStdBuffers();
}

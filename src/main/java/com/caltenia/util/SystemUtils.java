/*
 * Detects from system properties whether the JVM runs 64-bit or on x86-64, and maps the
 * architecture to a suffix string; main exposes both through its exit code or standard output.
 */
package com.caltenia.util;

public final class SystemUtils {

	private SystemUtils() {
	}

	public static boolean isAmd64() {
		String arch = System.getProperty("os.arch", "unknown");
		String datamodel = System.getProperty("sun.arch.data.model");

		// A 64-bit data model with an os.arch of "x86" also counts as x86-64.
		if ("x86_64".equalsIgnoreCase(arch) || "amd64".equalsIgnoreCase(arch)
				|| ("x86".equalsIgnoreCase(arch) && "64".equals(datamodel)))
			return true;

		return false;
	}

	public static boolean is64bit() {
		String datamodel = System.getProperty("sun.arch.data.model");
		if ("64".equals(datamodel) || isAmd64())
			return true;
		else
			return false;
	}

	public static void main(String[] args) {
		// Exit code 0 means 64-bit, 1 means not.
		if ("--is64bit".equalsIgnoreCase(args[0])) {
			if (is64bit())
				System.exit(0);
			else
				System.exit(1);
		}

		if ("--archSuffix".equalsIgnoreCase(args[0])) {
			System.out.print(archSuffix());
		}

	}

	public static String archSuffix() {
		String arch = System.getProperty("os.arch", "unknown");
		// Any os.arch other than arm, aarch64 or an x86-64 name falls back to "-i386".
		if ("arm".equals(arch))
			return "-arm";
		else if ("aarch64".equals(arch))
			return "-aarch64";
		else if (SystemUtils.isAmd64())
			return "-amd64";
		else
			return "-i386";
	}
}

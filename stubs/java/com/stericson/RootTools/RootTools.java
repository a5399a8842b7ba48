// Stand-in for the RootTools library (com.stericson.RootTools.RootTools), which Maven Central does
// not serve. Tells whether the device is rooted: whether an su binary exists in a directory of
// PATH or in one of the places root kits put it.
package com.stericson.RootTools;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public final class RootTools {

	private static final String[] SU_DIRS = { "/system/bin", "/system/xbin", "/sbin", "/system/sbin",
			"/su/bin", "/system/su.d", "/vendor/bin", "/data/local/xbin", "/data/local/bin", "/data/local" };

	private static Boolean sRootAvailable;

	private RootTools() {
	}

	/**
	 * useCache true may answer from an earlier search; false always searches again.
	 */
	public static synchronized boolean isRootAvailable(boolean useCache) {
		if (useCache && sRootAvailable != null) {
			return sRootAvailable;
		}
		Set<String> dirs = new LinkedHashSet<String>();
		String path = System.getenv("PATH");
		if (path != null) {
			for (String d : path.split(File.pathSeparator)) {
				if (d.length() > 0) {
					dirs.add(d);
				}
			}
		}
		for (String d : SU_DIRS) {
			dirs.add(d);
		}
		boolean found = false;
		for (String d : dirs) {
			File su = new File(d, "su");
			if (su.isFile()) {
				found = true;
				break;
			}
		}
		sRootAvailable = found;
		return found;
	}
}

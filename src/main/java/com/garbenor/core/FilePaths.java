package com.garbenor.core;

import java.io.File;

/**
 * Folders the framework writes to; apps add their own in a subclass.
 */
public class FilePaths {

	public FilePaths() {
	}

	/**
	 * Folder for photos taken with the camera before they are used; ends with a separator.
	 * The system may clear it.
	 */
	public static String getCameraTempFolderPath() {
		XApplication app = XApplication.getApplication();
		File base = app.getExternalCacheDir();
		if (base == null) {
			base = app.getCacheDir();
		}
		File folder = new File(base, "camera");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.getAbsolutePath() + File.separator;
	}
}

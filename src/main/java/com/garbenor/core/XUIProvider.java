package com.garbenor.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Starts the system screens the framework needs; apps may override it (see
 * XApplication.onCreateUIProvider).
 */
public class XUIProvider {

	/**
	 * Starts the camera to take a photo into the file at path.
	 */
	public void launchCameraPhoto(Activity a, String path, int requestCode) {
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		a.startActivityForResult(it, requestCode);
	}
}

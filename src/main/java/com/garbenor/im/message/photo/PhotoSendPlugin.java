package com.garbenor.im.message.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.garbenor.core.FilePaths;
import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.IMGlobalSetting;
import com.garbenor.im.ui.SendPlugin;
import com.garbenor.library.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends a photo chosen from the albums, or taken with the camera, as a photo message.
 */
public class PhotoSendPlugin extends SendPlugin {

	private static final int REQUESTCODE_ALBUM	= 0x7a1;
	private static final int REQUESTCODE_CAMERA	= 0x7a2;

	private final boolean	mCamera;
	private String			mCameraPath;

	public PhotoSendPlugin(boolean bCamera) {
		super(getText(bCamera ? R.string.photograph : R.string.choose_from_albums), R.drawable.chat_img);
		mCamera = bCamera;
	}

	private static String getText(int resId) {
		XApplication app = XApplication.getApplication();
		return app == null ? "" : app.getString(resId);
	}

	@Override
	public int getSendType() {
		return SENDTYPE_LAUNCHACTIVITY;
	}

	@Override
	public int getLaunchActivityRequestCode() {
		return mCamera ? REQUESTCODE_CAMERA : REQUESTCODE_ALBUM;
	}

	@Override
	public void startActivityForResult(Activity activity, int requestCode, Bundle b) {
		if (mCamera) {
			mCameraPath = FilePaths.getCameraTempFolderPath() + System.currentTimeMillis() + ".jpg";
			XApplication.getUIProvider().launchCameraPhoto(activity, mCameraPath, requestCode);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public XMessage onActivityResult(int resultCode, int requestCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || requestCode != getLaunchActivityRequestCode()) {
			return null;
		}
		String path = null;
		if (mCamera) {
			if (mCameraPath != null && new File(mCameraPath).isFile()) {
				path = mCameraPath;
			}
		} else if (data != null && data.getData() != null) {
			path = copyToFile(data.getData());
		}
		if (path == null) {
			return null;
		}
		XMessage xm = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(), XMessage.TYPE_PHOTO);
		xm.setFilePath(path);
		return xm;
	}

	/**
	 * Copies the chosen picture into the app's own folder, so the message keeps it.
	 */
	private static String copyToFile(Uri uri) {
		String path = FilePaths.getCameraTempFolderPath() + System.currentTimeMillis() + ".jpg";
		InputStream is = null;
		OutputStream os = null;
		try {
			is = XApplication.getApplication().getContentResolver().openInputStream(uri);
			if (is == null) {
				return null;
			}
			os = new FileOutputStream(path);
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
			return path;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public XMessage onCreateXMessage() {
		return null;
	}

	@Override
	public boolean isHideEditPullUpView() {
		return true;
	}
}

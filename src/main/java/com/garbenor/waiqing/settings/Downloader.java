/*
 * Downloads one file from a URL into a directory, naming it after the text following the URL's
 * last slash. download() runs synchronously on the calling thread. It reads the content length,
 * moves the target file to a ".td" temporary name, streams the body into it in 1024-byte chunks,
 * then renames it back to the final path. Progress, completion and failure go to the listener
 * given through setListener. stop() ends the read loop at the next chunk boundary.
 */
package com.garbenor.waiqing.settings;

import android.content.Context;

import com.garbenor.waiqing.utils.WUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Downloader {

	/**
	 * Stays -1 until download() reads the Content-Length header, and a -1 there aborts the
	 * download.
	 */
	int fileSize = -1;
	DownloadProgressListener listener;

	private static final int BUFFER_SIZE = 1024;

	String downloadUrl;// 下载路径
	Context context;
	File mApkFile;
	private static final String TAG = "Downloader";

	public Downloader(Context context, String downloadUrl,
			File apkDir, int threadNum) {
		this.downloadUrl = downloadUrl;
		this.context = context;
		// A URL ending in "/a.apk" gives "a.apk". With no slash, lastIndexOf returns -1, so the
		// whole URL becomes the name.
		mApkFile = new File(apkDir, getFileName());
	}

	private String getFileName() {
		return downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
	}
	/**
	 * Checked before each read. After a stop, the streams are still closed and the file renamed,
	 * but a short byte count is reported as failure.
	 */
	private boolean stop=false;
	/**
	 * 下载文件
	 * @return 下载大小
	 */
	public int download()  {
		HttpURLConnection http = null;
		int downLength = 0;
		String apkFilePath = null;
		try {
			URL url = new URL(downloadUrl);
			try {
				http = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (http != null) {
				fileSize = http.getContentLength();
			}
			// Also -1 when no connection was opened, since fileSize keeps its initial value.
			if (fileSize == -1) {
				if (listener != null)
					listener.onHttpException(new IOException("fileSize -1"));
				return -1;
			}
			WUtils.logd(TAG, "download::  fileSize->" + fileSize);
			InputStream is = null;
			try {
				is = http.getInputStream();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			String tempFilePath = mApkFile.getAbsolutePath() + ".td";
			WUtils.logd(TAG, "tempFilePath " + tempFilePath);
			File tempFile = new File(tempFilePath);
			// A leftover temp file is removed so the rename below can take its place.
			if (tempFile.exists()) {
				tempFile.delete();
			}
			if (!mApkFile.exists()) {
				try {
					mApkFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			apkFilePath = mApkFile.getAbsolutePath();
			// If the rename fails, mApkFile keeps the final path and bytes are written there
			// directly.
			boolean ret=mApkFile.renameTo(tempFile);
			if(ret){
				mApkFile=tempFile;
			}
			WUtils.logd(TAG, "startdownload  rename to temp ret "+ret);
			
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(mApkFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			byte[] buffer = new byte[BUFFER_SIZE];
			int offset = 0;
			try {
				if (is != null && fos != null) {
					while (!stop&&(offset = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
						fos.write(buffer, 0, offset);
						downLength += offset;
						if (listener != null) {
							listener.onDownloadSize(downLength);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			http.disconnect();
			
			if (apkFilePath != null) {
				// Moves the temp file back to the final name. If the first rename failed, this
				// renames the file onto itself.
				ret=mApkFile.renameTo(new File(apkFilePath));
				WUtils.logd(TAG, "download finish and rename to official ret "+ret);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// Success needs the byte count to equal Content-Length. For example, 3072 bytes read of
		// 10000 counts as a failure.
		if (listener != null && fileSize != -1 && fileSize == downLength) {
			if (apkFilePath != null) {
				File apk = new File(apkFilePath);
				if (apk.exists()) {
					listener.onDownloadFinish(apkFilePath);
				} else {
					listener.onDownloadFinish(mApkFile.getAbsolutePath());
				}
			} else {
				listener.onDownloadFinish(mApkFile.getAbsolutePath());
			}
		} else {
			listener.onHttpException(new Exception("download fail"));
		}
		// Bytes written, or -1 only when the size was unknown.
		return downLength;
	}

	public void setListener(DownloadProgressListener listener) {
		this.listener = listener;
	}

	public int getFileSize() {
		return fileSize;
	}
	
	public void stop(){
		this.stop=true;
	}

	public interface DownloadProgressListener {
		void onDownloadSize(int size);

		void onDownloadFinish(String filePath);

		void onHttpException(Exception e);
	}
}

package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.garbenor.core.EventManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runner of EventCode.HTTP_Download: params are the file's url and the local path to save it to.
 * Reports progress in percent and stops when the event is cancelled; a stopped or failed
 * download leaves no file behind.
 */
public class DownloadRunner implements EventManager.OnEventRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		String url = (String) event.getParamAtIndex(0);
		String path = (String) event.getParamAtIndex(1);
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		File temp = new File(path + ".tmp");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20 * 1000);
		conn.setReadTimeout(30 * 1000);
		try {
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			long total = conn.getContentLength();
			long done = 0;
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(temp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) != -1) {
					if (event.isCancel()) {
						return;
					}
					os.write(buf, 0, n);
					done += n;
					if (total > 0) {
						event.setProgress((int) (done * 100 / total));
					}
				}
			} finally {
				os.close();
				is.close();
			}
			if (file.exists()) {
				file.delete();
			}
			event.setSuccess(temp.renameTo(file));
		} finally {
			conn.disconnect();
			temp.delete();
		}
	}
}

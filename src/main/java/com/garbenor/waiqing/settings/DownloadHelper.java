/*
 * Downloads an update file named by a CheckUpdate.Reply into a fixed directory on external storage
 * and relays progress and outcome to one registered DownloadListener through a shared instance.
 * The reply must be set with setReply first, because download, getFilePath and isMustUpdate all
 * read mReply fields. download starts an AsyncTask only when none is held. That task builds a
 * Downloader, turns byte counts into percentages, and reports through the internal
 * mDownloadListener. After the task ends, reset clears downloader and task so a later call can
 * start again. status and the static background flag are shared state exposed through getters.
 */
package com.garbenor.waiqing.settings;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.utils.WUtils;

import java.io.File;

/**
 * Description: 下载的帮助类,保证同一时间同一程序文件只能下载一次
 */
public class DownloadHelper {
	protected final String TAG = "DownloadHelper";
	/**
	 * Ends with a separator and is built once at class load, so WQApplication.getApplication()
	 * must already return the application by then.
	 */
	protected static final String APK_SAVE_DIR = Environment
			.getExternalStorageDirectory().getPath()
			+ File.separator
			+ "waiqing"
			+ File.separator
			+ "data"
			+ File.separator
			+ WQApplication.getApplication().getPackageName()
			+ File.separator + "Download" + File.separator;
	
	/**
	 * Starts at STATUS_PREPARE and is set to STATUS_RUNNING by the background task just before
	 * downloading; isDownloading compares against that value.
	 */
	private int status=STATUS_PREPARE;
	public static final int STATUS_PREPARE = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_STOPPED = 2;
	/**
	 * Static, so it is shared across instances; it is cleared when the Downloader reports a
	 * finished download.
	 */
	private static boolean isRunningBackground = false;

	private static DownloadHelper instance = null;
	private static Object lock = new Object();
	private Downloader downloader;
	private AsyncTask<String, Integer, Integer> task;
	Dialog dialog;
	TextView textView;
	ProgressBar progressBar;
	TextView cancel;
	TextView background;
	Downloader.DownloadProgressListener listener;
	DownloadListener mCallback; 

	public void setStatus(int status){
		WUtils.logd(TAG, "setSstatus "+status);
		this.status=status;
	}
	public int getStatus(){
		WUtils.logd(TAG, "getStatus "+status);
		return status;
	}

	/**
	 * Lazy creation with a second null check inside the lock, so concurrent first callers end up
	 * with one instance.
	 */
	public static DownloadHelper getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new DownloadHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * Logs each event and forwards it to mCallback when one is set. The progress field keeps the
	 * last percentage so only increases are logged; for example, 40 then 40 logs once.
	 */
	DownloadListener mDownloadListener = new DownloadListener() {
		int progress=0;
		@Override
		public void onProgress(int progress) {
			if(this.progress < progress){
				WUtils.logd(TAG, "onProgress("+progress+")");
			}
			this.progress = progress;
			if (mCallback != null) {
				mCallback.onProgress(progress);
			}
		}

		@Override
		public void onFinish(String filePath) {
			WUtils.logd(TAG, "onFinish("+filePath+")");
			if (mCallback != null) {
				mCallback.onFinish(filePath);
			}
		}

		@Override
		public void onFail() {
			WUtils.logd(TAG, "onFail()");
			if (mCallback != null) {
				mCallback.onFail();
			}
		}

		@Override
		public void onCheckError() {
			WUtils.logd(TAG, "onCheckError()");
			if (mCallback != null) {
				mCallback.onCheckError();
			}
		}
	};

	public DownloadHelper() {
	}

	public void setDownloadListener(DownloadListener callback) {
		this.mCallback = callback;
	}

	/**
	 * Must be called before download, getFilePath or isMustUpdate, since they dereference mReply.
	 */
	public void setReply(CheckUpdate.Reply mReply) {
		this.mReply = mReply;
	}

	public CheckUpdate.Reply getReply() {
		return mReply;
	}

	/**
	 * Only the exact string "1" counts as mandatory; null or any other value gives false.
	 */
	public boolean isMustUpdate() {
		return "1".equals(mReply.is_must);
	}

	public static void setRunningBackground(boolean isBackground) {
		isRunningBackground = isBackground;
	}

	public static boolean isRunningBackground() {
		return isRunningBackground;
	}
	
	public boolean isDownloading(){
		return status==STATUS_RUNNING;
	}
	/**
	 * Called when each task ends so the next download() builds a fresh task; until then stop() has
	 * a downloader to act on.
	 */
	public void reset(){
		downloader = null;
		task = null;
	}
	
	/**
	 * Does nothing before a download starts or after reset.
	 */
	public void stop(){
		if(null != downloader){
			downloader.stop();
		}
	}

	public interface DownloadListener {
		public void onProgress(int progress);

		public void onFinish(String filePath);

		public void onFail();

		public void onCheckError();
	}

	private CheckUpdate.Reply mReply;

	/**
	 * Keeps the text after the last '/', e.g. "a/b/app.apk" gives "app.apk"; with no slash,
	 * lastIndexOf returns -1 and the whole url is kept.
	 */
	private String getFileName() {
		return mReply.url.substring(mReply.url.lastIndexOf('/') + 1);
	}

	public  String getFilePath(){
		File f=new File(APK_SAVE_DIR, getFileName());
		return f.getAbsolutePath();
	}
	/**
	 * Returns silently on an empty url; calls while a task is held are ignored, so one helper runs
	 * one download at a time.
	 */
	protected void download(){
		if(TextUtils.isEmpty(mReply.url)){
			WUtils.logd(TAG,"url null");
			return;
		}
		WUtils.logd(TAG,"download()");
		if(task==null){
			WUtils.logd(TAG,"new task");
			task = new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				WUtils.logd(TAG,"doInBackground params->"+params);
				// Creates the directory when missing; the mkdirs result is only logged.
				File apkFileDir = new File(APK_SAVE_DIR);
				WUtils.logd(TAG,"downloadInBackground: apkFile path-> "+apkFileDir.getAbsolutePath() );
				if (!apkFileDir.exists()) {
					boolean r =apkFileDir.mkdirs();
					WUtils.logd(TAG,"mkdirs "+r );
				} else {
					WUtils.logd(TAG,"exists ");
				}
				downloader = new Downloader(
						WQApplication.getApplication(), mReply.url, apkFileDir, 1);
				downloader.setListener(new Downloader.DownloadProgressListener() {

					@Override
					public void onDownloadSize(int size) {
						// Widens to long before multiplying so large sizes do not overflow int;
						// e.g. 512000 of 1024000 bytes gives 50.
						int progress = (int) ((long) size * 100 / downloader.getFileSize());
						mDownloadListener.onProgress(progress);
					}

					@Override
					public void onDownloadFinish(String filePath) {
						mDownloadListener.onFinish(filePath);
						isRunningBackground=false;
					}

					@Override
					public void onHttpException(Exception e) {
						e.printStackTrace();
						WUtils.logd(TAG,"onHttpException " );
						mDownloadListener.onCheckError();
					}
				});
				// Stays -1 when download() throws, which onPostExecute treats as failure.
				int result=-1;
				status=STATUS_RUNNING;
				try {
					result =downloader.download();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				WUtils.logd(TAG,"onPostExecute result->"+result);
				// Failure is reported when the result is -1 or differs from the total size;
				// success is reported only by the Downloader's onDownloadFinish callback.
				if (result == -1 || result!=downloader.getFileSize()) {
					mDownloadListener.onFail();
				}
				// Runs on the UI thread after every outcome, freeing the helper for another
				// download.
				reset();
			}
		};
		task.execute(mReply.url);
		}
	}
}

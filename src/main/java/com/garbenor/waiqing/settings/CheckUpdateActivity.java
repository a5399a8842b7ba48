/*
 * Shows the update dialogs and follows a download through to installation. onCreate picks the
 * screen from the intent extras: bFinish shows the finished state and installs after a delay, and
 * bReady offers to install an APK already on disk. Otherwise it shows the update prompt, or
 * rebinds to a download that is already running. The activity registers itself as the
 * DownloadHelper listener, so progress, success and failure arrive here and update one reused
 * progress dialog on the main thread. When the user sends the download to the background, the
 * activity finishes. onFinish and onFail later relaunch it through launch to install or to offer a
 * retry.
 */
package com.garbenor.waiqing.settings;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.io.File;

public class CheckUpdateActivity extends XBaseActivity implements DialogInterface.OnClickListener,DownloadHelper.DownloadListener{
	protected static final String TAG = "CheckUpdateActivity";
	
	/**
	 * Built once at class load from the external storage path, a waiqing data folder and the
	 * package name. It ends with a separator.
	 */
	protected static final String APK_SAVE_DIR = Environment.getExternalStorageDirectory().getPath()
			+File.separator+"waiqing" + File.separator + "data"+ File.separator 
			+ WQApplication.getApplication().getPackageName()+ File.separator+"Download"+ File.separator;
	
	TextView mBtnCancel,mBtnRunInBackground;
	TextView mTextViewTitle;
	TextView mTextViewContent;
	
	ProgressBar mDownloadProgressBar;
	
	Dialog mDownloadDialog;
	String filePath,mWifiReadyPath;
	
	private CheckUpdate.Reply mReply;
	Notification notification;
	
	int type = 0;
		
	final int NOTIFICATION_ID = 1;
	NotificationManager manager = null;
	
	/**
	 * Set when the progress dialog is cancelled, so a later onFail shows no retry.
	 */
	boolean bCancelByUser = false;//是否是手动取消的后台下载
	
	/**
	 * 下载按钮的状态
	 */
	final static int DOWNLOAD_TYPE_NOT_DOWNLOAD = 0;
	final static int DOWNLOAD_TYPE_INSTALL = 1;
	final static int DOWNLOAD_TYPE_RUN_IN_BACKGOUND = 2;
	
	/**
	 * Decides what MyBackgroundBtnClickListener does. notifyDialog sets it from the progress: 100
	 * means install, 200 means retry, and any other value means run in the background.
	 */
	int downloadType = DOWNLOAD_TYPE_RUN_IN_BACKGOUND;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mReply = (CheckUpdate.Reply) getIntent().getSerializableExtra("data");
		//下载完成，要安装了
		boolean bFinish = getIntent().getBooleanExtra("bFinish", false);
		// bFinish takes priority over everything. bReady is honoured only when no download is
		// running.
		if(bFinish){
			installDialog();
		}else if(!DownloadHelper.getInstance().isDownloading()){
			if(getIntent().getBooleanExtra("bReady", false)){
				WUtils.logd(TAG, "wifi下准备好apk，直接调用安装");
				installDialogByReadyApk();
			}else {
				//触发下载
				defaultDialog();
			}
		}else {//已经在下载中
			downloadingDialog();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A download sent to the background keeps this activity as its listener, so onFinish and
		// onFail can still relaunch the screen. Otherwise the listener is dropped here.
		if(!DownloadHelper.isRunningBackground())
			DownloadHelper.getInstance().setDownloadListener(null);
	}
	/**
	 * 下载触发弹窗
	 */
	private void defaultDialog(){
		if(mReply == null){
			finish();
		}else {
			// bRetry comes from onFail after a background download failed. It skips the prompt and
			// opens the progress dialog straight in the failed (200) state.
			boolean bRetry = getIntent().getBooleanExtra("bRetry", false);
			if(bRetry){
				DownloadHelper helper = DownloadHelper.getInstance();
				helper.setDownloadListener(this);
				notifyDialog(200);
			}else {
				DownloadHelper helper = DownloadHelper.getInstance();
				helper.setDownloadListener(this);
				helper.setReply(mReply);
				showCheckUpdateDialog();
			}
		}
	}
	/**
	 * 已在下载中时，重新绑定下载监听
	 */
	private void downloadingDialog() {//已经在下载中
		// A backgrounded download needs no screen, so the activity closes. Otherwise it takes over
		// as listener, and the dialog appears on the next progress callback.
		if(DownloadHelper.isRunningBackground()){
			finish();
		}else{
			DownloadHelper helper = DownloadHelper.getInstance();
			helper.setDownloadListener(this);
		}
	}	
	
	/***
	 * 下载完成之时触发弹窗
	 */
	private void installDialog(){
		filePath = getIntent().getStringExtra("filePath");
		if (filePath != null) {
			// Shows the finished state, then installs 3000 ms later on the main thread.
			notifyDialog(100);
			XApplication.getMainThreadHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					WUtils.install(CheckUpdateActivity.this,new File(filePath));
				}
			}, 3000);
			}
	}
	
	/**
	 * 安装 已下载好的包
	 */
	private void installDialogByReadyApk(){
		mWifiReadyPath = getIntent().getStringExtra("path");
		// Cancelling this dialog only closes the activity. The download prompt's cancel goes
		// through exit instead.
		CheckUpdateDialog d = new CheckUpdateDialog(this){
			@Override
			public void cancel() {
				super.cancel();
				CheckUpdateActivity.this.finish();//直接关闭Activity
			}
		};
		d.setTitle(R.string.dialog_install_title);
		String version = getString(R.string.update_last_version);
		String content = getString(R.string.update_content);
		// Both strings are format patterns. The reply's content starts on its own line after the
		// content heading.
		String show = String.format(version, mReply.ver) + "\n" + String.format(content, "\n" + mReply.content);
		
		d.setMessage(show)
		.setPositiveButton(getString(R.string.dialog_btn_ok), this)
		.setNegativeButton(getString(R.string.dialog_btn_cancel), this);
		d.show();
	}
	
	public void showCheckUpdateDialog() {
			CheckUpdateDialog d = new CheckUpdateDialog(this){
				@Override
				public void cancel() {
					super.cancel();
					exit();
				}
			};
			String version = getString(R.string.update_last_version);
			String content = getString(R.string.update_content);
			String show = String.format(version, mReply.ver) + "\n" + String.format(content, "\n" + mReply.content);
			
			d.setMessage(show)
			.setPositiveButton(getString(R.string.yes), this)
			.setNegativeButton(getString(R.string.no), this);
			// The server title replaces the default only when one was sent.
			if(mReply.title!=null)
				d.setTitle(mReply.title);
			d.show();
	}
	
	/**
	 * 获取新版本信息
	 * @return
	 */
	private String getVersionName(){
		String ret = null;
		// Reads the version from the Reply stored on DownloadHelper, because relaunched screens
		// may have been started with a null reply.
		if(DownloadHelper.getInstance().getReply()!=null)
			ret = DownloadHelper.getInstance().getReply().ver;
		return ret;
	}
	
	
	public void showRetryDialog(){
		// With the download in the background, this builds a standalone retry dialog. Otherwise
		// the existing progress dialog just switches to the failed state.
		if(DownloadHelper.isRunningBackground()){
			final Dialog mRetryDialog = new Dialog(this, R.style.dialog){
				@Override
				public void cancel() {
					super.cancel();	
					exit();
				}
			};
			
			
			mRetryDialog.setContentView(R.layout.notification_download);
			
			TextView mBtnCancel = (TextView) mRetryDialog.findViewById(R.id.cancelBtn);
			TextView mTextViewTitle = (TextView) mRetryDialog.findViewById(R.id.tvTitle);
			TextView mBtnRunInBackground = (TextView) mRetryDialog.findViewById(R.id.backgroundBtn);

			TextView mTextViewContent = (TextView) mRetryDialog.findViewById(R.id.progressDescrible);
			ProgressBar mDownloadProgressBar = (ProgressBar) mRetryDialog.findViewById(R.id.downloadProgress);
			
			String serverApkVerName = getVersionName();
			if(serverApkVerName!=null){
			
				mTextViewTitle.setText(getString(R.string.download_update, serverApkVerName));
				
				String info = getString(R.string.download_fail);
				mBtnRunInBackground.setText(R.string.retry);
				mDownloadProgressBar.setProgress(0);
				mBtnRunInBackground.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean isNetworkOk = SystemUtils.isNetworkAvailable(CheckUpdateActivity.this); 
						WUtils.logd(TAG, "isNetworkOk" + isNetworkOk);
						// Retry restarts the download in the foreground and launches a fresh
						// screen with a null reply. That screen sees a running download that is
						// not in the background, so it binds as listener.
						if(isNetworkOk){//如果进行下载
							DownloadHelper.getInstance().download();
							DownloadHelper.setRunningBackground(false);
							launch(CheckUpdateActivity.this,null);
							mRetryDialog.dismiss();
						}else//提示错误
						{
							showNetWorkError();
						}
					}
				});
				mBtnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mRetryDialog.cancel();
					}
				});
				mTextViewContent.setText(info);
				mRetryDialog.getWindow().setType(2003);
				mRetryDialog.show();
			}else{
				finish();
			}

		}else{
			notifyDialog(200);
		}
	}
	
	/**
	 * 无网时要弹窗
	 */
	private void showNetWorkError(){
		WUtils.logd(TAG, "showNetWorkError()");
		// Posted to the main thread so the toast shows even when called off it.
		XApplication.getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				mToastManager.show(R.string.toast_disconnect);
			}
		});
	}
	
	public static void launch(Context context,CheckUpdate.Reply reply){
		launch(context, reply, false, "",false);
	}
	
	public static void launch(Context context,CheckUpdate.Reply reply,boolean bFinish,String filePath,boolean bRetry){
		Intent i = new Intent(context, CheckUpdateActivity.class);
		// NEW_TASK is always added because launch is also called with the application context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("data", reply);
		i.putExtra("bFinish", bFinish);
		i.putExtra("filePath", filePath);
		i.putExtra("bRetry", bRetry);//代表的是手动重试的，直接走失败的流程
		context.startActivity(i);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The bReady extra tells which dialog owns the buttons: one installs the ready APK, the
		// other starts the download from the prompt.
		if(getIntent().getBooleanExtra("bReady", false)){
			if(which == DialogInterface.BUTTON_POSITIVE)
				WUtils.install(this, new File(mWifiReadyPath));
			else
				dialog.cancel();
		}
		else{//过以前的流程，进行下载操作
			if(which == DialogInterface.BUTTON_POSITIVE){
				dialog.dismiss();
				DownloadHelper.getInstance().download();	
			}else{
				dialog.cancel();
				finish();
			}
		}
	}
	
	private void exit(){
		// A forced update does not simply close; it pushes LoginActivityLaunched instead of
		// finishing.
		if(DownloadHelper.getInstance().isMustUpdate()){//如果是强制更新，跳转至登录界面
			AndroidEventManager.getInstance().pushEvent(WQEventCode.LoginActivityLaunched);
		}else {
			finish();
		}
	}
	
	private void notifyDialog(int progress){
		// Built once and reused by every later progress update. If no server version is known, the
		// activity finishes before the dialog is shown.
		if(mDownloadDialog == null){
			mDownloadDialog = new Dialog(this, R.style.dialog){
				@Override
				public void cancel() {
					// Stops the download, resets the status and marks the cancel as the user's, so
					// onFail stays quiet.
					bCancelByUser = true;
					DownloadHelper.getInstance().stop();
					DownloadHelper.getInstance().setStatus(0);
					super.cancel();
					exit();
				}
			};
			mDownloadDialog.setContentView(R.layout.notification_download);
			mBtnCancel = (TextView) mDownloadDialog.findViewById(R.id.cancelBtn);
			mTextViewTitle = (TextView) mDownloadDialog.findViewById(R.id.tvTitle);
			mBtnRunInBackground = (TextView) mDownloadDialog.findViewById(R.id.backgroundBtn);
			downloadType = DOWNLOAD_TYPE_RUN_IN_BACKGOUND;
			mBtnRunInBackground.setOnClickListener(new MyBackgroundBtnClickListener());
			mBtnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDownloadDialog.cancel();
				}
			});
			
			String serverApkVerName = getVersionName();
			if(serverApkVerName!=null)
				mTextViewTitle.setText(getString(R.string.download_update, serverApkVerName));
			else {
				finish();
				return;
			}
			
			//强制更新时后台按钮不可点
			if(DownloadHelper.getInstance().isMustUpdate()){
				mBtnRunInBackground.setEnabled(false);
				ViewHelper.setAlpha(mBtnRunInBackground, 0.5f);
			}
			
			mDownloadDialog.setCanceledOnTouchOutside(false);
			// Back and outside touches are ignored, so the cancel button, through the overridden
			// cancel above, is the only way to close it.
			mDownloadDialog.setCancelable(false);//界面菜单都不能返回
			mDownloadDialog.show();
		}
		mTextViewContent = (TextView) mDownloadDialog.findViewById(R.id.progressDescrible);
		mDownloadProgressBar = (ProgressBar) mDownloadDialog.findViewById(R.id.downloadProgress);
		// For example, progress 42 shows "42%" and 100 shows the finished string. For 200 the text
		// is replaced by the failure message below.
		String info = getString(R.string.download_update_progress, progress == 100?getString(R.string.finish):progress+"%");
		
		// At 100 the button turns into install and is re-enabled for a forced update. At 200 the
		// bar keeps its last value and the button offers retry. Any other value counts as
		// progress, and for a forced update the background button is disabled.
		if(progress == 100){//下载完成，点击安装
			mBtnRunInBackground.setText(R.string.download_install);
			mBtnRunInBackground.setTextColor(getResources().getColorStateList(R.color.selector_btn_red_white));
			downloadType = DOWNLOAD_TYPE_INSTALL;
			if(DownloadHelper.getInstance().isMustUpdate())
				setEnabled(true,mBtnRunInBackground);
			mDownloadProgressBar.setProgress(progress);
		}else if(progress == 200){
			downloadType = DOWNLOAD_TYPE_NOT_DOWNLOAD;
			mBtnRunInBackground.setTextColor(getResources().getColorStateList(R.color.selector_btn_black_white));
			info = getString(R.string.download_fail);
			mBtnRunInBackground.setText(R.string.retry);
			if(DownloadHelper.getInstance().isMustUpdate())
				setEnabled(true,mBtnRunInBackground);//重试是要可点击的
		}else{
			downloadType = DOWNLOAD_TYPE_RUN_IN_BACKGOUND;
			mBtnRunInBackground.setText(R.string.download_background);
			mBtnRunInBackground.setTextColor(getResources().getColorStateList(R.color.selector_btn_black_white));
			mDownloadProgressBar.setProgress(progress);
			if(DownloadHelper.getInstance().isMustUpdate())
				setEnabled(false,mBtnRunInBackground);
		}
		mTextViewContent.setText(info);
	}
	
	private void setEnabled(boolean enabled,View v){
		v.setEnabled(enabled);
		ViewHelper.setAlpha(v, enabled?1f:0.5f);
	}
	
	class MyBackgroundBtnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(downloadType == DOWNLOAD_TYPE_RUN_IN_BACKGOUND){
				mDownloadDialog.dismiss();
				DownloadHelper.setRunningBackground(true);
				//后台运行，退出此Activity
				finish();
			}else if(downloadType == DOWNLOAD_TYPE_NOT_DOWNLOAD){
				WUtils.logd(TAG, "retry");
				boolean isNetworkOk = SystemUtils.isNetworkAvailable(CheckUpdateActivity.this); 
				WUtils.logd(TAG, "isNetworkOk" + isNetworkOk);
				if(isNetworkOk){//如果进行下载
					DownloadHelper.getInstance().download();
				}else//提示错误
					showNetWorkError();
			}else if(downloadType == DOWNLOAD_TYPE_INSTALL){
				// filePath holds the path onFinish received, or the one installDialog read from
				// the intent. Installation runs only if that file exists.
				File f = new File(filePath);
				if(f.exists())
					WUtils.install(CheckUpdateActivity.this, f);
				else
					WUtils.logd(TAG, "apk file doesn't exist");
			}
		}
	}

	@Override
	public void onCheckError() {
		WUtils.logd(TAG, "onCheckError");
	}
	
	public void onProgress(final int progress) {
		// Progress is ignored while the download runs in the background. Otherwise the dialog is
		// updated on the main thread, and any error there is only printed.
		if(!DownloadHelper.isRunningBackground()){
			XApplication.getMainThreadHandler().post(new Runnable() {
				
				@Override
				public void run() {
					try {
						notifyDialog(progress);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onFinish(String filePath) {
		this.filePath = filePath;
		File f = new File(filePath);
		// If the path is missing, the text after the last dot is dropped and that path is tried
		// instead; for example, app.apk.tmp falls back to app.apk.
		if(!f.exists())//文件不存在时，尝试去掉最后一个扩展名后的路径
			{
				String path = filePath.substring(0, filePath.lastIndexOf("."));
				if(new File(path).exists())
					filePath = path;
				else
				{
					WUtils.loge(TAG, "din't found apk file");
					return ;
				}
			}
		// Status 2 marks the APK as downloaded, which makes CheckUpdate.check skip automatic
		// checks.
		DownloadHelper.getInstance().setStatus(2);
		WUtils.logd(TAG, "onFinish -> "+filePath);
		// In the background this screen is gone, so a new one is launched with bFinish to show the
		// finished dialog and install. Otherwise the APK is installed from here.
		if(DownloadHelper.isRunningBackground())
			launch(XApplication.getApplication(),null,true,filePath,false);
		else
			WUtils.install(this,new File(filePath));
	}

	@Override
	public void onFail() {
		WUtils.loge(TAG, "onFail()");
		// After a user cancel, returning here keeps a retry screen from appearing.
		if(bCancelByUser)
			return;
		if(DownloadHelper.isRunningBackground()){
			// This screen is gone, so a new one shows the failure with its retry button.
			DownloadHelper.setRunningBackground(false);
			// bRetry makes the new screen's defaultDialog open straight in the failed state, using
			// the Reply kept on DownloadHelper.
			launch(XApplication.getApplication(), DownloadHelper.getInstance().getReply(), false, "", true);
		}else
			showRetryDialog();
	}
	
	@Override
	public void finish() {		
		super.finish();
		// Every close through finish resets the status to 0, so CheckUpdate.check's early return
		// for status 2 no longer applies.
		DownloadHelper.getInstance().setStatus(0);
	}
}

/*
 * Asks the update server whether a newer version exists, then sends the answer to a prompt, a
 * silent Wi‑Fi download or a ready-to-install screen. The constructor registers CheckUpdateRunner
 * for the HTTP_CheckUpdate event. check pushes that event, and onEventRunEnd receives the parsed
 * Reply. update stores the Reply on the DownloadHelper singleton and picks a path from byUser,
 * is_must, the local APK's version and the network type. The static isWifiDownloading flag is
 * shared by all instances, so an automatic check does not open the dialog while a background Wi‑Fi
 * download runs.
 */
package com.garbenor.waiqing.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 检查更新类，等待 HTTP_CheckUpdate 事件并处理更新流程
 * 传递一个参数进来: is_auto  1 为自动检测，0 为手动检测
 */
public class CheckUpdate implements EventManager.OnEventListener{
	static final String TAG = "CheckUpdate";
	
	/**
	 * Last server reply. It is null until this instance gets a successful answer, and it is passed
	 * to CheckUpdateActivity as it stands while a download is already running.
	 */
	Reply mReply;
	
	/**
	 * Each check call overwrites this. onEventRunEnd and update read it when the reply arrives, so
	 * it reflects the most recent check.
	 */
	boolean byUser = false;
	
	Context mContext;
	
	public CheckUpdate(Context mContext){
		this.mContext = mContext;	
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_CheckUpdate, new CheckUpdateRunner());
	}
	
	public void check(){
		check(false);
	}		
	
	public void check(boolean byUser){
		this.byUser = byUser;
		// An automatic check stops when the DownloadHelper status is 2, the value
		// CheckUpdateActivity.onFinish sets once the downloaded APK is found. A user check still
		// goes on.
		if(!this.byUser&&DownloadHelper.getInstance().getStatus() == 2){
			WUtils.logd(TAG, "已经手动下载好安装包，等待安装");
			return ;
		}
		
		if (DownloadHelper.getInstance().isDownloading()) {//已经在下载中
			// While a download runs, no request is sent. The activity opens for a user check, or
			// for an automatic one only when the download was not started by the Wi‑Fi background
			// path.
			if(byUser||!isWifiDownloading)
				CheckUpdateActivity.launch(mContext,mReply);
		}else{
			// A version name starting with "a" skips the server check entirely.
			if(SystemUtils.getVersionName(mContext).startsWith("a"))
				return ;
			
			if(mContext instanceof XBaseActivity){
				XBaseActivity xba = (XBaseActivity) mContext;
				// The progress dialog appears only when the context is an XBaseActivity, and
				// onEventRunEnd dismisses it under the same condition. Without a network the
				// request is still pushed, after a toast.
				xba.showXProgressDialog();
				if(!SystemUtils.isNetworkAvailable(mContext))
					Toast.makeText(xba, xba.getString(R.string.toast_disconnect), Toast.LENGTH_LONG).show();
			}
			// The last argument becomes parameter 0 for CheckUpdateRunner, sent as is_auto: "0"
			// for a user check and "1" otherwise.
			AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_CheckUpdate, this,byUser?"0":"1");
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		if(event.getEventCode() == WQEventCode.HTTP_CheckUpdate){
			if(mContext instanceof XBaseActivity){
				XBaseActivity xba = (XBaseActivity) mContext;
				xba.dismissXProgressDialog();
			}
			if(event.isSuccess()){
				mReply = (Reply) event.getReturnParamAtIndex(0);

				// Only an is_update of "1" starts the update flow. Any other value, null included,
				// counts as up to date, and only a user check gets the toast.
				if("1".equals(mReply.is_update)){//是否更新?
					//先判断能否直接安装
					update();
				}
				else if(byUser)
					Toast.makeText(mContext, R.string.using_lastest_version, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 第一步，判断是手动检测还是自动检测，区别对待
	 */
	private void update() {
		// Stored on the shared DownloadHelper so the download and
		// CheckUpdateActivity.getVersionName can read the same reply later.
		DownloadHelper.getInstance().setReply(mReply);
		String apkPath = DownloadHelper.getInstance().getFilePath();
		//手动触发或强制更新的，都会立即弹出对话框，不管什么网络环境
		if (byUser||"1".equals(mReply.is_must)) {//手动或者强制更新
			WUtils.logd(TAG, "以前的流程");
			CheckUpdateActivity.launch(mContext,mReply);
		}else {//如果是后台，则要根据不同的网络状态提醒更新
			//第二步，看本地下载目录是否有 可用的 apk包,若无，那么到第四步,若有，那么创建Activity 到第五步 
			if (isApkInvalid(apkPath)) {
				WUtils.logd(TAG, "apk 无效,删除之");
				FileHelper.deleteFile(apkPath);//删除无效的apk
				//第四步 分，wifi下直接下载，否则弹窗提示需要更新
				if (SystemUtils.isWifi(mContext)) {
					WUtils.logd(TAG, "wifi下后台下载，");
					// On finish the listener resets the status to 0 and clears isWifiDownloading,
					// so later automatic checks may open the dialog again.
					DownloadHelper.getInstance().setDownloadListener(new DownloadHelper.DownloadListener() {
						@Override
						public void onProgress(int progress) {}
						@Override
						public void onFinish(String filePath) {
							WUtils.logd(TAG, "wifi:onFinish");
							DownloadHelper.getInstance().setStatus(0);
							isWifiDownloading = false;
						}
						@Override
						public void onFail() {
							WUtils.logd(TAG, "wifi:onFail");
						}
						@Override
						public void onCheckError() {
							WUtils.logd(TAG, "wifi:onCheckError");
						}
					});
					DownloadHelper.getInstance().download();
					// check reads this flag to keep the dialog hidden for automatic checks while
					// this download runs.
					isWifiDownloading = true;
				}else {
					WUtils.logd(TAG, "以前的流程");
					CheckUpdateActivity.launch(mContext,mReply);
				}
			}else {//第五步 直接跳转安装界面,弹出提示框
				WUtils.logd(TAG, "apk 有效,调用activity安装");
				// A valid local APK skips downloading: the activity gets bReady, the path and the
				// Reply, and opens its install dialog directly.
				Intent intent = new Intent(mContext,CheckUpdateActivity.class);
				intent.putExtra("bReady", true);
				intent.putExtra("path", apkPath);
				intent.putExtra("data", mReply);
				// Starting an activity from a context that is not an Activity needs
				// FLAG_ACTIVITY_NEW_TASK.
				if(!(mContext instanceof Activity))
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		}
	}
	
	//wifi下后台下载的加锁，若下载中且还没下载下来，则不弹窗
	private static boolean isWifiDownloading = false;

	/**
	 * 本地apk包是否有效
	 * @param apkPath
	 * @return
	 */
	private boolean isApkInvalid(String apkPath){
		// Starts as invalid, so an exception, a null PackageInfo or a version mismatch all return
		// true. Only a versionName equal to mReply.ver returns false.
		boolean result = true;//默认是无效的
		try{
			WUtils.logd(TAG, "isApkInvalid:apkPath "+apkPath);
			PackageInfo pi = mContext.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			String serverApkVersionName = mReply.ver;
			WUtils.logd(TAG, "serverApkVersionName "+serverApkVersionName);
			if(pi != null){
				String localApkVersionName = pi.versionName;
				WUtils.logd(TAG, "localApkVersionName "+localApkVersionName);
				// A null local versionName throws here and is caught, leaving the APK invalid.
				if(localApkVersionName.equals(serverApkVersionName))
					result = false;//版本一致则有效
			}else {
				WUtils.logd(TAG, "local apk 解析出错"+apkPath);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	//is_auto: 1 为自动检测，0 为手动检测
	static class CheckUpdateRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams rp = new RequestParams();
			// A missing parameter defaults to an automatic check ("1").
			String is_auto = (String) event.getParamAtIndex(0);
			if(is_auto == null)
				is_auto = "1";
			rp.add("is_auto", is_auto);
			// The JSON from the POST is wrapped in a Reply and added as return parameter 0, which
			// onEventRunEnd reads back.
			JSONObject jo = doPost(event, WUtils.getUpdateURL(), rp);
			event.addReturnParam(new Reply(jo));
			event.setSuccess(true);
		}
		
	}
	
	/**
	 * Serializable so it can travel as the "data" intent extra to CheckUpdateActivity.
	 * JsonParseUtils fills its fields from the reply JSON.
	 */
	public static class Reply implements Serializable{
		private static final long serialVersionUID = 1L;

		String is_update;
		String is_must;
		String title;
		String content;
		String ver;
		long time;
		String url;
		
		public Reply(JSONObject jo){
			JsonParseUtils.parse(jo, this);
		}

		@Override
		public String toString() {
			// The time field is left out of the text.
			return "Reply [is_update=" + is_update + ", is_must=" + is_must
					+ ", title=" + title + ", content=" + content + ", ver="
					+ ver + ", url=" + url + "]";
		}
	}
}

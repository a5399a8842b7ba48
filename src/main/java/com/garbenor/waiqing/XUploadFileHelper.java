/*
 * Uploads a set of local files one at a time through the shared event manager. It records the URL,
 * and any thumbnail URL, that each upload returns under the file's local path. Each successful
 * HTTP_PostFile end event stores its result and starts the next path that has no URL. When every
 * path has a URL, it dismisses the host activity's progress dialog and calls the listener. The
 * path-to-URL map serves both as the result store and as the record of which files are done. Call
 * setFileInfo before requestUpload.
 */
package com.garbenor.waiqing;

import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Collection;
import java.util.HashMap;

public class XUploadFileHelper extends ActivityPlugin<XBaseActivity> implements EventManager.OnEventListener{
	
	/**
	 * Called once, when every path in the collection has a URL, right after the progress dialog is
	 * dismissed.
	 */
	public interface OnUploadListener{
		public void onUploadFinish();
	}
	
	public static class FileInfo{
		/**
		 * mPath is the key in both URL maps and is sent as the event's second parameter; mType is
		 * sent as the first.
		 */
		protected final String mPath,mType;

		public FileInfo(String path, String type) {
			super();
			this.mPath = path;
			this.mType = type;
		}
		
		
	}
	
	/**
	 * Null or empty means nothing to upload, so isAllUploaded returns true and a request finishes
	 * at once.
	 */
	protected Collection<FileInfo> mPathes;
	/**
	 * A key here marks that path as uploaded, so a later requestUpload skips it and uploads only
	 * what is still missing.
	 */
	protected HashMap<String,String> mMapPathToUrl = new HashMap<String, String>();
	protected HashMap<String,String> mMapPathToThumbUrl = new HashMap<String, String>();
	
	/**
	 * Holds the event in flight; it is null when idle, after cancelUpload, and at the start of
	 * each step.
	 */
	protected Event mUploadEvent;
	protected OnUploadListener mOnUploadListener;
	
	protected boolean mShowProgress = true;
	
	public XUploadFileHelper(OnUploadListener l){
		mOnUploadListener = l;
	}
	
	public void setOnUploadListener(OnUploadListener l){
		mOnUploadListener = l;
	}
	
	public XUploadFileHelper setShowProgress(boolean bShow){
		mShowProgress = bShow;
		return this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The listener is cleared first so that no later finish callback reaches a destroyed
		// activity.
		setOnUploadListener(null);
		cancelUpload();
	}
	
	public void cancelUpload(){
		if(mUploadEvent != null){
			AndroidEventManager.getInstance().cancelEvent(mUploadEvent);
			mUploadEvent = null;
		}
	}
	
	public void setFileInfo(Collection<FileInfo> pathes){
		mPathes = pathes;
	}
	
	/**
	 * Once removed, the path counts as not uploaded, and the next requestUpload sends it again.
	 */
	public void removeUrl(String keyPath){
		mMapPathToUrl.remove(keyPath);
		mMapPathToThumbUrl.remove(keyPath);
	}
	
	public void requestUpload(){
		mActivity.showXProgressDialog();
		internalRequestUpload();
	}
	
	public void internalRequestUpload(){
		// Clearing mUploadEvent first means one step tracks at most one event. Only the first
		// missing path is pushed: with three paths and one done, progress shows "1/3" and the next
		// two go up in later rounds.
		mUploadEvent = null;
		if(isAllUploaded()){
			mActivity.dismissXProgressDialog();
			if(mOnUploadListener != null){
				mOnUploadListener.onUploadFinish();
			}
		}else{
			if(mPathes != null){
				onUploadProgress(mMapPathToUrl.size() + "/" + mPathes.size());
				loop:
				for(FileInfo info : mPathes){
					if(mMapPathToUrl.containsKey(info.mPath) == false){
						internalRequestUpload(info);
						break loop;
					}
				}
			}
		}
	}
	
	protected void internalRequestUpload(FileInfo info){
		// The parameter order (type, path) matters: onEventRunEnd reads index 1 back as the path.
		mUploadEvent = AndroidEventManager.getInstance().pushEventEx(EventCode.HTTP_PostFile, this,info.mType,info.mPath);
	}
	
	public boolean isAllUploaded(){
		boolean bRet = true;
		if(mPathes != null){
			loop:
			for(FileInfo info : mPathes){
				if(mMapPathToUrl.containsKey(info.mPath) == false){
					bRet = false;
					break loop;
				}
			}
		}
		return bRet;
	}
	
	public String getUrl(String keyPath){
		return mMapPathToUrl.get(keyPath);
	}
	
	public String getThumbUrl(String keyPath){
		return mMapPathToThumbUrl.get(keyPath);
	}
	
	public int getUploadCount(){
		return mMapPathToUrl.size();
	}
	
	public int getTotalCount(){
		return mPathes.size();
	}
	
	/**
	 * Reports "done/total" text only when progress display is enabled; upload behaviour is
	 * unchanged either way.
	 */
	protected void onUploadProgress(String progress){
		if(mShowProgress){
			mActivity.setXProgressText(progress);
		}
	}
	
	protected void onUploadFail(){
		// The network tip appears only when offline, but the dialog is always dismissed. Remaining
		// files keep no URL, so a new requestUpload resumes from the first missing path.
		if(!SystemUtils.isNetworkAvailable(mActivity)){
			mActivity.getBaseScreen().showNetworkErrorTip();
		}
		mActivity.dismissXProgressDialog();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		final int code = event.getEventCode();
		if(code == EventCode.HTTP_PostFile){
			if(event.isSuccess()){
				// The event holds the path at parameter index 1; results come back with the URL at
				// 0 and the thumbnail URL at 1.
				String path = (String)event.getParamAtIndex(1);
				String url = (String)event.getReturnParamAtIndex(0);
				String url_thumb = (String)event.getReturnParamAtIndex(1);
				// A result for a path no longer in the collection is dropped and does not start
				// another upload.
				if(containPath(path)){
					mMapPathToUrl.put(path, url);
					if(!TextUtils.isEmpty(url_thumb)){
						mMapPathToThumbUrl.put(path, url_thumb);
					}
					// Counts only URLs for paths in the current collection, because the map may
					// hold leftovers from an earlier collection, so its size could be too large.
					int iUploadCount = 0;
					for(FileInfo info : mPathes){
						if(mMapPathToUrl.containsKey(info.mPath)){
							++iUploadCount;
						}
					}
					onUploadProgress(iUploadCount + "/" + mPathes.size());
					internalRequestUpload();
				}
			}else{
				// The toast and the analytics report happen only while an upload event is tracked;
				// cancelUpload clears it.
				if(mUploadEvent != null){
					ToastManager.getInstance(XApplication.getApplication()).show(R.string.toast_upload_file_fail);
					HashMap<String, String> map = new HashMap<String, String>();
			        map.put("account", IMKernel.getLocalUser());
			        map.put("error", event.getFailMessage());
			        MobclickAgent.onEvent(XApplication.getApplication(), "upload_file_err", map);
				}
				onUploadFail();
			}
		}
	}
	
	protected boolean containPath(String path){
		boolean bContain = false;
		for(FileInfo info : mPathes){
			if(info.mPath.equals(path)){
				bContain = true;
				break;
			}
		}
		return bContain;
	}
	
}

/*
 * Shows a list of photo strings, each either a web address or a local file path, plus an optional
 * trailing "add photo" slot. getCount adds the slot only while camera-add is on and the list is
 * below mMaxCount, and getView draws it with mAddPhotoResId. The setters call notifyDataSetChanged
 * so the view redraws.
 */
package com.garbenor.waiqing.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garbenor.adapter.HideableSetAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing_dichan.R;

import java.util.Collection;

public class PhotoAdapter extends HideableSetAdapter<String>{
	
	protected boolean mIsCameraAdd;
	protected int mMaxCount = 30;
	protected int mAddPhotoResId;
	
	public PhotoAdapter(){
		mAddPhotoResId = R.drawable.approval_add_photo;
	}
	
	public void setIsCameraAdd(boolean bCameraAdd){
		mIsCameraAdd = bCameraAdd;
		notifyDataSetChanged();
	}
	
	public void setMaxCount(int max){
		mMaxCount = max;
		notifyDataSetChanged();
	}
	
	public int getMaxCount(){
		return mMaxCount;
	}
	
	public void setAddPhotoResId(int resId){
		mAddPhotoResId = resId;
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the contents without notifying, so the caller must call notifyDataSetChanged; a
	 * null collection leaves the list empty.
	 */
	public void replaceAllNotNotify(Collection<String> list){
		mListObject.clear();
		if(list != null){
			mListObject.addAll(list);
		}
	}
	
	@Override
	public int getCount() {
		if(isShow()){
			if(mIsCameraAdd){
				// extra slot for the "add photo" item while below the limit
				int count = super.getCount();
				// With 3 photos and the default limit of 30 this returns 4; at 30 photos it stays
				// 30 and no add slot appears.
				if(count < mMaxCount){
					count += 1;
				}
				return count;
			}else{
				return super.getCount();
			}
		}
		return super.getCount();
	}
	
	/**
	 * Number of photos alone, never counting the add slot.
	 */
	public int getRealCount(){
		return super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_photo);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.ivPic);
		// Photos occupy positions 0 to count-1, so only the extra add slot lands on a position
		// equal to the photo count.
		if(position == super.getCount()){
			XApplication.setBitmap(iv, null, mAddPhotoResId);
		}else{
			String url = (String) getItem(position);
			// Strings starting with http are loaded as remote thumbnails with a placeholder;
			// anything else is read as a local file path.
			if(url.startsWith("http")){
				WQApplication.setThumbBitmap(iv, url, R.drawable.default_add_photo);
			}else{
				XApplication.setBitmapFromFile(iv, url);
			}
		}
		return convertView;
	}

}

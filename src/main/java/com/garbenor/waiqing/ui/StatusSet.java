/*
 * Maps status codes to a display name, a text color and a left icon, and applies them to a
 * TextView. Statuses are kept in insertion order in a list, and their display info is kept in a
 * map. addStatus(String) adds only to the list, so setStatus clears the TextView for that status.
 * A new StatusInfo defaults to normal_black text and no icon.
 */
package com.garbenor.waiqing.ui;

import android.widget.TextView;

import com.garbenor.library.R;
import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatusSet {
	
	public static class StatusInfo{
		public int mNameResId;
		public int mColorResId = R.color.normal_black;
		public int mLeftCompoundDrawable;
		
		/**
		 * Each builder returns this, so calls chain, as in new
		 * StatusInfo().buildName(a).buildColorResId(b).
		 */
		public StatusInfo buildName(int resId){
			mNameResId = resId;
			return this;
		}
		public StatusInfo buildColorResId(int resId){
			mColorResId = resId;
			return this;
		}
		public StatusInfo buildLeftCompoundDrawable(int resId){
			mLeftCompoundDrawable = resId;
			return this;
		}
	}
	
	/**
	 * Returned by getStatusContainAll and never changed in this class.
	 */
	private String mStatusContainAll = "0";
	private List<String> mStatuses = new ArrayList<String>();
	private HashMap<String, StatusInfo> mMapStatusToInfo = new HashMap<String, StatusInfo>();
	
	/**
	 * The list accepts duplicates, while registering the same status twice overwrites its info in
	 * the map.
	 */
	public void addStatus(String status){
		mStatuses.add(status);
	}
	public void addStatus(String status,int nameResId){
		mStatuses.add(status);
		registerStatusInfo(status,new StatusInfo().buildName(nameResId));
	}
	public void addStatus(String status,int nameResId,int colorResId){
		mStatuses.add(status);
		registerStatusInfo(status,new StatusInfo().buildName(nameResId).buildColorResId(colorResId));
	}
	public String getStatusContainAll(){
		return mStatusContainAll;
	}
	public List<String> getStatuses(){
		return mStatuses;
	}
	public StatusInfo getStatusInfo(String status){
		return mMapStatusToInfo.get(status);
	}
	public void registerStatusInfo(String status,StatusInfo si){
		mMapStatusToInfo.put(status, si);
	}
	public void setStatus(TextView tv,String status){
		StatusInfo si = mMapStatusToInfo.get(status);
		// For an unregistered status, the text and drawables are cleared but the text color is
		// left as it was.
		if(si == null){
			tv.setText(null);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}else{
			tv.setText(si.mNameResId);
			SystemUtils.setTextColorResId(tv, si.mColorResId);
			tv.setCompoundDrawablesWithIntrinsicBounds(si.mLeftCompoundDrawable, 0, 0, 0);
		}
	}
}

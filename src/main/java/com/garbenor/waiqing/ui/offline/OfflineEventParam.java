/*
 * Event parameter recording the activity's parent function id and whether it runs in offline mode,
 * so events can be told apart by these two values; equality compares hash codes.
 */
package com.garbenor.waiqing.ui.offline;

import android.app.Activity;

import com.garbenor.waiqing.utils.WUtils;

public class OfflineEventParam {
	
	public final String mFunId;
	public final boolean mIsOffline;
	
	public OfflineEventParam(Activity activity){
		mFunId = WUtils.getParentFunId(activity);
		mIsOffline = WUtils.isOfflineMode(activity);
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o){
			return true;
		}
		if(o == null || hashCode() != o.hashCode()){
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// mFunId must be non-null here. Boolean hash codes are 1231 for true and 1237 for false,
		// so id hash h gives h*29+1231 online-flag true.
		return mFunId.hashCode() * 29 + Boolean.valueOf(mIsOffline).hashCode();
	}
}

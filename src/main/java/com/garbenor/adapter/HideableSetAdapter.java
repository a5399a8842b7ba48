package com.garbenor.adapter;

import com.garbenor.core.AndroidEventManager;

/**
 * SetBaseAdapter that can hide all its rows at once without dropping its items.
 */
public abstract class HideableSetAdapter<E> extends SetBaseAdapter<E>{

	protected AndroidEventManager mEventManager = AndroidEventManager.getInstance();
	
	private boolean mIsShow = true;
	
	public void setIsShow(boolean isShow){
		if(mIsShow != isShow){
			mIsShow = isShow;
			notifyDataSetChanged();
		}
	}
	
	public boolean isShow(){
		return mIsShow;
	}

	@Override
	public int getCount() {
		return mIsShow ? super.getCount() : 0;
	}
}

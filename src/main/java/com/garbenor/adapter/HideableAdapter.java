package com.garbenor.adapter;

import android.widget.BaseAdapter;

/**
 * Adapter of a single row that can be hidden: while hidden it has no rows at all, so a
 * SectionAdapter simply skips it. Subclasses only build the row in getView.
 */
public abstract class HideableAdapter extends BaseAdapter{
	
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
		return mIsShow ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}

package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * One empty, unclickable row of a fixed height, used as a gap between sections.
 */
public class BlankAdapter extends HideableAdapter{
	
	private int mHeight;
	
	public BlankAdapter(int heightPixel){
		mHeight = heightPixel;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = new View(parent.getContext());
		}
		// Set on every bind: a recycled blank may come from an adapter of another height.
		convertView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, mHeight));
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
}

package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Implemented by adapters whose rows of some view types stay pinned at the top of the list while
 * their part of the list scrolls under them.
 */
public interface StickyHeader{
	
	/**
	 * @return true when rows of this view type are sticky headers
	 */
	public boolean isItemViewTypeSticky(int viewType);
	
	/**
	 * Builds the pinned copy of the header row at position.
	 */
	public View getStickyHeaderView(View convertView, int viewType, int position, ViewGroup parent);
}

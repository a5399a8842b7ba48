/*
 * Lets code that holds only a list adapter look up InfoItems by id or name, remove one, and
 * refresh the list.
 */
package com.garbenor.waiqing.adapter;

import android.widget.ListAdapter;

import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;

public interface InfoItemFinder extends ListAdapter{
	
	public InfoItem findInfoItem(String id);
	
	public InfoItem findInfoItemByName(String name);
	
	public void removeItem(InfoItem item);
	
	public void notifyDataSetChanged();
}

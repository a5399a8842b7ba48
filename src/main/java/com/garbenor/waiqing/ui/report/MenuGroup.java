/*
 * Pairs an item-click listener with the GoodsInfoItemAdapter it serves. It keeps both exactly as
 * passed to the constructor and hands them back through getters.
 */
package com.garbenor.waiqing.ui.report;

import android.widget.AdapterView;

public class MenuGroup{

	AdapterView.OnItemClickListener listener;
	GoodsInfoItemAdapter adapter;
	
	public MenuGroup(AdapterView.OnItemClickListener listener,GoodsInfoItemAdapter adapter){
		this.listener = listener;
		this.adapter = adapter;
	}
	
	public AdapterView.OnItemClickListener getListener() {
		return listener;
	}

	public GoodsInfoItemAdapter getAdapter() {
		return adapter;
	}

	@Override
	public String toString() {
		return "MenuGroup [listener=" + listener + ", adapter=" + adapter
				+ "]";
	}
	
	
	
	
}

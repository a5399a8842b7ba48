/*
 * Holds one InfoItem and the InfoItemFinder that owns it in a single static instance.
 * setInfoItemFinderWrapper stores the pair, and recycle clears both references.
 */
package com.garbenor.waiqing.adapter;

import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;

public class InfoItemFinderWrapper {
	
	private static InfoItemFinderWrapper instance = new InfoItemFinderWrapper();
	
	public static InfoItemFinderWrapper getInstance(){
		return instance;
	}
	
	public InfoItem mInfoItem;
	public InfoItemFinder mFinderAdapter;
	
	public void setInfoItemFinderWrapper(InfoItem ii,InfoItemFinder finder){
		mInfoItem = ii;
		mFinderAdapter = finder;
	}
	
	public void recycle(){
		mInfoItem = null;
		mFinderAdapter = null;
	}
}

/*
 * Inflates one layout up front with the application context and returns that same view for every
 * position. findViewById lets callers reach its children to fill them in.
 */
package com.garbenor.waiqing.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;

public class SimpleViewAdapter extends HideableAdapter{
	
	View mConvertView;
	
	public SimpleViewAdapter(int layoutId){
		mConvertView = SystemUtils.inflate(XApplication.getApplication(), layoutId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mConvertView;
	}
	
	public View findViewById(int id){
		// Returns null rather than throwing when no view was inflated.
		return mConvertView == null ? null : mConvertView.findViewById(id);
	}
}

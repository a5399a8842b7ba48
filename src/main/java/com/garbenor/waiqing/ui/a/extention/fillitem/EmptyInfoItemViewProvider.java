/*
 * Renders an info item as a bare, empty view and answers blank checks from a flag that starts as
 * false.
 */
package com.garbenor.waiqing.ui.a.extention.fillitem;

import android.view.View;
import android.view.ViewGroup;

import com.garbenor.waiqing.adapter.InfoItemAdapter;

public class EmptyInfoItemViewProvider implements InfoItemAdapter.FillItemViewProvider,InfoItemAdapter.BlankChecker{

	private boolean mIsBlank = false;
	
	@Override
	public boolean isBlank(InfoItemAdapter.InfoItem ii) {
		return mIsBlank;
	}

	@Override
	public View getView(int position, InfoItemAdapter.InfoItem ii, View convertView,
			ViewGroup parent, InfoItemAdapter adapter) {
		// A new plain View is made only when there is no recycled view to reuse.
		return convertView == null ? new View(parent.getContext()) : convertView;
	}

}

/*
 * Sends tab-button clicks from an adapter to activity plugins in two passes: intercept plugins
 * first, then click plugins only if no intercept plugin returned true. Each pass stops at the
 * first plugin that returns true, and the result tells whether any plugin did.
 */
package com.garbenor.waiqing.ui;

import android.view.View;
import android.widget.BaseAdapter;

import com.garbenor.core.XBaseActivity;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.waiqing.adapter.TabButtonAdapter;

public class TabButtonActivityPluginListener implements OnChildViewClickListener{
	
	private XBaseActivity mActivity;
	public TabButtonActivityPluginListener(XBaseActivity activity){
		mActivity = activity;
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item,
			int viewId, View v) {
		// Clicks on any other item type are ignored; for a TabButtonInfo the adapter is cast to
		// TabButtonAdapter.
		if(item instanceof TabButtonAdapter.TabButtonInfo){
			TabButtonAdapter.TabButtonInfo tbi = (TabButtonAdapter.TabButtonInfo) item;
			notifyTabButtonClickActivityPlugin(mActivity, (TabButtonAdapter) adapter, tbi);
		}
	}
	
	/**
	 * Static, so other code can run the same two-pass dispatch for any activity.
	 */
	public static boolean notifyTabButtonClickActivityPlugin(XBaseActivity activity,TabButtonAdapter tba,TabButtonAdapter.TabButtonInfo tbi){
		boolean bClicked = false;
		for(TabButtonClickInterceptActivityPlugin ap : activity.getPlugins(TabButtonClickInterceptActivityPlugin.class)){
			if(ap.onInterceptTabButtonClick(tba, tbi)){
				bClicked = true;
				break;
			}
		}
		if(!bClicked){
			for(TabButtonClickActivityPlugin ap : activity.getPlugins(TabButtonClickActivityPlugin.class)){
				if(ap.onTabButtonClicked(tba, tbi)){
					bClicked = true;
					break;
				}
			}
		}
		return bClicked;
	}
}

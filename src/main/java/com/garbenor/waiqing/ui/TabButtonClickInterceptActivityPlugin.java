/*
 * Activity plugin asked first about each tab-button click; returning true stops the other
 * intercept plugins and skips all click plugins.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.waiqing.adapter.TabButtonAdapter;

public interface TabButtonClickInterceptActivityPlugin {
	
	public boolean onInterceptTabButtonClick(TabButtonAdapter tba,TabButtonAdapter.TabButtonInfo tbt);
	
}

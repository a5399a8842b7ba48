/*
 * Activity plugin told about tab-button clicks that no intercept plugin claimed; returning true
 * stops the remaining plugins.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.waiqing.adapter.TabButtonAdapter;

public interface TabButtonClickActivityPlugin {
	
	public boolean onTabButtonClicked(TabButtonAdapter tba, TabButtonAdapter.TabButtonInfo tbi);
	
}

/*
 * Hook called with an info item so a plugin can intercept its addition.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.waiqing.adapter.InfoItemAdapter;

public interface InfoItemAddInterceptPlugin {

	public void onInterceptAddInfoItem(InfoItemAdapter.InfoItem ii);
}

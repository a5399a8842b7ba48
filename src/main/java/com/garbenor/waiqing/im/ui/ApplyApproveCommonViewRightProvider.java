/*
 * Shows the same approval cards for the user's own messages, reusing all left-side rendering.
 */
package com.garbenor.waiqing.im.ui;

import com.garbenor.im.XMessage;

public class ApplyApproveCommonViewRightProvider extends ApplyApproveCommonViewLeftProvider{

	@Override
	public boolean acceptHandle(XMessage message) {
		return message.isFromSelf() && isApprove(message);
	}
}

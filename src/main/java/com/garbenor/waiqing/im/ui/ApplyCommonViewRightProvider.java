/*
 * Shows apply messages the current user sent, reusing all left-side status tracking and event
 * handling, but on a gray form background instead of green.
 */
package com.garbenor.waiqing.im.ui;

import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.waiqing.im.WQMessageUtils;
import com.garbenor.waiqing_dichan.R;

public class ApplyCommonViewRightProvider extends ApplyCommonViewLeftProvider{

	public ApplyCommonViewRightProvider(ChatActivity activity) {
		super(activity);
	}

	@Override
	public boolean acceptHandle(XMessage message) {
		// Mirror of the left check: only own messages that carry an apply item.
		return message.isFromSelf() && WQMessageUtils.getMessageApplyItem(message) != null;
	}

	@Override
	protected void onSetContentViewBackground(ApplyCommonViewHolder viewHolder,
			XMessage m) {
		viewHolder.mContentView.setBackgroundResource(R.drawable.chat_form_gray);
	}
}

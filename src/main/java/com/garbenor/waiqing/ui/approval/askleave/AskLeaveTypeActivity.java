/*
 * Leave type picker opened from the type row of AskLeaveFillActivity. It supplies
 * ApprovalTypeActivity with the HTTP_LeaveGetType event code and the /leave/gettype URL.
 */
package com.garbenor.waiqing.ui.approval.askleave;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.approval.ApprovalTypeActivity;

public class AskLeaveTypeActivity extends ApprovalTypeActivity {

	@Override
	protected int getEventCode() {
		return WQEventCode.HTTP_LeaveGetType;
	}
	
	@Override
	protected String getUrl() {
		return "/leave/gettype";
	}
}

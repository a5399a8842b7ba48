/*
 * Fee-type picker: ApprovalTypeActivity loads types from "/cost/gettype" under
 * HTTP_ApplyFeesGetType, supplied by these two overrides.
 */
package com.garbenor.waiqing.ui.approval.applyfees;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.approval.ApprovalTypeActivity;

public class ApplyFeesTypeActivity extends ApprovalTypeActivity {

	@Override
	protected String getUrl() {
		return "/cost/gettype";
	}
	
	@Override
	protected int getEventCode() {
		return WQEventCode.HTTP_ApplyFeesGetType;
	}
	
}

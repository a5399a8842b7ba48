/*
 * Supplies the event code and "/restitution/gettype" path that ApprovalTypeActivity uses to load
 * the reimbursement types offered by the fill form.
 */
package com.garbenor.waiqing.ui.approval.reimburse;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.approval.ApprovalTypeActivity;

public class ReimburseTypeActivity extends ApprovalTypeActivity{

	@Override
	protected int getEventCode() {
		return WQEventCode.HTTP_ReimbursementGetType;
	}
	
	@Override
	protected String getUrl() {
		return "/restitution/gettype";
	}
	
}

/*
 * Picker launched from the travel form's type row. It supplies the event code and
 * "/travel/gettype" URL from which ApprovalTypeActivity loads the type choices.
 */
package com.garbenor.waiqing.ui.approval.travel;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.approval.ApprovalTypeActivity;

public class TravelTypeActivity extends ApprovalTypeActivity {

	@Override
	protected int getEventCode() {
		return WQEventCode.HTTP_TravelGetType;
	}

	@Override
	protected String getUrl() {
		return "/travel/gettype";
	}

}

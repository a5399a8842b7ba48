/*
 * Base list screen for approvals that maps the find screen's type, time and people filters to HTTP
 * parameters and sets default request values.
 */
package com.garbenor.waiqing.ui.approval;

import android.os.Bundle;

import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing_dichan.R;

public abstract class ApprovalListActivity<T> extends PerspectiveActivity<T>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerFindGroupIdToHttpConvertProvider(R.string.type, 
				new SimpleFindResultToHttpValueProvider("status"));
		registerFindGroupIdToHttpConvertProvider(R.string.time, new PerspectiveActivity.TimeFindResultToHttpValueProvider());
		registerFindGroupIdToHttpConvertProvider(R.string.by_people, new ApprovalPeopleFindResultToHttpValueProvider());
		
		// Defaults sent with the request before any filter result is applied.
		putHttpNameValues("status", "0");
		putHttpNameValues("uid", "-1");
		putHttpNameValues("me_approve", "1");
	}
}

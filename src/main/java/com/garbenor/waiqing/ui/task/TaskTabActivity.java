/*
 * Task tab screen that asks the server for the user's permission on this function and then builds
 * its tabs from the answer. The title's left side has a text button with an unread badge that
 * opens the task message list.
 */
package com.garbenor.waiqing.ui.task;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveTab2Activity;
import com.garbenor.waiqing_dichan.R;

public class TaskTabActivity extends PerspectiveTab2Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTextButtonInTitleLeft(R.string.new_comment);
		addUnreadViewInTitleLeft();
	}

	@Override
	protected void requestGetAuth() {
		// The progress dialog stays up until the HTTP_GetOpauth result arrives in onEventRunEnd.
		showXProgressDialog();
		AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_GetOpauth, this,getFunctionId());
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_GetOpauth){
			dismissXProgressDialog();
			if(event.isSuccess()){
				hideFailView();
				// An add permission maps to view type 1, and no add permission maps to 3. initUI
				// runs only after onGetAuthSuccess.
				boolean add_auth = event.findReturnParam(Boolean.class);
				int view_type;
				if(add_auth){
					view_type = 1;
				}else{
					view_type = 3;
				}
				onGetAuthSuccess(view_type);
				initUI();
			}else{
				handleEventFail(event);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the left title view is handled here; other clicks go to the base tab handling.
		if(mViewTitleLeft == v){
			SystemUtils.launchActivity(this, TaskMessageActivity.class);
		}else{
			super.onClick(v);
		}
	}
}

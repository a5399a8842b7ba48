/*
 * Hosts a child track screen under a tab bar with history, previous day, next day and chat
 * buttons. Button clicks act on the child activity at index 0, moving its chosen day or opening
 * the history list or a chat for its current user. A day picked in the history list comes back
 * through `onActivityResult` and is applied to the child. The next-day button is enabled or
 * disabled so the chosen day cannot move past today.
 */
package com.garbenor.waiqing.ui.locus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.garbenor.im.ui.ActivityType;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FunctionGroupActivity;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing_dichan.R;

public class LocusFunctionGroupActivity extends FunctionGroupActivity implements OnChildViewClickListener{
	/**
	 * Matches the result coming back from the history list in `onActivityResult`.
	 */
	private static final int RequestCode_HistoryLocus = 1000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabButtonAdapter.setPageMaxCount(5);
		mTabButtonAdapter.addItem(R.string.history_guiji, R.drawable.tab_btn_history);
		mTabButtonAdapter.addItem(R.string.prev_day, R.drawable.tab_btn_before);
		mTabButtonAdapter.addItem(R.string.next_day, R.drawable.tab_btn_after);
		mTabButtonAdapter.addItem(R.string.approval_chat, R.drawable.tab_btn_chat);
		mTabButtonAdapter.setOnChildViewClickListener(this);
		
		// `showTabWidget` hides all four buttons, and `showTabButtonView` shows them again.
		showTabWidget();
		// Next day starts disabled. Previous day enables it, and next day disables it again once
		// the chosen day is today.
		mTabButtonAdapter.setEnableItem(R.string.next_day, false);
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.locus_activity_function_group;
	}
	
	void showTabButtonView() {
		mTabButtonAdapter.showItem(R.string.history_guiji);
		mTabButtonAdapter.showItem(R.string.prev_day);
		mTabButtonAdapter.showItem(R.string.next_day);
		mTabButtonAdapter.showItem(R.string.approval_chat);
	}
	
	void showTabWidget() {
		mTabButtonAdapter.hideItem(R.string.history_guiji);
		mTabButtonAdapter.hideItem(R.string.prev_day);
		mTabButtonAdapter.hideItem(R.string.next_day);
		mTabButtonAdapter.hideItem(R.string.approval_chat);
	}

	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item,
			int viewId, View v) {
		if(item != null && item instanceof TabButtonAdapter.TabButtonInfo){
			TabButtonAdapter.TabButtonInfo bi = (TabButtonAdapter.TabButtonInfo) item;
			// Every button acts on the first hosted activity, and nothing happens while there is
			// none.
			SubordinateLocusActivity child = (SubordinateLocusActivity) getActivity(0);
			if(child != null){
				if(bi.getId().equals(getString(R.string.history_guiji))){
					String id = child.getCurrentUserId();
					if(!TextUtils.isEmpty(id)){
						// The history list opens only when the child has a user id, and it is
						// opened for a result.
						SystemUtils.launchIDActivityForResult(this, HistoryLocusActivity.class, id, RequestCode_HistoryLocus);
					}
				}else if(bi.getId().equals(getString(R.string.prev_day))){//prev
					long time = child.getChooseTime();
					child.setChooseTime(DateUtils.getTimePrevDay(time));
					mTabButtonAdapter.setEnableItem(R.string.next_day, true);
				}else if(bi.getId().equals(getString(R.string.next_day))){
					child.setChooseTime(DateUtils.getTimeNextDay(child.getChooseTime()));
					if(DateUtils.isToday(child.getChooseTime())){
						mTabButtonAdapter.setEnableItem(R.string.next_day, false);
					}
				}else if(bi.getId().equals(getString(R.string.approval_chat))){//chat
					ActivityType.launchChatActivity(this, 1, child.getCurrentUserId(),"");
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode == RequestCode_HistoryLocus){
			// A time of 0 means no day came back, and it is ignored.
			long time = data.getLongExtra("time", 0);
			if(time != 0){
				SubordinateLocusActivity child = (SubordinateLocusActivity) getActivity(0);
				if(child != null){
					child.setChooseTime(time);
					// Next day is disabled when the returned day is today and enabled for any
					// earlier day.
					if(DateUtils.isToday(child.getChooseTime())){
						mTabButtonAdapter.setEnableItem(R.string.next_day, false);
					}else{
						mTabButtonAdapter.setEnableItem(R.string.next_day, true);
					}
				}
			}
		}
	}
}

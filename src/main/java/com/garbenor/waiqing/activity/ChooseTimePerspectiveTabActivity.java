/*
 * Hosts tabbed child activities under a year-month date bar and pushes the bar's chosen time into
 * the currently shown child whenever the date changes. The bar is built and initialized in
 * onCreate. It is then attached to the tab adapter in initUI, after the tab buttons are added.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.os.Bundle;

import com.garbenor.waiqing.utils.ChooseYMDateBar;

public class ChooseTimePerspectiveTabActivity extends PerspectiveTab2Activity 
		implements ChooseYMDateBar.OnChooseDateListener{
	
	protected ChooseYMDateBar mChooseDateBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChooseDateBar = onCreateChooseDateBar();
		mChooseDateBar.init(this);
	}
	
	/**
	 * Subclasses can override this factory to supply a different date bar; onCreate calls it once
	 * and then calls init on the result.
	 */
	protected ChooseYMDateBar onCreateChooseDateBar(){
		return new ChooseYMDateBar();
	}
	
	@Override
	protected void initUI() {
		super.initUI();
		addTabButtonView();
		mChooseDateBar.create(mTabAdapter, this);
	}

	public long getChooseTime(){
		return mChooseDateBar.getChooseTime();
	}
	
	/**
	 * Only the currently shown child receives the time, and only if it implements TimeChooseable;
	 * other tabs are not touched here.
	 */
	protected void updateChooseTime() {
		for(int i = 0,count = 1;i < count;i++){
			Activity activity = getCurrentActivity();
			if(activity != null && activity instanceof TimeChooseable){
				((TimeChooseable) activity).setChooseTime(getChooseTime());
			}
		}
	}
	
	@Override
	public void onDateChanged(long time) {
		updateChooseTime();
	}
}

/*
 * Perspective tab page with a Find button in the title and a sliding menu behind it that holds the
 * find screen. Find results are kept per find index through setFindResults and
 * getCurrentFindResult, not in a field. A change is handled by this activity itself through
 * onFindConditionChanged. Tab buttons are added only when no parent activity hosts it.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class PerspectiveTab2Activity extends PerspectiveTabActivity implements SlidingActivityBase,SlidingMenu.OnClosedListener{

	public PerspectiveTab2Activity() {
		super(false);
	}

	protected String mLastFindActivityId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The sliding helper must exist before getSlidingMenu() is called on the next line.
		createSlidingActivityHelper(savedInstanceState);
		getSlidingMenu().setOnClosedListener(this);
		super.onCreate(savedInstanceState);
		setBehindContentView(new View(this));
		
		addTextButtonInTitleRight(R.string.find);
		
		Activity parent = getParent();
		if(parent == null){
			// Only a standalone instance draws its own tab buttons; inside a parent, the parent
			// provides them.
			addTabButtonView();
		}
	}
	
	@Override
	protected void onShowFindActivity() {
		super.onShowFindActivity();
		// Pages without a find class get no find screen.
		if(mFindClass != null){
			showFindActivity(mFindClass, getCurrentFindResult(), getCurrentViewType());
		}
	}
	
	public void showFindActivity(Class<? extends FindActivity> clazz,HashMap<String, FindActivity.FindResult> results,String lookType){
		Intent intent = new Intent(this,clazz);
		// All of this activity's extras are copied first, so the results, look_type and fun_id set
		// next override any copies of them.
		intent.putExtras(getIntent());
		if(results != null){
			intent.putExtra("results", results);
		}
		intent.putExtra("look_type", lookType);
		intent.putExtra("fun_id", getFunctionId());
		// Any previous find screen is destroyed, so only one stays alive.
		if(!TextUtils.isEmpty(mLastFindActivityId)){
			WUtils.destroy(this, mLastFindActivityId);
		}
		mLastFindActivityId = WUtils.getActivityId(intent);
		
		setBehindContentView(getLocalActivityManager().startActivity(mLastFindActivityId, intent).getDecorView());
		FindActivity activity = (FindActivity) getLocalActivityManager()
				.getActivity(mLastFindActivityId);
		// The baseline copy is stored under mShowFindActivityIndex; onClosed reads it back through
		// getCurrentFindResult().
		setFindResults(mShowFindActivityIndex,WUtils.copyResults(activity));
		
		// Opening the menu is posted with a 20 ms delay, after the behind view has been replaced.
		getSlidingMenu().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				getSlidingMenu().showMenu();
			}
		}, 20);
	}
	
	@Override
	public void onClosed() {
		FindActivity activity = (FindActivity) getLocalActivityManager()
				.getActivity(mLastFindActivityId);
		if(activity != null){
			activity.closeTip();
			HashMap<String, FindActivity.FindResult> oldResults = getCurrentFindResult();
			HashMap<String, FindActivity.FindResult> curResults = activity.getMapFindResults();
			// Only when the find screen's map differs from the baseline does this activity refresh
			// its own conditions.
			if(!WUtils.isFindResultsEquals(oldResults, curResults)){
				onFindConditionChanged(activity.getFindResults(), activity.getMapFindResults());
			}
		}
	}
}

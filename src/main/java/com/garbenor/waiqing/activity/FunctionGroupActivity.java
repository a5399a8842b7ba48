/*
 * Shows every function in the requested function's group as a tab page, with a sliding menu behind
 * the pager that holds a search (FindActivity) screen. onCreate looks up the function from the
 * "id" extra, adds one tab per sibling and stores the requested one's position as the "page" extra
 * before the pager is set up. showFindActivity starts a new find screen, snapshots its results and
 * opens the menu. onClosed compares that snapshot with the screen's current results and tells the
 * current page when they differ. The two fields below carry that state from one call to the other.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.function.FunctionInfoGroup;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class FunctionGroupActivity extends TabStripViewPagerActivityGroup 
		implements SlidingActivityBase,SlidingMenu.OnClosedListener{

	protected TabButtonAdapter mTabButtonAdapter;
	
	/**
	 * Local activity id of the find screen now shown; null until showFindActivity first runs.
	 */
	private String mLastFindActivityId;
	/**
	 * Copy of the find results taken when the menu opened, used by onClosed as the baseline.
	 */
	private HashMap<String, FindActivity.FindResult> mLastFindResults;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The sliding helper has to exist before getSlidingMenu() is called on the next line.
		createSlidingActivityHelper(savedInstanceState);
		getSlidingMenu().setOnClosedListener(this);
		super.onCreate(savedInstanceState);
		
		// A blank placeholder stays behind the pager until showFindActivity replaces it with a
		// find screen.
		setBehindContentView(new View(this));
		
		String id = getIntent().getStringExtra("id");
		FunctionInfo fi = WQApplication.getFunctionInfo(id);
		if(fi != null){
			FunctionInfoGroup g = fi.mParent;
			// i tracks each sibling's position, so if the requested function is the third of five,
			// "page" is set to 2.
			int i=0;
			for(FunctionInfo f : g.getFunctionInfos()){
				if(f.getId().equals(id)){
					getIntent().putExtra("page", i);
				}
				addTab(f);
				++i;
			}
			// Bottom tabs and the pager are set up only after every tab has been added.
			mTabButtonAdapter = WUtils.initBottomTabUI(this);
			initViewPager();
		}else{
			// An unknown id leaves nothing to show, so the activity closes.
			finish();
		}
	}
	
	protected void addTab(FunctionInfo fi){
		// Each tab's intent carries the function id as both "id" and "fun_id"; showFindActivity
		// reads "fun_id" from the current page.
		Intent intent = new Intent(this,fi.mClazz);
		addTab(fi.mName,intent);
		intent.putExtra("id", fi.getId());
		intent.putExtra("fun_id", fi.getId());
	}

	public void showFindActivity(Class<? extends FindActivity> clazz,HashMap<String, FindActivity.FindResult> results,String lookType){
		Intent intent = new Intent(this,clazz);
		if(results != null){
			intent.putExtra("results", results);
		}
		intent.putExtra("look_type", lookType);
		// The find screen is tied to the function of the page currently on screen.
		intent.putExtra("fun_id", getIntent(mViewPager.getCurrentItem()).getStringExtra("fun_id"));
		// Any previous find screen is destroyed first, so only the newest one stays in the local
		// activity manager.
		if(!TextUtils.isEmpty(mLastFindActivityId)){
			WUtils.destroy(this, mLastFindActivityId);
		}
		mLastFindActivityId = intent.toString();
		
		setBehindContentView(getLocalActivityManager().startActivity(mLastFindActivityId, intent).getDecorView());
		FindActivity activity = (FindActivity) getLocalActivityManager()
				.getActivity(mLastFindActivityId);
		// The baseline is copied right after start, so later edits in the find screen do not
		// change it.
		mLastFindResults = WUtils.copyResults(activity);
		
		// showMenu is posted with a 20 ms delay instead of being called directly, after the new
		// behind view has been set.
		getSlidingMenu().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				getSlidingMenu().showMenu();
			}
		}, 20);
	}

	@Override
	public void onClosed() {
		// If no find screen was ever started, the id is null, no activity is found and nothing
		// happens.
		FindActivity activity = (FindActivity) getLocalActivityManager()
				.getActivity(mLastFindActivityId);
		if(activity != null){
			activity.closeTip();
			HashMap<String, FindActivity.FindResult> oldResults = mLastFindResults;
			HashMap<String, FindActivity.FindResult> curResults = activity.getMapFindResults();
			// Only a real change in conditions, measured against the snapshot, reaches the page.
			if(!WUtils.isFindResultsEquals(oldResults, curResults)){
				Activity a = getActivity(mViewPager.getCurrentItem());
				// Only pages that implement ConditionChangeable are told; they get the results
				// both as a list and as a map.
				if(a != null && a instanceof ConditionChangeable){
					ConditionChangeable cc = (ConditionChangeable)a;
					cc.onFindConditionChanged(activity.getFindResults(), activity.getMapFindResults());
				}
			}
		}
	}
}

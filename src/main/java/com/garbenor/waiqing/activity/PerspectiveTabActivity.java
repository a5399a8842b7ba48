package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XBaseActivity;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.TabButtonActivityPluginListener;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Home of a function's list: asks the server which records the user may see (the view type, 1/4
 * all staff, 2 subordinates, 3 only the own ones), then shows the function's list activity
 * (mTabClass) as a tab with the matching look type as its intent action. The find conditions are
 * kept per tab; changes go to the current tab when it is ConditionChangeable. The bottom row of
 * tab buttons is added at creation unless the constructor is given false.
 */
public class PerspectiveTabActivity extends XActivityGroup implements View.OnClickListener,
		ConditionChangeable,PullToRefreshBase.OnRefreshListener<android.widget.ListView>{
	
	protected Class<? extends Activity>		mTabClass;
	protected Class<? extends FindActivity>	mFindClass;
	
	protected int							mViewType;
	
	protected TabButtonAdapter				mTabAdapter;
	/** back presses go to the current tab's activity */
	protected boolean						mDispatchBackPressed;
	
	/** find results by tab position */
	protected HashMap<Integer, HashMap<String, FindActivity.FindResult>> mMapPosToResults = 
			new HashMap<Integer, HashMap<String,FindActivity.FindResult>>();
	/** the tab the find screen was opened for */
	protected int							mShowFindActivityIndex;
	
	protected FrameLayout					mViewContent;
	/** shown until the tabs are there; pulling it asks for the view type again */
	protected View							mRefreshView;
	protected LinearLayout					mTabWidget;
	
	private final boolean					mAddTabButtonView;
	
	private List<String>					mTabLabels = new ArrayList<String>();
	private List<Intent>					mTabIntents = new ArrayList<Intent>();
	private List<String>					mTabActivityIds = new ArrayList<String>();
	private int								mCurrentTab;
	
	public PerspectiveTabActivity(){
		this(true);
	}
	
	/**
	 * @param bAddTabButtonView whether the bottom row of tab buttons is added at creation
	 */
	public PerspectiveTabActivity(boolean bAddTabButtonView){
		mAddTabButtonView = bAddTabButtonView;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabAdapter = mTabButtonAdapter;
		mViewContent = (FrameLayout)findViewById(R.id.viewContent);
		mTabWidget = (LinearLayout)findViewById(R.id.tab);
		mRefreshView = findViewById(R.id.prlv);
		if(mRefreshView instanceof PullToRefreshBase){
			((PullToRefreshBase<android.widget.ListView>)mRefreshView).setOnRefreshListener(this);
		}
		if(mTextViewTitle != null && mTextViewTitle.length() == 0){
			mTextViewTitle.setText(FunUtils.getFunName(this));
		}
		if(mAddTabButtonView){
			addTabButtonView();
		}
		
		onInitTab(WQApplication.isLeader());
		requestGetAuth();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_perspectivetab;
	}
	
	/**
	 * The function id: the "fun_id" extra, or the parent's.
	 */
	protected String getFunctionId(){
		return WUtils.getFunId(this);
	}
	
	/**
	 * Sets the tab's list class and find class; initTab's class is kept when given.
	 */
	@SuppressWarnings("unchecked")
	protected void onInitTab(boolean bLeaderPerspective){
		if(mTabClass == null || mFindClass == null){
			com.garbenor.waiqing.function.FunctionInfo fi = WQApplication.getFunctionInfo(getFunctionId());
			if(fi != null){
				if(mTabClass == null){
					mTabClass = (Class<? extends Activity>)FunReflectManager.getSubActivityClass(fi);
				}
				if(mFindClass == null){
					mFindClass = FunReflectManager.getFindActivityClass(fi);
				}
			}
		}
	}
	
	protected void initTab(Class<? extends Activity> tabClass, boolean bLeaderPerspective){
		mTabClass = tabClass;
		onInitTab(bLeaderPerspective);
	}
	
	// ---- view type ----
	
	/**
	 * Asks the server for the view type; the answer comes to onGetAuthSuccess, then initUI.
	 */
	protected void requestGetAuth(){
		showXProgressDialog();
		mEventManager.pushEventEx(WQEventCode.HTTP_GetAuth, this, getFunctionId());
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<android.widget.ListView> refreshView) {
		refreshView.onRefreshComplete();
		requestGetAuth();
	}
	
	protected boolean checkViewType(int viewType){
		return viewType >= 1 && viewType <= 4;
	}
	
	/**
	 * Adds the tab for the view type: the list of mTabClass with the widest look type the view
	 * type allows as its action.
	 */
	protected void onGetAuthSuccess(int view_type){
		if(!checkViewType(view_type) || mTabClass == null){
			return;
		}
		mViewType = view_type;
		String lookType;
		if(view_type == 1 || view_type == 4){
			lookType = PerspectiveActivity.LookType_All;
		}else if(view_type == 2){
			lookType = hasSubAndMyLookRange() ? PerspectiveActivity.LookType_SubAndMy 
					: PerspectiveActivity.LookType_SubOrdinate;
		}else{
			lookType = PerspectiveActivity.LookType_My;
		}
		Intent i = new Intent(this, mTabClass);
		i.setAction(lookType);
		addTab(getString(view_type == 3 ? R.string.wode : R.string.all), i);
	}
	
	/**
	 * Whether the subordinates' view includes the own records.
	 */
	protected boolean hasSubAndMyLookRange(){
		return true;
	}
	
	public void setViewType(int viewType){
		mViewType = viewType;
	}
	
	public String getCurrentViewType(){
		return String.valueOf(mViewType);
	}
	
	/**
	 * Called once the tabs are there: the tab titles show when there is more than one tab.
	 */
	protected void initUI(){
		if(mRefreshView != null && mTabIntents.size() > 0){
			mRefreshView.setVisibility(View.GONE);
		}
		if(mTabWidget != null){
			mTabWidget.setVisibility(mTabLabels.size() > 1 ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_GetAuth && event.getParamAtIndex(0) != null
				&& event.getParamAtIndex(0).equals(getFunctionId())){
			dismissXProgressDialog();
			if(event.isSuccess()){
				Integer viewType = event.findReturnParam(Integer.class);
				hideFailView();
				onGetAuthSuccess(viewType == null ? 0 : viewType);
				initUI();
			}else{
				handleEventFail(event);
			}
		}
	}
	
	// ---- tabs ----
	
	/**
	 * A tab showing the activity of the intent, which gets this screen's extras as well (its own
	 * win). The first tab is shown at once.
	 */
	protected void addTab(String label, Intent intent){
		Bundle b = new Bundle();
		if(getIntent().getExtras() != null){
			b.putAll(getIntent().getExtras());
		}
		if(intent.getExtras() != null){
			b.putAll(intent.getExtras());
		}
		intent.replaceExtras(b);
		final int pos = mTabIntents.size();
		mTabLabels.add(label);
		mTabIntents.add(intent);
		mTabActivityIds.add(WUtils.getActivityId(intent) + "#" + pos);
		if(mTabWidget != null){
			TextView tv = (TextView)LayoutInflater.from(this).inflate(R.layout.textview_tab, mTabWidget, false);
			tv.setText(label);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(pos);
				}
			});
			mTabWidget.addView(tv, new LinearLayout.LayoutParams(0, 
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		if(mRefreshView != null){
			mRefreshView.setVisibility(View.GONE);
		}
		if(pos == 0){
			showTab(0);
		}
	}
	
	private void showTab(int pos){
		mCurrentTab = pos;
		Window w = getLocalActivityManager().startActivity(mTabActivityIds.get(pos), mTabIntents.get(pos));
		View v = w.getDecorView();
		for(int i = mViewContent.getChildCount() - 1; i >= 0; --i){
			View child = mViewContent.getChildAt(i);
			if(child != mRefreshView){
				mViewContent.removeView(child);
			}
		}
		if(v.getParent() instanceof ViewGroup){
			((ViewGroup)v.getParent()).removeView(v);
		}
		mViewContent.addView(v, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if(mTabWidget != null){
			for(int i = 0; i < mTabWidget.getChildCount(); ++i){
				mTabWidget.getChildAt(i).setSelected(i == pos);
			}
		}
	}
	
	/**
	 * Removes every tab with its activity.
	 */
	protected void clearActivitys(){
		for(int i = mViewContent.getChildCount() - 1; i >= 0; --i){
			View child = mViewContent.getChildAt(i);
			if(child != mRefreshView){
				mViewContent.removeView(child);
			}
		}
		for(String id : mTabActivityIds){
			WUtils.destroy(this, id);
		}
		mTabActivityIds.clear();
		mTabIntents.clear();
		mTabLabels.clear();
		if(mTabWidget != null){
			mTabWidget.removeAllViews();
		}
		mCurrentTab = 0;
	}
	
	@Override
	public Activity getCurrentActivity() {
		if(mCurrentTab < mTabActivityIds.size()){
			return getLocalActivityManager().getActivity(mTabActivityIds.get(mCurrentTab));
		}
		return null;
	}
	
	public void hideTabButtonView(){
		View v = findViewById(R.id.hlv);
		if(v != null){
			v.setVisibility(View.GONE);
		}
	}
	
	public void showTabButtonView(){
		View v = findViewById(R.id.hlv);
		if(v != null){
			v.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Tab buttons the screen does not handle go to the plugins of the current tab's activity.
	 */
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi){
		Activity a = getCurrentActivity();
		if(a instanceof XBaseActivity){
			TabButtonActivityPluginListener.notifyTabButtonClickActivityPlugin((XBaseActivity)a, mTabAdapter, bi);
		}
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onBackPressed() {
		if(mDispatchBackPressed && (getSlidingMenu() == null || !getSlidingMenu().isMenuShowing())){
			Activity a = getCurrentActivity();
			if(a != null){
				a.onBackPressed();
				return;
			}
		}
		super.onBackPressed();
	}
	
	// ---- find ----
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		onShowFindActivity();
	}
	
	/**
	 * The find screen is to be shown for the current tab; subclasses show it (e.g. in the sliding
	 * menu) after calling this.
	 */
	protected void onShowFindActivity(){
		mShowFindActivityIndex = mCurrentTab;
		// As a tab of a function group, the group slides the find screen in.
		if(getParent() instanceof FunctionGroupActivity && mFindClass != null){
			((FunctionGroupActivity)getParent()).showFindActivity(mFindClass, getCurrentFindResult(), getCurrentViewType());
		}
	}
	
	public HashMap<String, FindActivity.FindResult> getCurrentFindResult(){
		return mMapPosToResults.get(mCurrentTab);
	}
	
	protected void setFindResults(int pos, HashMap<String, FindActivity.FindResult> results){
		mMapPosToResults.put(pos, results);
	}
	
	/**
	 * The conditions of the current tab changed: they are kept for it and passed to its activity.
	 */
	@Override
	public void onFindConditionChanged(List<FindActivity.FindResult> listFindResult,
			HashMap<String, FindActivity.FindResult> mapResults) {
		HashMap<String, FindActivity.FindResult> copy = new HashMap<String, FindActivity.FindResult>();
		if(mapResults != null){
			for(java.util.Map.Entry<String, FindActivity.FindResult> e : mapResults.entrySet()){
				copy.put(e.getKey(), e.getValue() == null ? null : e.getValue().copy());
			}
		}
		setFindResults(mCurrentTab, copy);
		Activity a = getCurrentActivity();
		if(a instanceof ConditionChangeable){
			((ConditionChangeable)a).onFindConditionChanged(listFindResult, mapResults);
		}
	}
}

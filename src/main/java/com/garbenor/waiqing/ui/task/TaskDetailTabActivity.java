/*
 * Shows one task as a two-page tab pager: it first loads the task's detail through the event bus,
 * then picks the summary screen that fits the viewer's role. onCreate builds placeholder title
 * tabs and a pull-to-refresh view, registers the detail runner and calls requestGetDetail.
 * onEventRunEnd then either swaps the placeholders for real tabs through initTab or reports the
 * failure. A later successful modification of the same task tears down all tabs, child activities
 * and the pager adapter and rebuilds them from the new detail. The listener added in onCreate is
 * removed in onDestroy.
 */
package com.garbenor.waiqing.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing_dichan.R;

import it.sephiroth.android.library.widget.HListView;

public class TaskDetailTabActivity extends TitleTabViewPagerActivityGroup 
	implements EventManager.OnEventListener, PullToRefreshBase.OnRefreshListener<ListView> ,Runnable{
	
	private HListView mHListView;
	private PullToRefreshBase<ListView> mRefreshView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDirectLoad = false;
		
		String id = getIntent().getStringExtra("id");
		if(TextUtils.isEmpty(id)){
			finish();
		}
	
		// The pull-to-refresh view stays visible while no detail is loaded, so after a failed load
		// the user can pull to retry; a successful load hides it.
		mRefreshView = (PullToRefreshBase<ListView>) findViewById(R.id.prlv);
		mRefreshView.setVisibility(View.VISIBLE);
		mRefreshView.setOnRefreshListener(this);
		mRefreshView.setScrollingWhileRefreshingEnabled(true);
		
		mHListView = (HListView) findViewById(R.id.hlv);
		final TabButtonAdapter adapter = new TabButtonAdapter(this);
		adapter.addBackItem();
		mHListView.setAdapter(adapter);
		
		// These two title tabs are only placeholders while loading; a successful detail load
		// removes them with removeAllViews, and initTab adds the real ones.
		View view = LayoutInflater.from(this).inflate(R.layout.viewpager_title_tab, null);
		((TextView)view.findViewById(R.id.tv)).setText(R.string.task_detail);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1);
		mTabWidget.addView(view, lp);
		
		view = LayoutInflater.from(this).inflate(R.layout.viewpager_title_tab, null);
		((TextView)view.findViewById(R.id.tv)).setText(R.string.task_summary);
		lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1);
		mTabWidget.addView(view, lp);
		
		findViewById(R.id.ivIndicator).setVisibility(View.GONE);
		
		// The runner has to be registered before requestGetDetail pushes HTTP_TaskDetail, while
		// HTTP_TaskModify results reach this activity through the listener added here.
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_TaskDetail, new TaskDetailActivity.GetRunner());
		AndroidEventManager.getInstance().addEventListener(WQEventCode.HTTP_TaskModify, this);
		requestGetDetail();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidEventManager.getInstance().removeEventListener(WQEventCode.HTTP_TaskModify, this);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.task_activity_detail_tab;
	}
	
	/**
	 * Shows a progress dialog that onEventRunEnd dismisses after both success and failure of
	 * HTTP_TaskDetail, and sends the task id taken from the launch intent.
	 */
	protected void requestGetDetail(){
		showXProgressDialog();
		AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_TaskDetail, this, getIntent().getStringExtra("id"));
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		requestGetDetail();
		// Posting this Runnable ends the pull animation on the next pass of the UI loop without
		// waiting for the request; the progress dialog covers the load instead.
		mRefreshView.post(this);
	}
	
	@Override
	public void run() {
		mRefreshView.onRefreshComplete();
	}

	@Override
	public void onEventRunEnd(Event event) {
		if(event.getEventCode() == WQEventCode.HTTP_TaskDetail){
			dismissXProgressDialog();
			if(event.isSuccess()){
				mTabWidget.removeAllViews();
				mRefreshView.setVisibility(View.GONE);
				mHListView.setVisibility(View.GONE);
				findViewById(R.id.ivIndicator).setVisibility(View.VISIBLE);
				hideFailView();
				final TaskDetailActivity.TaskDetail detail = event.findReturnParam(TaskDetailActivity.TaskDetail.class);
				initTab(detail);
			}else{
				handleEventFail(event);
			}
		}else if(event.getEventCode() == WQEventCode.HTTP_TaskModify){
			if(event.isSuccess()){
				final TaskDetailActivity.TaskDetail detail = event.findReturnParam(TaskDetailActivity.TaskDetail.class);
				// Only a change to the task shown here triggers a rebuild; the old tab intents,
				// titles, views, hosted child activities and pager adapter are all dropped first,
				// so initTab starts from empty lists.
				if(detail.getId().equals(getIntent().getStringExtra("id"))){
					mIntents.clear();
					mTitles.clear();
					mTabWidget.removeAllViews();
					mViewPager.setAdapter(null);
					getLocalActivityManager().removeAllActivities();
					initTab(detail);
				}
			}
		}
	}
	
	public static void launchActivity(Activity activity, String taskId, int nPage){
		Intent intent = new Intent(activity, TaskDetailTabActivity.class);
		intent.putExtra("id", taskId);
		intent.putExtra("page", nPage);
		activity.startActivity(intent);
	}
	
	/**
	 * A null detail adds no tabs and skips initViewPager. The detail tab is always added; for the
	 * summary tab, a lead or sub-lead whose person_num is neither empty nor "1" gets
	 * TaskSummaryLeaderActivity, any other lead gets TaskSummaryLeaderSingleActivity, and everyone
	 * else gets TaskSummaryStaffActivity; for example is_lead true with person_num "3" picks the
	 * multi-person leader view.
	 */
	private void initTab(TaskDetailActivity.TaskDetail detail){
		if(detail != null){
			{
				Intent i = new Intent(this, TaskDetailActivity.class);
				i.putExtra("detail", detail);
				addTab(getString(R.string.task_detail), i);
			}
			if(detail.is_lead || detail.is_sub_lead){
				if(!TextUtils.isEmpty(detail.person_num) && !"1".equals(detail.person_num)){
					Intent i = new Intent(this, TaskSummaryLeaderActivity.class);
					i.putExtra("id", detail.getId());
					addTab(getString(R.string.task_summary), i);
				}else{
					Intent i = new Intent(this, TaskSummaryLeaderSingleActivity.class);
					i.putExtra("summaid", detail.summa_id);
					i.putExtra("taskid", detail.getId());
					addTab(getString(R.string.task_summary), i);
				}
			}else{
				Intent i = new Intent(this, TaskSummaryStaffActivity.class);
				i.putExtra("id", detail.getId());
				i.putExtra("summaid", detail.summa_id);
				i.putExtra("detail", detail);
				addTab(getString(R.string.task_summary), i);
			}
			
			initViewPager();
		}
	}
	
}

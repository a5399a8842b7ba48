package com.garbenor.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.core.Event;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpPagination;

import java.util.HashSet;
import java.util.Set;

/**
 * An activity showing one list that is refreshed by pulling it and loads more at its end. The
 * list lives in a PullToRefreshPlugin (by default an XPullToRefreshPlugin on the layout's
 * PullToRefreshListView); this class builds its adapters and gets its callbacks.
 * 
 * Subclasses build the adapter in onCreateAdapter, push the refresh events in
 * onPullDownToRefresh with pushEventRefresh and the next page in onStartLoadMore with
 * pushEventLoad, and handle the results in onOneRefreshEventEnd/onRefreshEventEnd and
 * onBottomLoadEventEnd. A refresh starts when the activity is created.
 */
public abstract class PullToRefreshActivity extends XBaseActivity implements
		PullToRefreshPlugin.PullToRefreshListener,
		PullToRefreshPlugin.AdapterCreator,
		PullToRefreshPlugin.AdapterEmptyChecker,
		PullToRefreshPlugin.OnRefreshEventListener,
		XEndlessAdapter.OnLoadMoreListener,
		AdapterView.OnItemClickListener {

	protected PullToRefreshPlugin<XBaseActivity>	mPullToRefreshPlugin;

	private boolean		mIsCreateRefresh = true;
	private boolean		mIsHideViewFirstLoad;

	// events whose success (from anywhere) starts a refresh
	private final Set<Integer>	mRefreshEventCodes = new HashSet<Integer>();

	// runs the posted runnables of this activity; they are dropped with it
	private final Handler		mHandler = new Handler(Looper.getMainLooper());

	private Object				mTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPullToRefreshPlugin = onCreatePullToRefreshPlugin();
		mPullToRefreshPlugin.setAdapterCreator(this);
		mPullToRefreshPlugin.setPullToRefreshListener(this);
		mPullToRefreshPlugin.setOnRefreshEventListener(this);
		mPullToRefreshPlugin.setAdapterEmptyChecker(this);
		mPullToRefreshPlugin.setOnItemClickListener(this);
		mPullToRefreshPlugin.setIsCreateRefresh(mIsCreateRefresh);
		mPullToRefreshPlugin.setIsHideViewFirstLoad(mIsHideViewFirstLoad);
		registerPlugin(mPullToRefreshPlugin);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = com.garbenor.library.R.layout.pulltorefresh;
	}

	protected PullToRefreshPlugin<XBaseActivity> onCreatePullToRefreshPlugin() {
		return new XPullToRefreshPlugin<XBaseActivity>();
	}

	// ---- adapters ----

	@Override
	public abstract ListAdapter onCreateAdapter();

	@Override
	public XEndlessAdapter onCreateEndlessAdapter(ListAdapter wrapped) {
		return new XEndlessAdapter(this, wrapped);
	}

	public XEndlessAdapter getEndlessAdapter() {
		return mPullToRefreshPlugin.getEndlessAdapter();
	}

	/**
	 * The list is empty when the adapter from onCreateAdapter has no items.
	 */
	@Override
	public boolean onCheckAdapterEmpty(PullToRefreshPlugin prp) {
		ListAdapter adapter = mPullToRefreshPlugin.getAdapter();
		return adapter == null || adapter.getCount() <= 0;
	}

	// ---- pull and load ----

	@Override
	public void onPullDownToRefresh() {
	}

	@Override
	public void onPullUpToRefresh() {
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
	}

	public Event pushEventRefresh(int eventCode, Object... params) {
		return mPullToRefreshPlugin.pushEventRefresh(eventCode, params);
	}

	public Event pushEventLoad(int eventCode, Object... params) {
		return mPullToRefreshPlugin.pushEventLoad(eventCode, params);
	}

	public XHttpPagination getXHttpPagination() {
		return mPullToRefreshPlugin.getXHttpPagination();
	}

	public void setXHttpPagination(XHttpPagination pagination) {
		mPullToRefreshPlugin.setXHttpPagination(pagination);
	}

	public void startRefresh() {
		mPullToRefreshPlugin.startRefresh();
	}

	/**
	 * Drops the refresh that runs (its results are not wanted any more) and starts a new one.
	 */
	public void startRefreshCancelPre() {
		cancelRefresh();
		startRefresh();
	}

	public void cancelRefresh() {
		mPullToRefreshPlugin.cancelRefresh();
	}

	public void completeRefresh() {
		mPullToRefreshPlugin.completeRefresh();
	}

	public boolean isRefreshing() {
		return mPullToRefreshPlugin.isRefreshing();
	}

	public void disableRefresh() {
		mPullToRefreshPlugin.disableRefresh();
	}

	public void enableRefresh() {
		mPullToRefreshPlugin.enableRefresh();
	}

	/**
	 * Call before super.onCreate to have it at creation; later calls decide whether the refresh
	 * after creation runs.
	 */
	public void setIsCreateRefresh(boolean bCreateRefresh) {
		mIsCreateRefresh = bCreateRefresh;
		if (mPullToRefreshPlugin != null) {
			mPullToRefreshPlugin.setIsCreateRefresh(bCreateRefresh);
		}
	}

	/**
	 * Call before super.onCreate to hide the list until the first load ended.
	 */
	public void setIsHideViewFirstLoad(boolean bHide) {
		mIsHideViewFirstLoad = bHide;
		if (mPullToRefreshPlugin != null) {
			mPullToRefreshPlugin.setIsHideViewFirstLoad(bHide);
		}
	}

	/**
	 * A successful event of the code, pushed by anyone, starts a refresh.
	 */
	public void bindRefreshEventCode(int eventCode) {
		mRefreshEventCodes.add(eventCode);
		addAndManageEventListener(eventCode);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.isSuccess() && mRefreshEventCodes.contains(event.getEventCode())
				&& onTriggerBindRefreshEventCode(event, event.getEventCode())) {
			if (isRefreshing()) {
				cancelRefresh();
			}
			startRefresh();
		}
	}

	/**
	 * A bound event (bindRefreshEventCode) succeeded; return false to skip the refresh it
	 * would start.
	 */
	public boolean onTriggerBindRefreshEventCode(Event event, int triggerEventCode) {
		return true;
	}

	// ---- main thread ----

	public void post(Runnable r) {
		mHandler.post(r);
	}

	public void postDelayed(Runnable r, long delayMillis) {
		mHandler.postDelayed(r, delayMillis);
	}

	public void removeCallbacks(Runnable r) {
		mHandler.removeCallbacks(r);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
	}

	// ---- results ----

	@Override
	public void onOneRefreshEventEnd(Event event) {
	}

	@Override
	public void onRefreshEventEnd(Event event) {
	}

	@Override
	public void onBottomLoadEventEnd(Event event) {
	}

	// ---- list ----

	public ListView getListView() {
		return mPullToRefreshPlugin.getListView();
	}

	public View getRefreshView() {
		return mPullToRefreshPlugin.getRefreshView();
	}

	public void setSelection(int position) {
		mPullToRefreshPlugin.setSelection(position);
	}

	public void invalidateViews() {
		mPullToRefreshPlugin.invalidateViews();
	}

	/**
	 * Gives the list another adapter (null detaches it); resetAdapter puts the list's own back.
	 */
	public void setAdapter(ListAdapter adapter) {
		mPullToRefreshPlugin.setAdapter(adapter);
	}

	public void resetAdapter() {
		mPullToRefreshPlugin.resetAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item != null) {
			onItemClick(parent, item, view);
		}
	}

	/**
	 * A click on a list row, with the row's item (header and footer rows are left out).
	 */
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
	}

	// ---- content status ----

	public void setNoResultTextId(int resId) {
		setNoResultText(getString(resId));
	}

	public void setNoResultText(String text) {
		mPullToRefreshPlugin.setNoResultText(text);
	}

	public void showNoResultView() {
		mPullToRefreshPlugin.showNoResultView();
	}

	public void hideNoResultView() {
		mPullToRefreshPlugin.hideNoResultView();
	}

	public void hideFailView() {
		mPullToRefreshPlugin.hideFailView();
	}

	/**
	 * Shows the fail view in the content area, with the text of setFailText.
	 */
	public void showFailView() {
		mPullToRefreshPlugin.showFailView();
	}

	public void setFailText(String text) {
		mPullToRefreshPlugin.setFailText(text);
	}

	/**
	 * Shows or hides the no-result view after the list was changed by hand.
	 */
	public void checkNoResult() {
		mPullToRefreshPlugin.checkNoResultView();
	}

	/**
	 * An object kept for the screen, e.g. the item whose action waits for a result.
	 */
	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}
}

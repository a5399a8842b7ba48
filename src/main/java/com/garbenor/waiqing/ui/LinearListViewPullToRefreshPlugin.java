/*
 * Adapts the pull-to-refresh plugin to a LinearListView inside a ScrollView, with refreshing
 * turned off. setActivity swaps in the layout and wires up the views, then onPostCreate attaches
 * mEndlessAdapter and scrolls to the top. Item clicks go to the AdapterView-style listeners
 * through AdapterViewProxy, which stands in as the parent view and reports mEndlessAdapter as its
 * adapter.
 */
package com.garbenor.waiqing.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.linearlistview.LinearListView;
import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.core.XBaseActivity;
import com.garbenor.waiqing_dichan.R;

public class LinearListViewPullToRefreshPlugin 
	extends PullToRefreshPlugin<XBaseActivity> 
	implements LinearListView.OnItemClickListener,LinearListView.OnItemLongClickListener{

	private ScrollView mScrollView;
	private LinearListView mListView;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
	private AdapterViewProxy mAdapterViewProxy;
	
	@Override
	@SuppressLint("NewApi") 
	public void setActivity(XBaseActivity activity){
		// The layout is set before the findViewById calls below, which need its views.
		activity.getBaseScreen().setContentView(R.layout.activity_linearlistview);
		super.setActivity(activity);
		mScrollView = (ScrollView)activity.findViewById(R.id.sv);
		mListView = (LinearListView)activity.findViewById(R.id.llv);
		mListView.setOnItemClickListener(this);
		mListView.setDividerDrawable(null);
		mListView.setFocusable(false);
		
		// Created once and passed as the parent of every forwarded click, because LinearListView
		// is not an AdapterView.
		mAdapterViewProxy = new AdapterViewProxy(activity);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setAdapter(mEndlessAdapter);
		
		// Posted so the scroll to the top runs after the newly attached rows are laid out.
		post(new Runnable() {
			
			@Override
			public void run() {
				mScrollView.scrollTo(0, 0);
			}
		});
	}
	
	@Override
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		// The list's long-click hook is registered only once a caller supplies a listener here.
		mListView.setOnItemLongClickListener(this);
		mOnItemLongClickListener = listener;
	}
	
	@Override
	public void invalidateViews() {
		// Notifying the adapter makes the LinearListView rebuild its rows.
		mEndlessAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onScrollToFirstItem() {
		super.onScrollToFirstItem();
		mScrollView.smoothScrollTo(0, 0);
	}
	
	@Override
	public void setSelection(int position) {
		
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	@Override
	public void resetAdapter() {
		mListView.setAdapter(mEndlessAdapter);
	}
	
	@Override
	public ListView getListView() {
		// A fresh ListView that is not in the layout; the list on screen is the one getRefreshView
		// returns.
		return new ListView(mActivity);
	}
	
	@Override
	public View getRefreshView() {
		return mListView;
	}
	
	@Override
	public boolean isRefreshing() {
		// Refresh is always reported as idle and disabled, and the refresh control methods below
		// do nothing.
		return false;
	}

	@Override
	public boolean isRefreshDisabled() {
		return true;
	}

	@Override
	public void onStartRefreshImpl() {
		
	}

	@Override
	public void completeRefresh() {
		
	}
	
	@Override
	public void disableRefresh() {
		
	}

	@Override
	public void enableRefresh() {
		
	}

	@Override
	public void onItemClick(LinearListView parent, View view, int position,
			long id) {
		if(mOnItemClickListener != null){
			mOnItemClickListener.onItemClick(mAdapterViewProxy, view, position, id);	
		}
	}

	@Override
	public void onItemLongClick(LinearListView parent, View view, int position,
			long id) {
		if(mOnItemLongClickListener != null){
			mOnItemLongClickListener.onItemLongClick(mAdapterViewProxy, view, position, id);
		}
	}
	
	/**
	 * Minimal AdapterView given to listeners as the parent; it has no selected view and routes
	 * adapter calls to the plugin.
	 */
	private class AdapterViewProxy extends AdapterView<ListAdapter>{

		public AdapterViewProxy(Context context) {
			super(context);
		}

		@Override
		public ListAdapter getAdapter() {
			
			return mEndlessAdapter;
		}

		@Override
		public void setAdapter(ListAdapter adapter) {
			// Forward to the plugin; the proxy itself holds no adapter
			LinearListViewPullToRefreshPlugin.this.setAdapter(adapter);
		}

		@Override
		public View getSelectedView() {
			return null;
		}

		@Override
		public void setSelection(int position) {
		}
		
	}
}

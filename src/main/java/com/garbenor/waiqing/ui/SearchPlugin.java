/*
 * Runs a search inside an activity using its own list, shown in an overlay frame. The search
 * button reads the trimmed text; empty text hides the overlay, otherwise a search event is pushed
 * and its results replace the list. Loading more reuses the same event code and text with
 * pagination and appends the results. The adapter is created lazily on the first click. Back
 * closes the overlay before anything else, and the pull-to-refresh hooks are stubbed so this list
 * never shows a refresh state.
 */
package com.garbenor.waiqing.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.common.SimpleFrameLayoutContentStatusViewProvider;
import com.garbenor.core.ContentStatusViewProvider;
import com.garbenor.core.Event;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseUserActivity;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.List;

public class SearchPlugin extends PullToRefreshPlugin<XBaseActivity> implements View.OnClickListener{
	
	public static interface SearchInterface{
		public int getSearchEventCode();
		public HashMap<String, String> buildSearchValues();
		public BaseUserActivity.BaseUserAdapter createSearchAdapter();
	}
	
	protected SearchInterface mSearchInterface;
	protected EditText mEditText;
	protected ListView mListViewSearch;
	protected FrameLayout mViewSearch;
	protected BaseUserActivity.BaseUserAdapter mSearchAdapter;
	protected AdapterView.OnItemClickListener mOnItemClickListener;
	protected String mSearchText;
	
	public SearchPlugin(SearchInterface si) {
		setIsScrollToFirstItemWhenClickTitle(false);
		mSearchInterface = si;
	}

	/**
	 * Must be set before setActivity, because setActivity installs the stored listener on the
	 * search list; a listener set later is never attached.
	 */
	@Override
	public SearchPlugin setOnItemClickListener(AdapterView.OnItemClickListener l) {
		mOnItemClickListener = l;
		return this;
	}
	
	@Override
	public void setActivity(XBaseActivity activity) {
		super.setActivity(activity);
		
		// If the layout has no etSearch view, nothing is wired up and onClick ignores clicks.
		mEditText = (EditText)activity.findViewById(R.id.etSearch);
		if(mEditText != null){
			mListViewSearch = (ListView)activity.findViewById(R.id.lvSearch);
			mListViewSearch.setOnItemClickListener(mOnItemClickListener);
			mListViewSearch.setDivider(null);
			// mViewSearch must already have been assigned by onCreateContentStatusViewProvider
			// when this line runs.
			mViewSearch.setVisibility(View.GONE);
			activity.findViewById(R.id.btnSearch).setOnClickListener(this);
			activity.setIsEditTextClickOutSideSwallowTouch(false);
			activity.registerEditTextForClickOutSideHideIMM(mEditText);
			SystemUtils.filterEnterKey(mEditText);
		}
	}
	
	@Override
	protected ContentStatusViewProvider onCreateContentStatusViewProvider() {
		mViewSearch = (FrameLayout)mActivity.findViewById(R.id.viewSearch);
		return new SimpleFrameLayoutContentStatusViewProvider(mViewSearch);
	}
	public BaseUserActivity.BaseUserAdapter getSearchAdapter() {
		return mSearchAdapter;
	}
	@Override
	protected void createAdapter() {
		super.createAdapter();
		if(mEndlessAdapter != null){
			setAdapter(mEndlessAdapter);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnSearch && mEditText != null){
			// The adapter is made once, on the first search click, and later clicks reuse it.
			if(mAdapterCreator == null){
				mAdapterCreator = new PullToRefreshPlugin.SimpleAdapterCreator(mActivity, mSearchAdapter = mSearchInterface.createSearchAdapter());
				createAdapter();
			}
			mSearchText = mEditText.getText().toString().trim();
			
			// This runs before both branches, so an empty query also cancels an earlier search.
			cancelRefresh();
			
			// Text such as "   " trims to empty and only hides the overlay, without pushing an
			// event.
			if(TextUtils.isEmpty(mSearchText)){
				searchBack();
			}else{
				addRefreshEvent(mActivity.pushEvent(mSearchInterface.getSearchEventCode(), 
						mSearchText, mSearchInterface.buildSearchValues()));
			}
		}
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		super.onStartLoadMore(adapter);
		// Paging uses mSearchText from the last button press, so text typed since then does not
		// affect it.
		pushEventLoad(mSearchInterface.getSearchEventCode(), mSearchText, 
				mSearchInterface.buildSearchValues(), getXHttpPagination());
	}
	
	@Override
	protected void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		// A finished search shows the overlay and replaces the adapter's contents, while load-more
		// results at 274 are appended.
		mViewSearch.setVisibility(View.VISIBLE);
		mSearchAdapter.replaceAll(event.findReturnParam(List.class));
		mActivity.getBaseScreen().dismissAllXProgressDialog();
	}
	
	@Override
	protected void onBottomLoadEventEnd(Event event) {
		super.onBottomLoadEventEnd(event);
		mSearchAdapter.addAll(event.findReturnParam(List.class));
	}
	
	@Override
	public boolean onBackPressed() {
		boolean used = false;
		// When the overlay is visible, back only hides it and reports the press as consumed.
		if(isSearchShowing()){
			used = true;
			searchBack();
		}else{
			used = super.onBackPressed();
		}
		return used;
	}
	
	public void searchBack(){
		mViewSearch.setVisibility(View.GONE);
	}
	
	public boolean isSearchShowing(){
		return mViewSearch.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public void invalidateViews() {
		// The search list is redrawn only while the overlay is visible.
		if(mViewSearch.getVisibility() == View.VISIBLE){
			mListViewSearch.invalidateViews();
		}
	}
	
	/**
	 * These overrides make the plugin report that it is never refreshing and never disabled, and
	 * they ignore the start, complete, enable and disable calls.
	 */
	@Override
	public boolean isRefreshing() {
		return false;
	}
	@Override
	public void onStartRefreshImpl() {
	}
	@Override
	public void completeRefresh() {
	}
	@Override
	public void enableRefresh() {
	}
	@Override
	public void disableRefresh() {
	}
	@Override
	public boolean isRefreshDisabled() {
		return false;
	}
	@Override
	public ListView getListView() {
		return mListViewSearch;
	}
	
}

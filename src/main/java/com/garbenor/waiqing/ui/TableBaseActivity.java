/*
 * Activity showing a fixed-header table filled by one event code. Request parameters are collected
 * from HttpParamActivityPlugin instances each time a request is pushed: once after creation and
 * again on every date change. A result is used only when its params equal the latest built map, so
 * replies to older requests are dropped. The table stays hidden until the first success, and
 * failures show the fail view only while it is hidden. Subclasses provide mEventCode,
 * mNoResultText and mAdapter.
 */
package com.garbenor.waiqing.ui;

import android.os.Bundle;
import android.view.View;

import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.XException;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.utils.ChooseYMDateBar;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class TableBaseActivity extends XBaseActivity implements ChooseYMDateBar.OnChooseDateListener{
	
	public static abstract class TableSetAdapter<T> extends BaseTableAdapter{
		
		public List<T> mItems = new ArrayList<T>();
		
		protected TableSetAdapter(){
		}
		
		public void replaceAll(Collection<T> ts){
			mItems.clear();
			mItems.addAll(ts);
			notifyDataSetChanged();
		}
		
		public void clear(){
			mItems.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public Object getItem(int row) {
			// Any out-of-range row, including the header row -1, returns null.
			return row >= 0 && row < mItems.size() ? mItems.get(row) : null;
		}
		
		// row or column -1 is the header
		public void updateCommonUI(View convertView,int row,int column){
			View viewRightLine = convertView.findViewById(R.id.viewRightLine);
			View viewBottomLine = convertView.findViewById(R.id.viewBottomLine);
			if(row == -1){
				viewBottomLine.setVisibility(View.VISIBLE);
			}else{
				viewBottomLine.setVisibility(View.GONE);
			}
			if(column == -1){
				viewRightLine.setVisibility(View.VISIBLE);
			}else{
				viewRightLine.setVisibility(View.GONE);
			}
			// Header cells get a grey background and body cells white; the bottom line shows only
			// on the header row and the right line only on the header column.
			if(row == -1 || column == -1){
				convertView.setBackgroundColor(0xfff7f7f7);
			}else{
				convertView.setBackgroundColor(0xffffffff);
			}
		}
		
		@Override
		public int getRowCount() {
			return mItems.size();
		}

		@Override
		public int getWidth(int column) {
			// Every cell is a fixed 85dp wide and 50dp high, converted to pixels.
			return SystemUtils.dipToPixel(XApplication.getApplication(), 85);
		}
		
		@Override
		public int getHeight(int row) {
			return SystemUtils.dipToPixel(XApplication.getApplication(), 50);
		}
		
		@Override
		public int getItemViewType(int row, int column) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}
	
	protected ChooseYMDateBar mChooseDateBar;
	protected TableFixHeaders mTableView;
	protected TableSetAdapter<?> mAdapter;
	protected TabButtonAdapter mTabButtonAdapter;
	
	protected int mEventCode;
	protected String mNoResultText;
	private boolean mIsFirstLoad = true;
	
	/**
	 * Holds the map from the last buildHttpValues call and is compared by equals, so a reply whose
	 * params have the same content as the latest request is accepted.
	 */
	private HashMap<String, String> mCurrentEventParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabButtonAdapter tba = WUtils.initBottomTabUI(this);
		mTabButtonAdapter = tba;
		mChooseDateBar = onCreateChooseDateBar();
		if(mChooseDateBar != null){
			mChooseDateBar.init(this).create(tba, this);
		}
		final TableFixHeaders table = (TableFixHeaders)findViewById(R.id.table);
		table.setVisibility(View.INVISIBLE);
		mTableView = table;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_table;
	}
	
	protected ChooseYMDateBar onCreateChooseDateBar(){
		return new ChooseYMDateBar();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs in onPostCreate, after onCreate, including a subclass's, has finished.
		pushEvent(mEventCode,buildHttpValues());
	}
	
	@Override
	public void onDateChanged(long time) {
		// The table is cleared before the new request, so rows for the old date are not shown
		// alongside the new request.
		mAdapter.clear();
		pushEvent(mEventCode,buildHttpValues());
	}
	
	public HashMap<String, String> buildHttpValues(){
		// A new map is made on each call, so each pushed event keeps its own map and the check at
		// 710 can tell old replies from new ones.
		mCurrentEventParams = new HashMap<String, String>();
		for(HttpParamActivityPlugin ap : getPlugins(HttpParamActivityPlugin.class)){
			ap.onAddHttpParam(mCurrentEventParams);
		}
		return mCurrentEventParams;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == mEventCode){
			HashMap<String, String> params = event.findParam(HashMap.class);
			if(params.equals(mCurrentEventParams)){
				if(event.isSuccess()){
					mTableView.setVisibility(View.VISIBLE);
					getBaseScreen().hideFailView();
					onGetEventSuccess(event);
				}else{
					// A failure after the table has been shown keeps the existing data and shows
					// no fail view.
					if(mTableView.getVisibility() != View.VISIBLE){
						final Exception e = event.getFailException();
						// A null or non-XException failure shows the disconnect text; an
						// XException shows its own message.
						if(e == null){
							getBaseScreen().setFailText(getString(R.string.toast_disconnect));
						}else if(e instanceof XException){
							getBaseScreen().setFailText(e.getMessage());
						}else{
							getBaseScreen().setFailText(getString(R.string.toast_disconnect));
						}
						getBaseScreen().showFailView();
					}
				}
			}
		}
	}
	
	protected void onGetEventSuccess(Event event){
		List items = event.findReturnParam(List.class);
		// An empty result shows the fail view with mNoResultText, and the adapter is still
		// replaced with the empty list.
		if(items.size() > 0){
			getBaseScreen().hideFailView();
		}else{
			getBaseScreen().showFailView();
			getBaseScreen().setFailText(mNoResultText);
		}
		mAdapter.replaceAll(items);
		// Only the first successful load scrolls to getFirstLoadScrollX; later loads keep the
		// current scroll.
		if(mIsFirstLoad){
			mTableView.scrollTo(getFirstLoadScrollX(), 0);
			mIsFirstLoad = false;
		}
	}
	
	/**
	 * Returns 0, so the table starts at the left edge unless a subclass overrides this.
	 */
	public int getFirstLoadScrollX(){
		return 0;
	}

}

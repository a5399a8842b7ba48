/*
 * Builds a tab strip twice from the same layouts: once as a list row and once as a sticky header.
 * Each addTab puts one copy in each strip, so both lists share indices. initTab must run after
 * every addTab, because each tab's width is the screen width divided by the tab count, and it
 * selects tab 0. changeTab then moves both indicators and updates the selected state in both
 * strips, so the two copies stay in step.
 */
package com.garbenor.waiqing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.StickyHeader;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

public class TabBaseAdapter extends HideableAdapter implements StickyHeader,View.OnClickListener{
	
	private LinearLayout mContainerView;
	private TabIndicatorMoveRunnable mTabIndicator;
	private LinearLayout mStickyContainerView;
	private TabIndicatorMoveRunnable mStickyTabIndicator;
	
	/**
	 * Starts at -1 so the first changeTab(0) from initTab is never skipped by the equality check.
	 */
	protected int mCurrentTab = -1;
	
	/**
	 * Row copies of the tabs; position i matches position i in mStickyTabViews.
	 */
	private List<View> mTabViews = new ArrayList<View>();
	private List<View> mStickyTabViews = new ArrayList<View>();
	
	private View mConvertView;
	private View mStickyView;
	
	public TabBaseAdapter(Context context){
		mConvertView = SystemUtils.inflate(context, R.layout.adapter_basetab_container);
		mContainerView = (LinearLayout) mConvertView.findViewById(R.id.viewContainer);
		
		mStickyView = SystemUtils.inflate(context, R.layout.adapter_basetab_container);
		mStickyContainerView = (LinearLayout) mStickyView.findViewById(R.id.viewContainer);
	}
	
	public TabBaseAdapter setBackground(int resId){
		mContainerView.setBackgroundResource(resId);
		mStickyContainerView.setBackgroundResource(resId);
		return this;
	}
	
	/**
	 * Each tab gets weight 1 and zero width, so all tabs share the row equally, and both copies
	 * send clicks to this adapter.
	 */
	public void addTab(Context context,int layoutId){
		View v = SystemUtils.inflate(context, layoutId);
		mContainerView.addView(v,new LinearLayout.LayoutParams(0, -1,1));
		mTabViews.add(v);
		v.setOnClickListener(this);
		
		v = SystemUtils.inflate(context, layoutId);
		mStickyContainerView.addView(v,new LinearLayout.LayoutParams(0, -1,1));
		mStickyTabViews.add(v);
		v.setOnClickListener(this);
	}
	
	/**
	 * The sticky copy comes from the same layout, so it is cast to TextView whenever the row copy
	 * is one.
	 */
	public void setText(int tabIndex,int resId){
		View v = getTabView(tabIndex);
		if(v instanceof TextView){
			TextView tv = (TextView) v;
			tv.setText(resId);
			
			tv = (TextView) getStickyTabView(tabIndex);
			tv.setText(resId);
		}
	}
	
	/**
	 * Needs at least one added tab, since the tab width divides by the tab count. The indicator is
	 * 11dp wide. For example, a 1080px screen with 3 tabs gives 360px per tab.
	 */
	public void initTab(){
		mTabIndicator = new TabIndicatorMoveRunnable(
				mConvertView.findViewById(R.id.ivIndicator), 
				SystemUtils.dipToPixel(XApplication.getApplication(), 11), 
				XApplication.getScreenWidth() / mTabViews.size()
				);
		
		mStickyTabIndicator = new TabIndicatorMoveRunnable(
				mStickyView.findViewById(R.id.ivIndicator), 
				SystemUtils.dipToPixel(XApplication.getApplication(), 11), 
				XApplication.getScreenWidth() / mTabViews.size()
				);
		changeTab(0);
	}
	
	public View getTabView(int pos){
		return mTabViews.get(pos);
	}
	
	public View getStickyTabView(int pos){
		return mStickyTabViews.get(pos);
	}
	
	/**
	 * Requires initTab to have run, since both indicators are created there; selecting the current
	 * tab again does nothing.
	 */
	public void changeTab(int tabIndex){
		if(mCurrentTab != tabIndex){
			mCurrentTab = tabIndex;
			
			mTabIndicator.onTabChanged(tabIndex);
			mStickyTabIndicator.onTabChanged(tabIndex);
			
			onTabChanged(tabIndex);
		}
	}
	
	public int getCurrentTab(){
		return mCurrentTab;
	}
	
	/**
	 * Marks only tabIndex as selected in both strips; subclasses that override this should call it
	 * to keep that behavior.
	 */
	protected void onTabChanged(int tabIndex){
		int count = mTabViews.size();
		for(int index = 0;index < count;++index){
			mTabViews.get(index).setSelected(index == tabIndex);
			mStickyTabViews.get(index).setSelected(index == tabIndex);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mConvertView;
	}
	
	/**
	 * Animates the indicator to the selected tab by scrolling its left padding.
	 */
	public static class TabIndicatorMoveRunnable  implements Runnable{
		protected final Scroller mScroller;
		protected final View mView;
		protected final int mViewWidth;
		protected final int mTabWidth;
		
		public TabIndicatorMoveRunnable(View view,int nViewWidth,int nTabWidth){
			mView = view;
			mViewWidth = nViewWidth;
			mTabWidth = nTabWidth;
			mScroller = new Scroller(mView.getContext());
		}
		
		public void onTabChanged(int nTabIndex){
			// Centers the indicator under the tab. For example, with 360px tabs and a 33px
			// indicator, tab 1 gives 360 + (360-33)/2 = 523.
			int nTargetX = mTabWidth * nTabIndex + (mTabWidth - mViewWidth) / 2;
			int nCurPadding = mView.getPaddingLeft();
			// Animates from the current left padding over 500ms, so a tab change in the middle of
			// a move starts from wherever the indicator is.
			mScroller.startScroll(nCurPadding, 0, nTargetX - nCurPadding, 0, 500);
			mView.post(this);
		}

		@Override
		public void run() {
			// Each frame sets the left padding and posts itself again until the Scroller reports
			// it has finished.
			if(mScroller.computeScrollOffset()){
				mView.setPadding(mScroller.getCurrX(), 0, 0, 0);
				mView.post(this);
			}
		}
	}

	@Override
	public boolean isItemViewTypeSticky(int viewType) {
		return true;
	}
	
	@Override
	public View getStickyHeaderView(View convertView,int viewType,int position,ViewGroup parent){
		return mStickyView;
	}

	@Override
	public void onClick(View v) {
		// A click can come from either strip; the index found in either list selects the same tab.
		int index = mTabViews.indexOf(v);
		if(index < 0){
			index = mStickyTabViews.indexOf(v);
		}
		if(index >= 0){
			changeTab(index);
		}
	}
}

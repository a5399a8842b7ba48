/*
 * Turns a row-and-column table adapter into a list adapter. Each list row holds a fixed
 * first-column cell beside a horizontal scroll view with the other cells. List position 0 is the
 * header row (table row -1) and is reported as sticky. Every row's scroll view shares one
 * horizontal offset, mScrollX. The row being touched pushes its offset to all registered scroll
 * views, and a row that is laid out later catches up by posting a scrollTo. A left-edge shadow
 * image in each row fades in as that offset grows.
 */
package com.garbenor.waiqing.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.adapter.StickyHeader;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

public class TableAdapter extends BaseAdapter implements StickyHeader{

	private BaseTableAdapter mTableAdapter;
	/**
	 * Shared horizontal offset of all rows; it is read when a row is laid out and when shadow
	 * alpha is computed.
	 */
	private int mScrollX;
	
	/**
	 * Grows by one entry for each row view created in getView; onScrollChanged scrolls every entry
	 * together.
	 */
	private List<HorizontalScrollView> mScrollViews = new ArrayList<HorizontalScrollView>();
	
	/**
	 * Set on ACTION_DOWN. Only this view's scroll changes are broadcast, so the scrollTo calls
	 * made during a broadcast do not broadcast again.
	 */
	private HorizontalScrollView mCurrentTouchScrollView;
	private List<View> mShadowViews = new ArrayList<View>();
	
	/**
	 * Shadow width in pixels, which is also the scroll distance at which the shadow becomes fully
	 * opaque.
	 */
	private int mShadowSize;
	
	public TableAdapter(BaseTableAdapter ta){
		mTableAdapter = ta;
		
		mShadowSize = XApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.shadow_size);
	}
	
	@Override
	public int getCount() {
		int size = mTableAdapter.getRowCount();
		// Adds one position for the header row, so 5 table rows give 6 list items; an empty table
		// gives 0, so no header is shown.
		return size > 0 ? size + 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		// Shifted by one so that list position 0 asks for table row -1, the header.
		return mTableAdapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		// Observers register with both adapters, so changes in the table adapter also refresh the
		// list.
		mTableAdapter.registerDataSetObserver(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		mTableAdapter.unregisterDataSetObserver(observer);
	}
	
	@Override
	public int getItemViewType(int position) {
		// The header and body rows get different view types so they are never recycled into each
		// other; type 0 is the sticky one.
		return position == 0 ? 0 : 1;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Row layout: a horizontal LinearLayout holding the first-column cell (inserted at index 0
		// below) and a FrameLayout with the scroll view and an overlaid shadow.
		if(convertView == null){
			convertView = new LinearLayout(parent.getContext());
			((LinearLayout)convertView).setOrientation(LinearLayout.HORIZONTAL);
			
			HorizontalScrollView hsv = new TableHorizontalScrollView(parent.getContext());
			ViewCompat.setOverScrollMode(hsv, ViewCompat.OVER_SCROLL_NEVER);
			hsv.setHorizontalScrollBarEnabled(false);
			hsv.setHorizontalFadingEdgeEnabled(false);
			hsv.setFadingEdgeLength(0);
			
			LinearLayout ll = new LinearLayout(parent.getContext());
			hsv.addView(ll, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			vh = new ViewHolder();
			vh.mLinearLayout = ll;
			
			FrameLayout flRight = new FrameLayout(parent.getContext());
			((LinearLayout)convertView).addView(flRight,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			
			flRight.addView(hsv,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			
			ImageView imageView = new ImageView(parent.getContext()); 
			// A new shadow starts at the current alpha so it matches rows that already exist.
			ViewHelper.setAlpha(imageView, calculateAlpha());
			imageView.setImageResource(R.drawable.shadow_left);
			flRight.addView(imageView,new FrameLayout.LayoutParams(mShadowSize,LayoutParams.MATCH_PARENT));
			mShadowViews.add(imageView);
			
			convertView.setTag(vh);
			
			mScrollViews.add(hsv);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}

		final int cc = mTableAdapter.getColumnCount();
		// When the column count differs, all cells are dropped and rebuilt; otherwise the existing
		// cells are passed back as convertViews.
		if(vh.mLinearLayout.getChildCount() != cc){
			vh.mLinearLayout.removeAllViews();
		}
		// list position 0 is the header row, which is row -1 of the table adapter
		position = position - 1;
		
		LinearLayout ll = (LinearLayout) convertView;
		View view = null;
		// The first-column cell exists only once the row has more than the FrameLayout child; it
		// is then reused.
		if(ll.getChildCount() > 1){
			view = ll.getChildAt(0);
		}
		view = mTableAdapter.getView(position, -1, view, ll);
		
		int maxW = 0;
		int width = mTableAdapter.getWidth(-1);
		maxW += width;
		// A single child means the first-column cell has not been added yet, so it is inserted at
		// index 0 with the fixed column's width.
		if(ll.getChildCount() == 1){
			ll.addView(view, 0, new LinearLayout.LayoutParams(width, mTableAdapter.getHeight(position)));
		}
		for(int i=0;i<cc;i++){
			View child = vh.mLinearLayout.getChildAt(i);
			child = mTableAdapter.getView(position, i, child, vh.mLinearLayout);
			// Only cells beyond the current child count are appended; existing cells were
			// refreshed in place.
			if(vh.mLinearLayout.getChildCount() <= i){
				vh.mLinearLayout.addView(child, new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, mTableAdapter.getHeight(position)));
			}
		}
		
		for(int i=0;i<cc;i++){
			maxW += mTableAdapter.getWidth(i);
		}
		// If the natural width is narrower than the screen, the spare width is split equally among
		// the scrolled columns. For example, screen 1080, first column 200 and 4 columns of 150
		// give a total of 800, so each column gets (1080-200)/4 = 220. Otherwise every column
		// takes column 0's width.
		if(maxW < XApplication.getScreenWidth()){
			width = (XApplication.getScreenWidth() - mTableAdapter.getWidth(-1))/ cc;
		}else{
			width = mTableAdapter.getWidth(0);
		}
		int count = vh.mLinearLayout.getChildCount();
		for(int i=0;i<count;i++){
			WUtils.setViewLayoutParamsWidth(vh.mLinearLayout.getChildAt(i), width);
		}
		
		return convertView;
	}

	private float calculateAlpha(){
		// Alpha is 0 at the left edge and rises linearly to 1 after scrolling mShadowSize pixels;
		// a 20px shadow scrolled 10px gives 0.5.
		return Math.min((float)mScrollX / (float)mShadowSize, 1.0f);
	}
	
	@Override
	public boolean isItemViewTypeSticky(int itemViewType) {
		return itemViewType == 0;
	}

	@Override
	public View getStickyHeaderView(View convertView,
			int itemViewType, int firstVisiblePosition, final ViewGroup parent) {
		// Built through getView, so the sticky copy gets the same layout and, when newly created,
		// joins the shared scroll list.
		return getView(firstVisiblePosition, convertView, parent);
	}
	
	private static class ViewHolder{
		LinearLayout mLinearLayout;
	}
	
	/**
	 * Keeps its offset in step with mScrollX and takes horizontal drags away from the enclosing
	 * list.
	 */
	private class TableHorizontalScrollView extends HorizontalScrollView implements Runnable{

		public TableHorizontalScrollView(Context context) {
			super(context);
			mTouchSlot = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			// Rows laid out after a scroll may not match the shared offset. Posting defers the
			// scrollTo until after the current layout pass.
			if(getScrollX() != mScrollX){
				post(this);
			}
		}
		
		@Override
		public void run() {
			scrollTo(mScrollX, 0);
		}
		
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			// Any row's scroll change updates the shared offset and the alpha of every shadow.
			if(mScrollX != l){
				mScrollX = l;
				float alpha = calculateAlpha();
				for(View view : mShadowViews){
					ViewHelper.setAlpha(view, alpha);
				}
				// the row being touched drives the scroll position of all other rows
				if(this == mCurrentTouchScrollView){
					for(HorizontalScrollView sv : mScrollViews){
						sv.scrollTo(mScrollX,0);
					}
				}
			}
		}
		
		private int mTouchSlot;
		private int mLastMotionX;
		private boolean mIsBeginDraged;
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// DOWN is also recorded here because a child may consume the touch, in which case
			// onTouchEvent never receives the DOWN.
			if(ev.getAction() == MotionEvent.ACTION_DOWN){
				mCurrentTouchScrollView = this;
				mLastMotionX = (int) ev.getX();
				mIsBeginDraged = false;
			}
			return super.onInterceptTouchEvent(ev);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if(ev.getAction() == MotionEvent.ACTION_DOWN){
				mCurrentTouchScrollView = this;
				mLastMotionX = (int) ev.getX();
				mIsBeginDraged = false;
			}else if(ev.getAction() == MotionEvent.ACTION_MOVE && !mIsBeginDraged){
				int x = (int) ev.getX();
				int diffX = x - mLastMotionX;
				// Once horizontal movement passes the slop, ancestors are asked not to intercept,
				// so the list cannot take over the drag vertically.
				if (Math.abs(diffX) > mTouchSlot) {
					mIsBeginDraged = true;
					ViewParent vp = getParent();
					if(vp != null){
						vp.requestDisallowInterceptTouchEvent(true);
					}
				}
			}
			return super.onTouchEvent(ev);
		}
	}
}

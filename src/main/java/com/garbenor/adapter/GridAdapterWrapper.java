package com.garbenor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Lays the wrapped adapter out as a grid inside a list: each list row holds numColumns items of
 * equal width. Items are clicked one by one through OnGridItemClickListener, so the rows
 * themselves are not clickable.
 * <p>
 * The horizontal space is put before every column and after the last one, so the edges get the
 * same gap as the columns; the vertical space is put above every row and below the last one.
 */
public class GridAdapterWrapper extends AdapterWrapper implements View.OnClickListener{
	
	private final int mNumColumns;
	private int mHorizontalSpace;
	private int mVerticalSpace;
	
	private OnGridItemClickListener mOnGridItemClickListener;
	
	public interface OnGridItemClickListener{
		/**
		 * @param position position of the item in the wrapped adapter
		 */
		public void onGridItemClicked(GridAdapterWrapper gaw, View v, int position);
	}
	
	public GridAdapterWrapper(ListAdapter wrapped, int numColumns){
		super(wrapped);
		mNumColumns = numColumns < 1 ? 1 : numColumns;
	}
	
	public void setHorizontalSpace(int space){
		mHorizontalSpace = space;
		notifyDataSetChanged();
	}
	
	public void setVerticalSpace(int space){
		mVerticalSpace = space;
		notifyDataSetChanged();
	}
	
	public void setOnGridItemClickListener(OnGridItemClickListener l){
		mOnGridItemClickListener = l;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = mWrappedAdapter.getCount();
		return (count + mNumColumns - 1) / mNumColumns;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		LinearLayout row;
		if(convertView == null){
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 
					AbsListView.LayoutParams.WRAP_CONTENT));
			for(int column = 0;column < mNumColumns;++column){
				FrameLayout cell = new FrameLayout(context);
				cell.setOnClickListener(this);
				row.addView(cell, new LinearLayout.LayoutParams(0, 
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
		}else{
			row = (LinearLayout)convertView;
		}
		
		boolean lastRow = position == getCount() - 1;
		row.setPadding(0, mVerticalSpace, mHorizontalSpace, lastRow ? mVerticalSpace : 0);
		
		int count = mWrappedAdapter.getCount();
		for(int column = 0;column < mNumColumns;++column){
			FrameLayout cell = (FrameLayout)row.getChildAt(column);
			((LinearLayout.LayoutParams)cell.getLayoutParams()).leftMargin = mHorizontalSpace;
			int index = position * mNumColumns + column;
			if(index < count){
				int viewType = mWrappedAdapter.getItemViewType(index);
				View oldChild = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
				// A cell's view is reused only for an item of the same view type.
				View convertChild = null;
				if(oldChild != null){
					CellTag oldTag = (CellTag)cell.getTag();
					if(oldTag != null && oldTag.mViewType == viewType && viewType >= 0){
						convertChild = oldChild;
					}
				}
				View child = mWrappedAdapter.getView(index, convertChild, cell);
				if(child != oldChild){
					cell.removeAllViews();
					ViewGroup.LayoutParams lp = child.getLayoutParams();
					int height = lp == null ? FrameLayout.LayoutParams.WRAP_CONTENT : lp.height;
					if(height == FrameLayout.LayoutParams.MATCH_PARENT){
						height = FrameLayout.LayoutParams.WRAP_CONTENT;
					}
					cell.addView(child, new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, height));
				}
				cell.setTag(new CellTag(index, viewType));
				cell.setVisibility(View.VISIBLE);
				boolean clickable = mOnGridItemClickListener != null && mWrappedAdapter.isEnabled(index);
				cell.setClickable(clickable);
			}else{
				// Cells past the last item keep their width, so the last row lines up.
				cell.setTag(cell.getTag() instanceof CellTag ? 
						new CellTag(-1, ((CellTag)cell.getTag()).mViewType) : null);
				cell.setVisibility(View.INVISIBLE);
				cell.setClickable(false);
			}
		}
		row.requestLayout();
		return row;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if(tag instanceof CellTag && mOnGridItemClickListener != null){
			int index = ((CellTag)tag).mPosition;
			if(index >= 0 && index < mWrappedAdapter.getCount()){
				View child = ((ViewGroup)v).getChildCount() > 0 ? ((ViewGroup)v).getChildAt(0) : v;
				mOnGridItemClickListener.onGridItemClicked(this, child, index);
			}
		}
	}
	
	private static class CellTag{
		final int mPosition;
		final int mViewType;
		
		CellTag(int position, int viewType){
			mPosition = position;
			mViewType = viewType;
		}
	}
}

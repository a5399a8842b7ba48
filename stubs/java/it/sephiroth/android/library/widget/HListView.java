// Stand-in for the HListView library (it.sephiroth.android.library.widget.HListView), which Maven
// Central does not serve. A horizontal list: it shows every view of its adapter in a row that
// scrolls sideways, with an optional divider between items and a selector drawn over the pressed
// item, rebuilds the row when the adapter's data changes, and reports item clicks.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.garbenor.library.R;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AdapterView<ListAdapter> {

	private final RowScrollView mScrollView;
	private final LinearLayout mRow;
	private ListAdapter mAdapter;
	private Drawable mSelector;
	private int mCacheColorHint;
	private int mDividerWidth;
	/** The adapter views now shown, kept to be handed back as convert views. */
	private final List<View> mItemViews = new ArrayList<View>();
	private final List<Integer> mItemTypes = new ArrayList<Integer>();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRow(true);
		}

		@Override
		public void onInvalidated() {
			fillRow(false);
		}
	};

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScrollView = new RowScrollView(context);
		mScrollView.setHorizontalScrollBarEnabled(false);
		mScrollView.setFillViewport(true);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		mScrollView.addView(mRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mScrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		Drawable divider = null;
		Drawable selector = null;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HListView, defStyle, 0);
			divider = a.getDrawable(R.styleable.HListView_android_divider);
			mDividerWidth = a.getDimensionPixelSize(R.styleable.HListView_hlv_dividerWidth, 0);
			a.recycle();
			a = context.obtainStyledAttributes(attrs, R.styleable.AbsHListView, defStyle, 0);
			selector = a.getDrawable(R.styleable.AbsHListView_android_listSelector);
			mCacheColorHint = a.getColor(R.styleable.AbsHListView_android_cacheColorHint, 0);
			a.recycle();
		}
		setDivider(divider);
		if (selector == null) {
			TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listSelector });
			selector = a.getDrawable(0);
			a.recycle();
		}
		setSelector(selector);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		fillRow(false);
	}

	/**
	 * The colour behind the list, used for its fading edges.
	 */
	public void setCacheColorHint(int color) {
		mCacheColorHint = color;
		mScrollView.invalidate();
	}

	/**
	 * Drawn over the pressed item; each item gets its own copy.
	 */
	public void setSelector(Drawable selector) {
		mSelector = selector;
		for (int i = 0; i < mRow.getChildCount(); i++) {
			((FrameLayout) mRow.getChildAt(i)).setForeground(newSelector());
		}
	}

	/**
	 * Drawn between items, as wide as the drawable or, if it has no width, the hlv_dividerWidth
	 * attribute. Null shows none.
	 */
	public void setDivider(Drawable divider) {
		if (divider == null) {
			mRow.setDividerDrawable(null);
			mRow.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
			return;
		}
		Drawable d = divider;
		if (divider.getIntrinsicWidth() <= 0 && mDividerWidth > 0) {
			LayerDrawable sized = new LayerDrawable(new Drawable[] { divider });
			sized.setLayerWidth(0, mDividerWidth);
			d = sized;
		}
		mRow.setDividerDrawable(d);
		mRow.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
	}

	/**
	 * Builds one cell per adapter item. When reuse is true, the old view at a position is handed
	 * to the adapter as its convert view if it has the same view type.
	 */
	private void fillRow(boolean reuse) {
		List<View> oldViews = new ArrayList<View>(mItemViews);
		List<Integer> oldTypes = new ArrayList<Integer>(mItemTypes);
		for (int i = 0; i < mRow.getChildCount(); i++) {
			((ViewGroup) mRow.getChildAt(i)).removeAllViews();
		}
		mRow.removeAllViews();
		mItemViews.clear();
		mItemTypes.clear();
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			int type = mAdapter.getItemViewType(i);
			View convert = null;
			if (reuse && i < oldViews.size() && oldTypes.get(i) == type) {
				convert = oldViews.get(i);
			}
			final View child = mAdapter.getView(i, convert, mRow);
			FrameLayout cell = new FrameLayout(getContext());
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			int w = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.width;
			int h = lp == null ? ViewGroup.LayoutParams.MATCH_PARENT : lp.height;
			cell.addView(child, new FrameLayout.LayoutParams(w, h));
			cell.setForeground(newSelector());
			final int position = i;
			if (mAdapter.isEnabled(i)) {
				cell.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAdapter != null && position < mAdapter.getCount()) {
							performItemClick(child, position, mAdapter.getItemId(position));
						}
					}
				});
			}
			mRow.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mItemViews.add(child);
			mItemTypes.add(type);
		}
	}

	private Drawable newSelector() {
		if (mSelector == null) {
			return null;
		}
		Drawable.ConstantState cs = mSelector.getConstantState();
		return cs == null ? mSelector : cs.newDrawable(getResources()).mutate();
	}

	/**
	 * Scrolls the row; its fading edges use the cache colour hint, as the library's lists do.
	 */
	private class RowScrollView extends HorizontalScrollView {
		RowScrollView(Context context) {
			super(context);
		}

		@Override
		public int getSolidColor() {
			return mCacheColorHint;
		}
	}
}

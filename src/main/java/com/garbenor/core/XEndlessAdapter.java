package com.garbenor.core;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Wraps a list adapter and adds a bottom row that asks for the next page: when the row comes
 * into view (auto load) or is clicked, the OnLoadMoreListener gets onStartLoadMore; the row
 * shows "loading" until setHasMore/endLoad/setLoadFail tell the result.
 */
public class XEndlessAdapter extends BaseAdapter {

	public static interface OnLoadMoreListener {
		public void onStartLoadMore(XEndlessAdapter adapter);
	}

	protected final Context		mContext;
	protected final ListAdapter	mWrappedAdapter;

	/** the bottom row */
	protected LinearLayout		mPendingView;
	protected ProgressBar		mProgressBar;
	protected TextView			mTextView;

	private OnLoadMoreListener	mListener;
	private boolean				mHasMore;
	private boolean				mIsLoading;
	private boolean				mIsLoadFail;
	private boolean				mIsAutoLoad = true;
	private boolean				mIsBottomViewShow = true;
	private boolean				mIsVisible = true;
	private int					mLoadMoreResId;

	public XEndlessAdapter(Context context, ListAdapter wrapped) {
		mContext = context;
		mWrappedAdapter = wrapped;
		mLoadMoreResId = com.garbenor.library.R.string.bottom_load_loadmore;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});

		float density = context.getResources().getDisplayMetrics().density;
		mPendingView = new LinearLayout(context);
		mPendingView.setOrientation(LinearLayout.HORIZONTAL);
		mPendingView.setGravity(Gravity.CENTER);
		int pad = (int) (12 * density);
		mPendingView.setPadding(pad, pad, pad, pad);
		mPendingView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mPendingView.addView(mProgressBar);
		mTextView = new TextView(context);
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mTextView.setPadding((int) (8 * density), 0, 0, 0);
		mPendingView.addView(mTextView);
		mPendingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsLoading) {
					startLoad();
				}
			}
		});
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mListener = listener;
	}

	/**
	 * Text of the bottom row while it waits for a click (no auto load).
	 */
	public XEndlessAdapter setLoadMoreResId(int resId) {
		mLoadMoreResId = resId;
		notifyDataSetChanged();
		return this;
	}

	/**
	 * true: the next page is asked for as soon as the bottom row shows; false: on click.
	 */
	public XEndlessAdapter setIsAutoLoad(boolean bAuto) {
		mIsAutoLoad = bAuto;
		notifyDataSetChanged();
		return this;
	}

	/**
	 * Ends a load and tells whether there is a further page; the bottom row shows only then.
	 */
	public void setHasMore(boolean bHasMore) {
		mHasMore = bHasMore;
		mIsLoading = false;
		mIsLoadFail = false;
		notifyDataSetChanged();
	}

	/**
	 * Ends a load without changing whether there is more.
	 */
	public void endLoad() {
		mIsLoading = false;
		notifyDataSetChanged();
	}

	/**
	 * Ends a load that failed; the bottom row offers to try again on click.
	 */
	public void setLoadFail() {
		mIsLoading = false;
		mIsLoadFail = true;
		notifyDataSetChanged();
	}

	public void hideBottomView() {
		mIsBottomViewShow = false;
		notifyDataSetChanged();
	}

	public void showBottomView() {
		mIsBottomViewShow = true;
		notifyDataSetChanged();
	}

	/**
	 * false hides the whole list, bottom row included.
	 */
	public void setVisible(boolean bVisible) {
		mIsVisible = bVisible;
		notifyDataSetChanged();
	}

	private boolean isBottomViewShowing() {
		return mIsBottomViewShow && mHasMore;
	}

	private void startLoad() {
		mIsLoading = true;
		mIsLoadFail = false;
		updatePendingView();
		if (mListener != null) {
			mListener.onStartLoadMore(this);
		}
	}

	private void updatePendingView() {
		if (mIsLoading) {
			mProgressBar.setVisibility(View.VISIBLE);
			mTextView.setText(com.garbenor.library.R.string.bottom_load_loading);
		} else if (mIsLoadFail) {
			mProgressBar.setVisibility(View.GONE);
			mTextView.setText(com.garbenor.library.R.string.bottom_load_fail);
		} else if (mIsAutoLoad) {
			mProgressBar.setVisibility(View.VISIBLE);
			mTextView.setText(com.garbenor.library.R.string.bottom_load_loading);
		} else {
			mProgressBar.setVisibility(View.GONE);
			mTextView.setText(mLoadMoreResId);
		}
	}

	@Override
	public int getCount() {
		if (!mIsVisible) {
			return 0;
		}
		return mWrappedAdapter.getCount() + (isBottomViewShowing() ? 1 : 0);
	}

	private boolean isPendingPosition(int position) {
		return isBottomViewShowing() && position == mWrappedAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return isPendingPosition(position) ? null : mWrappedAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPendingPosition(position) ? -1 : mWrappedAdapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mWrappedAdapter.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return mWrappedAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (isPendingPosition(position)) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		return mWrappedAdapter.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return isPendingPosition(position) ? !mIsLoading : mWrappedAdapter.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isPendingPosition(position)) {
			updatePendingView();
			if (mIsAutoLoad && !mIsLoading && !mIsLoadFail) {
				// ask after this layout pass, not in the middle of it
				mPendingView.post(new Runnable() {
					@Override
					public void run() {
						if (mIsAutoLoad && !mIsLoading && !mIsLoadFail && isBottomViewShowing()) {
							startLoad();
						}
					}
				});
			}
			return mPendingView;
		}
		return mWrappedAdapter.getView(position, convertView, parent);
	}
}

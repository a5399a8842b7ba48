package com.garbenor.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garbenor.core.XBaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * PullToRefreshPlugin on a PullToRefreshListView of the pull-to-refresh library: by default
 * the one with id prlv in the activity's layout.
 */
public class XPullToRefreshPlugin<T extends XBaseActivity> extends PullToRefreshPlugin<T>
		implements PullToRefreshBase.OnRefreshListener2<ListView> {

	protected PullToRefreshAdapterViewBase<ListView>	mRefreshView;
	protected ListView									mListView;
	/** whether a blank footer is added below the items */
	protected boolean									mAddFooter = true;

	private boolean										mIsRefreshDisabled;

	@Override
	public void setActivity(T activity) {
		super.setActivity(activity);
		mListView = onCreateListView();
		if (mListView != null) {
			if (mAddFooter) {
				View footer = new View(activity);
				footer.setMinimumHeight((int) (8 * activity.getResources().getDisplayMetrics().density));
				mListView.addFooterView(footer, null, false);
			}
			if (mOnItemClickListener != null) {
				mListView.setOnItemClickListener(mOnItemClickListener);
			}
			if (mOnItemLongClickListener != null) {
				mListView.setOnItemLongClickListener(mOnItemLongClickListener);
			}
			if (mEndlessAdapter != null) {
				mListView.setAdapter(mEndlessAdapter);
			} else if (mAdapter != null) {
				mListView.setAdapter(mAdapter);
			}
		}
		if (mIsRefreshDisabled) {
			disableRefresh();
		}
	}

	/**
	 * Finds the refresh view in the activity's layout (id prlv, else the first
	 * PullToRefreshListView in it) and returns its list.
	 */
	@SuppressWarnings("unchecked")
	protected ListView onCreateListView() {
		if (mRefreshView == null) {
			View v = mActivity.findViewById(com.garbenor.library.R.id.prlv);
			if (v instanceof PullToRefreshAdapterViewBase) {
				mRefreshView = (PullToRefreshAdapterViewBase<ListView>) v;
			} else {
				mRefreshView = findRefreshView(mActivity.getWindow().getDecorView());
			}
			if (mRefreshView == null) {
				// a layout without one gets one in its content area
				mRefreshView = new PullToRefreshListView(mActivity);
				mActivity.getBaseScreen().setContentView(mRefreshView);
			}
		}
		mRefreshView.setOnRefreshListener(this);
		return mRefreshView.getRefreshableView();
	}

	private static PullToRefreshListView findRefreshView(View v) {
		if (v instanceof PullToRefreshListView) {
			return (PullToRefreshListView) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); ++i) {
				PullToRefreshListView ret = findRefreshView(vg.getChildAt(i));
				if (ret != null) {
					return ret;
				}
			}
		}
		return null;
	}

	@Override
	public ListView getListView() {
		return mListView;
	}

	@Override
	public View getRefreshView() {
		return mRefreshView != null ? mRefreshView : mListView;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		hideFailView();
		notifyPullDownToRefresh();
		if (!hasRefreshEvents()) {
			completeRefresh();
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		notifyPullUpToRefresh();
		if (!hasRefreshEvents()) {
			completeRefresh();
		}
	}

	@Override
	public boolean isRefreshing() {
		return mRefreshView != null && mRefreshView.isRefreshing();
	}

	@Override
	public boolean isRefreshDisabled() {
		return mIsRefreshDisabled;
	}

	@Override
	public void onStartRefreshImpl() {
		if (mRefreshView != null && !mIsRefreshDisabled && !mRefreshView.isRefreshing()) {
			mRefreshView.setRefreshing(true);
		}
	}

	@Override
	public void completeRefresh() {
		if (mRefreshView != null && mRefreshView.isRefreshing()) {
			mRefreshView.onRefreshComplete();
		}
	}

	@Override
	public void disableRefresh() {
		mIsRefreshDisabled = true;
		if (mRefreshView != null) {
			mRefreshView.setPullToRefreshEnabled(false);
		}
	}

	@Override
	public void enableRefresh() {
		mIsRefreshDisabled = false;
		if (mRefreshView != null) {
			mRefreshView.setPullToRefreshEnabled(true);
		}
	}

	@Override
	public void smoothSetSelection(int position) {
		if (mListView != null) {
			mListView.smoothScrollToPositionFromTop(position, 0);
		}
	}
}

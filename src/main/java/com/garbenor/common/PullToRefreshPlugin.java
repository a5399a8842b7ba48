package com.garbenor.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.ContentStatusViewProvider;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpPagination;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list that is refreshed by pulling it down and grows at its end (load more). The plugin
 * keeps the events of a refresh and of a load, keeps the page info the last result returned,
 * and shows the fail and no-result states. Subclasses supply the views.
 * 
 * Refresh: startRefresh() or a pull calls the PullToRefreshListener, which pushes the events
 * with pushEventRefresh; when all of them ended the refresh completes. Load more: the endless
 * adapter's last row calls onStartLoadMore, which pushes with pushEventLoad; the pushed params
 * get the current XHttpPagination appended.
 */
public abstract class PullToRefreshPlugin<T extends XBaseActivity> extends ActivityPlugin<T>
		implements EventManager.OnEventListener, XEndlessAdapter.OnLoadMoreListener {

	/**
	 * Starts the loads of a pull.
	 */
	public static interface PullToRefreshListener {
		public void onPullDownToRefresh();

		public void onPullUpToRefresh();
	}

	/**
	 * Decides whether the list counts as empty, for the no-result view.
	 */
	public static interface AdapterEmptyChecker {
		public boolean onCheckAdapterEmpty(PullToRefreshPlugin prp);
	}

	/**
	 * Decides whether a finished refresh brought nothing, for the no-result view.
	 */
	public static interface EventResultEmptyChecker {
		public boolean onCheckEventResultEmpty(Event e);
	}

	/**
	 * Builds the list adapter and the endless adapter that wraps it.
	 */
	public static interface AdapterCreator {
		public ListAdapter onCreateAdapter();

		public XEndlessAdapter onCreateEndlessAdapter(ListAdapter wrapped);
	}

	/**
	 * Gets the ends of the plugin's refresh and load events.
	 */
	public static interface OnRefreshEventListener {
		/** one event of a refresh ended */
		public void onOneRefreshEventEnd(Event event);

		/** the last event of a refresh ended */
		public void onRefreshEventEnd(Event event);

		/** a load-more event ended */
		public void onBottomLoadEventEnd(Event event);
	}

	/**
	 * Empty when none of the adapters has items.
	 */
	public static class SimpleAdapterEmptyChecker implements AdapterEmptyChecker {

		private final List<ListAdapter> mAdapters = new ArrayList<ListAdapter>();

		public SimpleAdapterEmptyChecker(ListAdapter adapter) {
			addCheckAdapter(adapter);
		}

		public SimpleAdapterEmptyChecker addCheckAdapter(ListAdapter adapter) {
			if (adapter != null) {
				mAdapters.add(adapter);
			}
			return this;
		}

		@Override
		public boolean onCheckAdapterEmpty(PullToRefreshPlugin prp) {
			for (ListAdapter adapter : mAdapters) {
				if (adapter.getCount() > 0) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * A successful result is empty when it returned no list or an empty one.
	 */
	public static class DefaultEventResultEmptyChecker implements EventResultEmptyChecker {
		@Override
		public boolean onCheckEventResultEmpty(Event e) {
			List<?> list = e.findReturnParam(List.class);
			return list == null || list.size() == 0;
		}
	}

	/**
	 * Uses a ready adapter and wraps it in a plain XEndlessAdapter.
	 */
	public static class SimpleAdapterCreator implements AdapterCreator {

		private final Context		mContext;
		private final ListAdapter	mAdapter;

		public SimpleAdapterCreator(Context context, ListAdapter adapter) {
			mContext = context;
			mAdapter = adapter;
		}

		@Override
		public ListAdapter onCreateAdapter() {
			return mAdapter;
		}

		@Override
		public XEndlessAdapter onCreateEndlessAdapter(ListAdapter wrapped) {
			return new XEndlessAdapter(mContext, wrapped);
		}
	}

	protected AndroidEventManager		mEventManager = AndroidEventManager.getInstance();

	protected AdapterCreator			mAdapterCreator;
	protected ListAdapter				mAdapter;
	protected XEndlessAdapter			mEndlessAdapter;

	protected PullToRefreshListener		mPullToRefreshListener;
	protected OnRefreshEventListener	mOnRefreshEventListener;
	protected AdapterEmptyChecker		mAdapterEmptyChecker;
	protected EventResultEmptyChecker	mEventResultEmptyChecker = new DefaultEventResultEmptyChecker();
	protected ContentStatusViewProvider	mContentStatusViewProvider;

	protected AdapterView.OnItemClickListener		mOnItemClickListener;
	protected AdapterView.OnItemLongClickListener	mOnItemLongClickListener;

	/** whether a refresh starts once the activity is created */
	protected boolean					mIsCreateRefresh = true;
	/** whether the list is hidden until the first load ended */
	protected boolean					mIsHideViewFirstLoad;
	protected boolean					mIsFirstLoad = true;
	protected boolean					mIsScrollToFirstItemWhenClickTitle = true;

	protected XHttpPagination			mXHttpPagination;

	private final List<Event>			mRefreshEvents = new ArrayList<Event>();
	private Event						mLoadEvent;
	private final Set<Integer>			mListenCodes = new HashSet<Integer>();
	private boolean						mIsDestroyed;
	// whether an event of the current refresh brought page info
	private boolean						mIsPageFound;
	// the list was hidden by startRefresh until the first load ends
	private boolean						mIsViewHiddenFirstLoad;

	@Override
	public void setActivity(T activity) {
		super.setActivity(activity);
		if (mContentStatusViewProvider == null) {
			mContentStatusViewProvider = onCreateContentStatusViewProvider();
		}
		if (mIsScrollToFirstItemWhenClickTitle) {
			View title = activity.getBaseScreen() == null ? null : activity.getBaseScreen().getTextViewTitle();
			if (title != null) {
				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mIsScrollToFirstItemWhenClickTitle) {
							onScrollToFirstItem();
						}
					}
				});
			}
		}
		createAdapter();
	}

	/**
	 * The view that shows fail and no-result; by default the activity's content area.
	 */
	protected ContentStatusViewProvider onCreateContentStatusViewProvider() {
		return mActivity.getBaseScreen() == null ? null : mActivity.getBaseScreen().getContentStatusViewProvider();
	}

	/**
	 * Builds the adapters through the adapter creator; without one there is no list yet.
	 */
	protected void createAdapter() {
		if (mAdapterCreator != null) {
			mAdapter = mAdapterCreator.onCreateAdapter();
			mEndlessAdapter = mAdapterCreator.onCreateEndlessAdapter(mAdapter);
			if (mEndlessAdapter != null) {
				mEndlessAdapter.setOnLoadMoreListener(this);
				// nothing to load before the first page came
				mEndlessAdapter.setHasMore(false);
			}
			if (mAdapterEmptyChecker == null && mAdapter != null) {
				mAdapterEmptyChecker = new SimpleAdapterEmptyChecker(mAdapter);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// a disabled refresh means the list is filled some other way
		if (mIsCreateRefresh && !isRefreshDisabled()) {
			startRefresh();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mIsDestroyed = true;
		for (Integer code : mListenCodes) {
			mEventManager.removeEventListener(code, this);
		}
		mListenCodes.clear();
		cancelRefresh();
		cancelLoadMore();
	}

	// ---- settings ----

	public void setAdapterCreator(AdapterCreator creator) {
		mAdapterCreator = creator;
	}

	public void setPullToRefreshListener(PullToRefreshListener listener) {
		mPullToRefreshListener = listener;
	}

	void setOnRefreshEventListener(OnRefreshEventListener listener) {
		mOnRefreshEventListener = listener;
	}

	public void setAdapterEmptyChecker(AdapterEmptyChecker checker) {
		mAdapterEmptyChecker = checker;
	}

	public void setEventResultEmptyChecker(EventResultEmptyChecker checker) {
		mEventResultEmptyChecker = checker;
	}

	public void setContentStatusViewProvider(ContentStatusViewProvider provider) {
		mContentStatusViewProvider = provider;
	}

	public ContentStatusViewProvider getContentStatusViewProvider() {
		return mContentStatusViewProvider;
	}

	public void setIsCreateRefresh(boolean bCreateRefresh) {
		mIsCreateRefresh = bCreateRefresh;
	}

	public void setIsHideViewFirstLoad(boolean bHide) {
		mIsHideViewFirstLoad = bHide;
	}

	public void setIsScrollToFirstItemWhenClickTitle(boolean bScroll) {
		mIsScrollToFirstItemWhenClickTitle = bScroll;
	}

	public PullToRefreshPlugin<T> setOnItemClickListener(AdapterView.OnItemClickListener l) {
		mOnItemClickListener = l;
		ListView lv = mActivity == null ? null : getListView();
		if (lv != null) {
			lv.setOnItemClickListener(l);
		}
		return this;
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
		mOnItemLongClickListener = l;
		ListView lv = mActivity == null ? null : getListView();
		if (lv != null) {
			lv.setOnItemLongClickListener(l);
		}
	}

	public XEndlessAdapter getEndlessAdapter() {
		return mEndlessAdapter;
	}

	ListAdapter getAdapter() {
		return mAdapter;
	}

	public XHttpPagination getXHttpPagination() {
		return mXHttpPagination;
	}

	public void setXHttpPagination(XHttpPagination pagination) {
		mXHttpPagination = pagination;
	}

	// ---- views; subclasses hold the real ones ----

	public abstract ListView getListView();

	/**
	 * The view that is shown and hidden as a whole; by default the list.
	 */
	public View getRefreshView() {
		return getListView();
	}

	public abstract boolean isRefreshing();

	public abstract boolean isRefreshDisabled();

	/**
	 * Shows the refreshing state; the loads are started by startRefresh.
	 */
	public abstract void onStartRefreshImpl();

	/**
	 * Leaves the refreshing state.
	 */
	public abstract void completeRefresh();

	public abstract void disableRefresh();

	public abstract void enableRefresh();

	public void setAdapter(ListAdapter adapter) {
		ListView lv = getListView();
		if (lv != null) {
			lv.setAdapter(adapter);
		}
	}

	/**
	 * Sets the endless adapter on the list again (e.g. after the list was given another one).
	 */
	public void resetAdapter() {
		setAdapter(mEndlessAdapter);
	}

	public void setSelection(int position) {
		ListView lv = getListView();
		if (lv != null) {
			lv.setSelection(position);
		}
	}

	public void smoothSetSelection(int position) {
		ListView lv = getListView();
		if (lv != null) {
			lv.smoothScrollToPosition(position);
		}
	}

	public void invalidateViews() {
		ListView lv = getListView();
		if (lv != null) {
			lv.invalidateViews();
		}
	}

	protected void onScrollToFirstItem() {
		setSelection(0);
	}

	public void post(Runnable r) {
		View v = getRefreshView();
		if (v != null) {
			v.post(r);
		} else {
			XApplication.getMainThreadHandler().post(r);
		}
	}

	// ---- refresh ----

	/**
	 * Shows the refreshing state and asks the listener for the loads.
	 */
	public void startRefresh() {
		if (mActivity == null) {
			return;
		}
		if (mIsFirstLoad && mIsHideViewFirstLoad) {
			View v = getRefreshView();
			if (v != null && v.getVisibility() == View.VISIBLE) {
				v.setVisibility(View.INVISIBLE);
				mIsViewHiddenFirstLoad = true;
			}
		}
		hideFailView();
		onStartRefreshImpl();
		notifyPullDownToRefresh();
		// a listener that pushed nothing leaves nothing to wait for
		if (mRefreshEvents.isEmpty()) {
			completeRefresh();
			onFirstLoadSuccess();
		}
	}

	protected void notifyPullDownToRefresh() {
		if (mPullToRefreshListener != null) {
			mPullToRefreshListener.onPullDownToRefresh();
		}
		for (Object o : getPullListeners()) {
			((PullToRefreshListener) o).onPullDownToRefresh();
		}
	}

	protected void notifyPullUpToRefresh() {
		if (mPullToRefreshListener != null) {
			mPullToRefreshListener.onPullUpToRefresh();
		}
		for (Object o : getPullListeners()) {
			((PullToRefreshListener) o).onPullUpToRefresh();
		}
	}

	// listeners added by the SimplePullToRefreshPlugins bound to this plugin
	private final List<Object> mExtraListeners = new ArrayList<Object>();

	void addExtraListener(Object listener) {
		if (!mExtraListeners.contains(listener)) {
			mExtraListeners.add(listener);
		}
	}

	private List<Object> getPullListeners() {
		List<Object> ret = new ArrayList<Object>();
		for (Object o : mExtraListeners) {
			if (o instanceof PullToRefreshListener) {
				ret.add(o);
			}
		}
		return ret;
	}

	public void cancelRefresh() {
		for (Event e : mRefreshEvents) {
			mEventManager.cancelEvent(e);
		}
		mRefreshEvents.clear();
		completeRefresh();
	}

	/**
	 * The event is pushed by the activity and counts as part of the current refresh.
	 */
	public Event pushEventRefresh(int eventCode, Object... params) {
		Event e = mActivity.pushEventNoProgress(eventCode, params);
		addRefreshEvent(e);
		return e;
	}

	public void addRefreshEvent(Event e) {
		if (e == null) {
			return;
		}
		listenCode(e.getEventCode());
		if (mRefreshEvents.isEmpty()) {
			mIsPageFound = false;
		}
		mRefreshEvents.add(e);
	}

	public void clearRefreshEvents() {
		mRefreshEvents.clear();
	}

	protected boolean hasRefreshEvents() {
		return !mRefreshEvents.isEmpty();
	}

	// ---- load more ----

	/**
	 * The last row of the endless adapter became visible.
	 */
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		// the activity (the pull listener) pushes the next page
		if (mPullToRefreshListener instanceof XEndlessAdapter.OnLoadMoreListener) {
			((XEndlessAdapter.OnLoadMoreListener) mPullToRefreshListener).onStartLoadMore(adapter);
		}
		for (Object o : mExtraListeners) {
			if (o instanceof XEndlessAdapter.OnLoadMoreListener) {
				((XEndlessAdapter.OnLoadMoreListener) o).onStartLoadMore(adapter);
			}
		}
	}

	/**
	 * Pushes a load-more event: the params get the current page info appended.
	 */
	public Event pushEventLoad(int eventCode, Object... params) {
		Object[] all;
		if (mXHttpPagination == null) {
			all = params == null ? new Object[0] : params;
		} else {
			int length = params == null ? 0 : params.length;
			all = new Object[length + 1];
			if (length > 0) {
				System.arraycopy(params, 0, all, 0, length);
			}
			all[length] = mXHttpPagination;
		}
		if (mLoadEvent != null) {
			mEventManager.cancelEvent(mLoadEvent);
		}
		Event e = mActivity.pushEventNoProgress(eventCode, all);
		listenCode(eventCode);
		mLoadEvent = e;
		return e;
	}

	public void cancelLoadMore() {
		if (mLoadEvent != null) {
			mEventManager.cancelEvent(mLoadEvent);
			mLoadEvent = null;
			if (mEndlessAdapter != null) {
				mEndlessAdapter.endLoad();
			}
		}
	}

	private void listenCode(int code) {
		if (mListenCodes.add(code)) {
			mEventManager.addEventListener(code, this);
		}
	}

	// ---- event ends ----

	@Override
	public void onEventRunEnd(Event event) {
		if (mIsDestroyed) {
			return;
		}
		if (mRefreshEvents.remove(event)) {
			onOneRefreshEventEnd(event);
			if (mRefreshEvents.isEmpty()) {
				onRefreshEventEnd(event);
			}
		} else if (event == mLoadEvent) {
			mLoadEvent = null;
			onLoadNewEventEnd(event);
		}
	}

	/**
	 * One event of the refresh ended; its page info, when it has one, is kept.
	 */
	protected void onOneRefreshEventEnd(Event event) {
		if (event.isSuccess()) {
			XHttpPagination p = event.findReturnParam(XHttpPagination.class);
			if (p != null) {
				mIsPageFound = true;
				mXHttpPagination = p;
				if (mEndlessAdapter != null) {
					mEndlessAdapter.setHasMore(p.hasMore());
				}
			}
		}
		if (mOnRefreshEventListener != null) {
			mOnRefreshEventListener.onOneRefreshEventEnd(event);
		}
	}

	/**
	 * The last event of the refresh ended: the refresh completes and the fail or no-result view
	 * is shown when there is nothing to show.
	 */
	protected void onRefreshEventEnd(Event event) {
		completeRefresh();
		if (event.isSuccess() && !mIsPageFound) {
			// a list that came in one piece has no further page
			mXHttpPagination = null;
			if (mEndlessAdapter != null) {
				mEndlessAdapter.setHasMore(false);
			}
		}
		if (mOnRefreshEventListener != null) {
			mOnRefreshEventListener.onRefreshEventEnd(event);
		}
		if (event.isSuccess()) {
			onFirstLoadSuccess();
			hideFailView();
			postCheckNoResult(event);
		} else {
			onRefreshFail(event);
		}
	}

	/**
	 * A load event ended; by default it is a load at the bottom of the list.
	 */
	protected void onLoadNewEventEnd(Event event) {
		onBottomLoadEventEnd(event);
	}

	/**
	 * A load-more event ended: the next page info is kept and the endless row updated.
	 */
	protected void onBottomLoadEventEnd(Event event) {
		if (event.isSuccess()) {
			XHttpPagination p = event.findReturnParam(XHttpPagination.class);
			mXHttpPagination = p;
			if (mEndlessAdapter != null) {
				mEndlessAdapter.setHasMore(p != null && p.hasMore());
			}
		} else if (mEndlessAdapter != null) {
			// the bottom row offers to try again
			mEndlessAdapter.setLoadFail();
		}
		if (mOnRefreshEventListener != null) {
			mOnRefreshEventListener.onBottomLoadEventEnd(event);
		}
		if (event.isSuccess()) {
			postCheckNoResult(null);
		}
	}

	/**
	 * Subclasses and listeners fill the adapters after the event end came here, so the list
	 * is checked once they are done. A refresh result that is not empty hides the no-result
	 * view; otherwise the list decides.
	 */
	private void postCheckNoResult(final Event refreshEvent) {
		XApplication.getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				if (mIsDestroyed) {
					return;
				}
				boolean bResultEmpty = refreshEvent == null || mEventResultEmptyChecker == null
						|| mEventResultEmptyChecker.onCheckEventResultEmpty(refreshEvent);
				if (bResultEmpty) {
					checkNoResultView();
				} else {
					hideNoResultView();
				}
			}
		});
	}

	/**
	 * The refresh failed: with nothing in the list the fail view is shown.
	 */
	public void onRefreshFail(Event event) {
		completeRefresh();
		onFirstLoadSuccess();
		if (mContentStatusViewProvider != null && isAdapterEmpty()) {
			mContentStatusViewProvider.hideNoResultView();
			String msg = event == null ? null : event.getFailMessage();
			mContentStatusViewProvider.setFailText(msg == null
					? mActivity.getString(com.garbenor.library.R.string.toast_disconnect) : msg);
			mContentStatusViewProvider.showFailView();
		}
	}

	/**
	 * Ends the first-load state: a list hidden while loading is shown.
	 */
	public void onFirstLoadSuccess() {
		if (mIsFirstLoad) {
			mIsFirstLoad = false;
		}
		if (mIsViewHiddenFirstLoad) {
			mIsViewHiddenFirstLoad = false;
			View v = getRefreshView();
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	// ---- content status ----

	public boolean isAdapterEmpty() {
		if (mAdapterEmptyChecker != null) {
			return mAdapterEmptyChecker.onCheckAdapterEmpty(this);
		}
		return mAdapter == null || mAdapter.getCount() <= 0;
	}

	/**
	 * Shows the no-result view when the list is empty, hides it otherwise. Nothing is shown
	 * while the first load runs.
	 */
	void checkNoResultView() {
		if (isAdapterEmpty()) {
			if (!(mIsFirstLoad && isRefreshing())) {
				showNoResultView();
			}
		} else {
			hideNoResultView();
		}
	}

	public void showNoResultView() {
		if (mContentStatusViewProvider != null) {
			mContentStatusViewProvider.hideFailView();
			mContentStatusViewProvider.showNoResultView();
		}
	}

	public void hideNoResultView() {
		if (mContentStatusViewProvider != null) {
			mContentStatusViewProvider.hideNoResultView();
		}
	}

	public void setNoResultText(CharSequence text) {
		if (mContentStatusViewProvider != null) {
			mContentStatusViewProvider.setNoResultText(text);
		}
	}

	public void hideFailView() {
		if (mContentStatusViewProvider != null) {
			mContentStatusViewProvider.hideFailView();
		}
	}

	/**
	 * Shows the fail view (in place of the no-result view), e.g. after a failed request that
	 * was not a refresh.
	 */
	public void showFailView() {
		if (mContentStatusViewProvider != null) {
			mContentStatusViewProvider.hideNoResultView();
			mContentStatusViewProvider.showFailView();
		}
	}

	public void setFailText(CharSequence text) {
		if (mContentStatusViewProvider != null) {
			mContentStatusViewProvider.setFailText(text);
		}
	}
}

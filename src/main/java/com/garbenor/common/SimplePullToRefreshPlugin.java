package com.garbenor.common;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.IDObject;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.XEndlessAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fills a SetBaseAdapter through a PullToRefreshPlugin with one load event: a pull pushes the
 * event and its List replaces the items, a load at the end pushes it with the page info and
 * adds the List. Delete events bound with bindTriggerDeleteEventCode remove their item.
 */
public class SimplePullToRefreshPlugin extends ActivityPlugin<XBaseActivity> implements
		PullToRefreshPlugin.PullToRefreshListener,
		XEndlessAdapter.OnLoadMoreListener,
		EventManager.OnEventListener {

	/**
	 * The params the load event is pushed with.
	 */
	public static interface LoadEventParamProvider {
		public Object[] getLoadEventParams();
	}

	/**
	 * Pushes the load event with one id.
	 */
	public static class IdLoadEventParamProvider implements LoadEventParamProvider {

		private final String mId;

		public IdLoadEventParamProvider(String id) {
			mId = id;
		}

		@Override
		public Object[] getLoadEventParams() {
			return new Object[] { mId };
		}
	}

	protected final PullToRefreshPlugin<?>	mPullToRefreshPlugin;
	protected final SetBaseAdapter<?>		mAdapter;

	protected int						mLoadEventCode;
	protected LoadEventParamProvider	mLoadEventParamProvider;

	private final Set<Integer>			mDeleteEventCodes = new HashSet<Integer>();
	private final Set<Integer>			mListenCodes = new HashSet<Integer>();
	private Event						mRefreshEvent;
	private Event						mLoadEvent;

	public SimplePullToRefreshPlugin(PullToRefreshPlugin<?> plugin, SetBaseAdapter<?> adapter) {
		mPullToRefreshPlugin = plugin;
		mAdapter = adapter;
		plugin.addExtraListener(this);
	}

	public SimplePullToRefreshPlugin setLoadEventCode(int eventCode) {
		mLoadEventCode = eventCode;
		listenCode(eventCode);
		return this;
	}

	public SimplePullToRefreshPlugin setLoadEventParamProvider(LoadEventParamProvider provider) {
		mLoadEventParamProvider = provider;
		return this;
	}

	/**
	 * A successful event of the code, pushed by anyone, removes the item whose id is the
	 * event's first param.
	 */
	public SimplePullToRefreshPlugin bindTriggerDeleteEventCode(int eventCode) {
		mDeleteEventCodes.add(eventCode);
		listenCode(eventCode);
		return this;
	}

	private void listenCode(int code) {
		if (mListenCodes.add(code)) {
			AndroidEventManager.getInstance().addEventListener(code, this);
		}
	}

	private Object[] getParams() {
		return mLoadEventParamProvider == null ? new Object[0] : mLoadEventParamProvider.getLoadEventParams();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (Integer code : mListenCodes) {
			AndroidEventManager.getInstance().removeEventListener(code, this);
		}
		mListenCodes.clear();
	}

	@Override
	public void onPullDownToRefresh() {
		if (mLoadEventCode != 0) {
			mRefreshEvent = mPullToRefreshPlugin.pushEventRefresh(mLoadEventCode, getParams());
		}
	}

	@Override
	public void onPullUpToRefresh() {
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		if (mLoadEventCode != 0) {
			mLoadEvent = mPullToRefreshPlugin.pushEventLoad(mLoadEventCode, getParams());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onEventRunEnd(Event event) {
		if (event == mRefreshEvent) {
			mRefreshEvent = null;
			if (event.isSuccess()) {
				((SetBaseAdapter) mAdapter).replaceAll(event.findReturnParam(List.class));
				mPullToRefreshPlugin.checkNoResultView();
			}
		} else if (event == mLoadEvent) {
			mLoadEvent = null;
			if (event.isSuccess()) {
				((SetBaseAdapter) mAdapter).addAll(event.findReturnParam(List.class));
			}
		} else if (event.isSuccess() && mDeleteEventCodes.contains(event.getEventCode())) {
			Object id = event.getParamAtIndex(0);
			if (id instanceof IDObject) {
				id = ((IDObject) id).getId();
			}
			if (id != null) {
				mAdapter.removeItemById(id.toString());
				mPullToRefreshPlugin.checkNoResultView();
			}
		}
	}
}

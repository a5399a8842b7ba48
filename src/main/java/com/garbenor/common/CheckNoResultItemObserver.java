package com.garbenor.common;

import com.garbenor.adapter.SetBaseAdapter;

/**
 * Rechecks the no-result view of a refresh plugin whenever the items of an adapter change.
 */
public class CheckNoResultItemObserver implements SetBaseAdapter.ItemObserver {

	private final PullToRefreshPlugin<?> mPlugin;

	public CheckNoResultItemObserver(PullToRefreshPlugin<?> plugin) {
		mPlugin = plugin;
	}

	@Override
	public void onItemsChanged(SetBaseAdapter<?> adapter) {
		if (mPlugin != null) {
			mPlugin.checkNoResultView();
		}
	}
}

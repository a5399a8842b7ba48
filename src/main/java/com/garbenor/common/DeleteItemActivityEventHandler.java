package com.garbenor.common;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.XBaseActivity;

/**
 * Removes the deleted item from the adapter when a delete event succeeds. The event's first
 * param is the id of the deleted item.
 */
public class DeleteItemActivityEventHandler implements XBaseActivity.ActivityEventHandler {

	private final SetBaseAdapter<?> mAdapter;

	public DeleteItemActivityEventHandler(SetBaseAdapter<?> adapter) {
		mAdapter = adapter;
	}

	@Override
	public void onHandleEventEnd(Event event, XBaseActivity activity) {
		if (event.isSuccess() && mAdapter != null) {
			Object id = event.getParamAtIndex(0);
			if (id != null) {
				mAdapter.removeItemById(id.toString());
			}
		}
	}
}

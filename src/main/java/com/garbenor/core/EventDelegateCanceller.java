package com.garbenor.core;

/**
 * Given to EventManager.runEventEx: the inner event counts as cancelled as soon as
 * the outer one is.
 */
public class EventDelegateCanceller {

	private final Event mEvent;

	public EventDelegateCanceller(Event event) {
		mEvent = event;
	}

	public boolean isCancel() {
		return mEvent != null && mEvent.isCancel();
	}
}

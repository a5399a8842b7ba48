package com.garbenor.core;

/**
 * Given to EventManager.runEventEx: progress the inner event reports is set on the
 * outer one as well.
 */
public class EventProgressDelegate {

	private final Event mEvent;

	public EventProgressDelegate(Event event) {
		mEvent = event;
	}

	public void setProgress(int progress) {
		if (mEvent != null) {
			mEvent.setProgress(progress);
		}
	}
}

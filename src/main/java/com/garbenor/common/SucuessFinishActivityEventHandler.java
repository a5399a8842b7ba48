package com.garbenor.common;

import com.garbenor.core.Event;
import com.garbenor.core.XBaseActivity;

/**
 * Finishes the activity once an event of the registered code ends successfully.
 */
public class SucuessFinishActivityEventHandler implements XBaseActivity.ActivityEventHandler {

	@Override
	public void onHandleEventEnd(Event event, XBaseActivity activity) {
		if (event.isSuccess()) {
			activity.finish();
		}
	}
}

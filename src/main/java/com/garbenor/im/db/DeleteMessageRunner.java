package com.garbenor.im.db;

import com.garbenor.core.Event;

/**
 * Runs DB_DeleteMessage: removes every stored message of the chat whose id is param 0.
 */
public class DeleteMessageRunner extends MessageBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		String id = (String) event.getParamAtIndex(0);
		if (id != null) {
			deleteMessages(id);
		}
		event.setSuccess(true);
	}
}

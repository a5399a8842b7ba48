package com.garbenor.im.db;

import com.garbenor.core.Event;
import com.garbenor.im.XMessage;

import java.util.Collection;

/**
 * Runs DB_SaveMessage: stores the XMessage param (or every XMessage of a Collection param).
 */
public class SaveMessageRunner extends MessageBaseRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		XMessage xm = event.findParam(XMessage.class);
		if (xm != null) {
			saveMessage(xm);
		}
		Collection<?> c = event.findParam(Collection.class);
		if (c != null) {
			for (Object o : c) {
				if (o instanceof XMessage) {
					saveMessage((XMessage) o);
				}
			}
		}
		event.setSuccess(true);
	}
}

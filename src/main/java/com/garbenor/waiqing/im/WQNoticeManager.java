package com.garbenor.waiqing.im;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.locate.LocateManager;

/**
 * The app's chat notices. IM_Locate(String uid) asks the user where he is (a "locate" notice).
 * A "locate" notice received is answered with "locatestart" and one timely locate, whose upload
 * makes the server send the asker a "locatereply"; a phone without a position answers
 * "locatefail" with sub type 1. Other notices are run as IM_Notice (param: IMNotice).
 */
public class WQNoticeManager implements IMKernel.NoticeListener, EventManager.OnEventRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		IMKernel.getInstance().sendNotice((String) event.getParamAtIndex(0), "locate", null, null);
		event.setSuccess(true);
	}

	@Override
	public void onReceiveNotice(String from, String type, String subType, String content) {
		if ("locate".equals(type)) {
			try {
				if (XLocationManager.getLastKnownLocation() == null) {
					IMKernel.getInstance().sendNotice(from, "locatefail", "1", null);
				} else {
					IMKernel.getInstance().sendNotice(from, "locatestart", null, null);
					// the upload names the asker, to whom the server sends the position
					LocateManager.requestTimelyLocate(from);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			AndroidEventManager.getInstance().runEvent(WQEventCode.IM_Notice, new IMNotice(from, type, subType, content));
		}
	}
}

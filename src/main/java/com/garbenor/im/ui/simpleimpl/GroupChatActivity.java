package com.garbenor.im.ui.simpleimpl;

import android.os.Bundle;

import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.BaseChatActivity;

/**
 * The chat of the group "id"; its title follows the group's name.
 */
public class GroupChatActivity extends BaseChatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addAndManageEventListener(EventCode.IM_ChangeGroupChatName);
	}

	@Override
	protected int getFromType() {
		return XMessage.FROMTYPE_GROUP;
	}

	@Override
	protected boolean isGroupChat() {
		return true;
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.getEventCode() == EventCode.IM_ChangeGroupChatName && event.isSuccess()
				&& mId != null && mId.equals(event.getParamAtIndex(0))) {
			mName = (String) event.getParamAtIndex(1);
			setTitle(mName);
		}
	}
}

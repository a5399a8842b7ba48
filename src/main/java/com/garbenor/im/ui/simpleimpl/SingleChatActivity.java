package com.garbenor.im.ui.simpleimpl;

import com.garbenor.im.XMessage;
import com.garbenor.im.ui.BaseChatActivity;

/**
 * A one-to-one chat with the user "id".
 */
public class SingleChatActivity extends BaseChatActivity {

	@Override
	protected int getFromType() {
		return XMessage.FROMTYPE_SINGLE;
	}

	@Override
	protected boolean isGroupChat() {
		return false;
	}
}

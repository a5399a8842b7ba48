/*
 * Adjusts recent-chat handling for this app. Single-chat messages from the "support" user get no
 * recent-chat id and raise a feedback tip instead, while other messages take the parent's id.
 * Previews get a bracketed short type label from WQMessageTypeHelper when one exists.
 */
package com.garbenor.waiqing.im;

import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.XMessageRecentChatProvider;
import com.garbenor.waiqing.TipItem;
import com.garbenor.waiqing.WQEventCode;

public class WQMessageRecentChatProvider extends XMessageRecentChatProvider{
	
	@Override
	public String getId(Object obj){
		String id = null;
		XMessage message = (XMessage)obj;
		// Messages from the support account are shown as feedback, not as a recent chat
		if(message.getFromType() == XMessage.FROMTYPE_SINGLE
				&& "support".equals(message.getUserId())){
			// Only incoming unread support messages save the tip and fire Notify_Feedback; sent or
			// already read ones just return null.
			if(!message.isFromSelf() && !message.isReaded()){
				TipItem.save("feedback_msg");
				AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_Feedback);
			}
		}else{
			id = super.getId(obj);
		}
		return id;
	}
	
	@Override
	public String getContent(XMessage message) {
		String type = WQMessageTypeHelper.getTypeShortDesc(message.getType());
		String content = super.getContent(message);
		if(!TextUtils.isEmpty(type)){
			// E.g. short label "Task" and content "Done" give "[Task] Done".
			content = "["+type+"] "+content;
		}
		return content;
	}
}

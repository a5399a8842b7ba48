package com.garbenor.waiqing.im;

import android.text.TextUtils;

import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.ContentProvider;

/**
 * Recent chat text of a modify message (an apply or task that was changed): the type's long
 * description, followed by the message text when there is one.
 */
public class ModifyMessageContentProvider implements ContentProvider{

	@Override
	public String getContent(XMessage message) {
		String desc = WQMessageTypeHelper.getTypeDesc(message.getType());
		String content = message.getContent();
		if(TextUtils.isEmpty(content)){
			return desc;
		}
		if(TextUtils.isEmpty(desc)){
			return content;
		}
		return desc + ":" + content;
	}
}

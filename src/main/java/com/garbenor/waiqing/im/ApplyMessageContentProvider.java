package com.garbenor.waiqing.im;

import android.text.TextUtils;

import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.ContentProvider;

/**
 * Recent chat text of an apply message (leave, travel, fees, task, order): the type line and
 * apply info of its item, or the message text when it has no item.
 */
public class ApplyMessageContentProvider implements ContentProvider{

	@Override
	public String getContent(XMessage message) {
		MessageApplyItem item = WQMessageUtils.getMessageApplyItem(message);
		if(item != null){
			StringBuilder sb = new StringBuilder();
			if(!TextUtils.isEmpty(item.mTypeContent)){
				sb.append(item.mTypeContent);
			}
			if(!TextUtils.isEmpty(item.mApplyInfo)){
				if(sb.length() > 0){
					sb.append(" ");
				}
				sb.append(item.mApplyInfo);
			}
			if(sb.length() > 0){
				return sb.toString();
			}
		}
		return message.getContent() == null ? "" : message.getContent();
	}
}

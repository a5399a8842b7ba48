package com.garbenor.waiqing.im;

import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.ContentProvider;
import com.garbenor.waiqing_dichan.R;

/**
 * Recent chat text of a task-finished message: the task text marked as completed.
 */
public class TaskFinishContentProvider implements ContentProvider{

	@Override
	public String getContent(XMessage message) {
		String content = message.getContent();
		if(TextUtils.isEmpty(content)){
			return XApplication.getApplication().getString(R.string.task_completed);
		}
		return XApplication.getApplication().getString(R.string.task_item_finish, content);
	}
}

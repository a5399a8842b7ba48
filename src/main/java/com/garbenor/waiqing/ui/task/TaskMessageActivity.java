/*
 * Lists new replies on tasks by setting up the shared message screen with the /task/newreply URL,
 * its event code and TaskMessage as the model. Each row shows the avatar, name, formatted time and
 * text, and tapping a row opens that reply's task detail. A successful refresh clears the unread
 * marker for function "21".
 */
package com.garbenor.waiqing.ui.task;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.AbsMessageActivity;
import com.garbenor.waiqing.ui.report.SimpleSetBaseAdapter;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class TaskMessageActivity extends AbsMessageActivity<TaskMessage>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoResultTextId(R.string.comment_no_result_task);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.reply_comment;
		mMessageCode = WQEventCode.HTTP_TaskGetMsgComm;
		mGetListUrl = "/task/newreply";
		mModelClazz = TaskMessage.class;
	}

	@Override
	protected SetBaseAdapter<TaskMessage> onCreateDataAdapter() {
		return new MessageAdapter(ViewHolder.class, 
				R.layout.adapter_comment_msg_item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
			Object obj = parent.getItemAtPosition(position);
		if(obj != null && obj instanceof TaskMessage){
			TaskMessage m = (TaskMessage) obj;
			// Opens the task's detail tabs with 1 as the extra argument, keyed by the reply's
			// task_id rather than by its own id.
			TaskDetailTabActivity.launchActivity(this,m.task_id,1);
		}
	}

	public class MessageAdapter extends SimpleSetBaseAdapter<TaskMessage>{

		public MessageAdapter(Class<?> clazz, int layoutId) {
			super(clazz, layoutId);
		}

		@Override
		protected void init(View convertView, TaskMessage d) {
			// The row view's tag must be a ViewHolder; the avatar falls back to
			// R.drawable.avatar_user.
			ViewHolder vh = (ViewHolder) convertView.getTag();
			XApplication.setBitmap(vh.mImageViewAvatar, d.avatar, R.drawable.avatar_user);
			vh.mTextViewName.setText(d.uname);
			vh.mTextViewTime.setText(DateFormatUtils.formatBarsYMdHm(d.time));
			vh.mTextViewContent.setText(d.content);
			// Replies carry no company, so that field is hidden on every row.
			vh.mTextViewCompany.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if(event.isSuccess()){
			WQApplication.clearFunctionUnread("21");
		}
	}
}

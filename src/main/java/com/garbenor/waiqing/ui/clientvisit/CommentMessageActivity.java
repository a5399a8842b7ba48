/*
 * Screen listing the latest comments on client visits, built on AbsMessageActivity.
 * onInitAttribute sets the event code, request path and model class that the base class uses to
 * fetch CommentMessage items. The inner adapter binds each item into the shared ViewHolder, and
 * tapping a row opens the visit detail tabs for that comment's visit. After a successful refresh
 * the unread marker for function "8" is cleared.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.AbsMessageActivity;
import com.garbenor.waiqing.ui.report.SimpleSetBaseAdapter;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class CommentMessageActivity extends AbsMessageActivity<CommentMessage>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoResultTextId(R.string.comment_no_result_visit);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.latest_comments;
		
		// 客户回访
		mMessageCode = WQEventCode.HTTP_VisitGetMsgComm;		
		mGetListUrl = "/visit/msgcomm";
		mModelClazz = CommentMessage.class;
	}
	
	@Override
	protected SetBaseAdapter<CommentMessage> onCreateDataAdapter() {
		return new DisscussionAdapter(AbsMessageActivity.ViewHolder.class, R.layout.adapter_comment_msg_item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		// The instanceof test also rejects null, so any row that is not a CommentMessage gets only
		// the base click handling.
		Object item = parent.getItemAtPosition(position);
		if(item != null && item instanceof CommentMessage){
			CommentMessage msg = (CommentMessage) item;
			Bundle b = new Bundle();
			// The visit id goes under "reports_id", the key ClientVisitUtils.isSingleReports
			// checks, so the detail screen opens on that single report.
			b.putSerializable("reports_id", msg.visit_id);
			b.putSerializable("name", msg.visit_uname);
			SystemUtils.launchActivity(this,
					ClientVisitDetailTabActivity.class, b);
		}
	}
	
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		// Cleared only on success, so a failed refresh leaves the unread marker in place.
		if(event.isSuccess()){
			WQApplication.clearFunctionUnread("8");
		}
	}
	
	class DisscussionAdapter extends SimpleSetBaseAdapter<CommentMessage>{
		
		public DisscussionAdapter(Class<?> clazz,int layoutId) {
			super(clazz,layoutId);
		}

		@Override
		protected void init(View convertView, CommentMessage d) {
			// The view tag must be an AbsMessageActivity.ViewHolder or this cast throws; the
			// company field shows the client name.
			AbsMessageActivity.ViewHolder holder = (AbsMessageActivity.ViewHolder) convertView.getTag();
			XApplication.setBitmap(holder.mImageViewAvatar, d.avatar, R.drawable.avatar_user);
			holder.mTextViewName.setText(d.uname);
			holder.mTextViewTime.setText(DateFormatUtils.formatBarsYMdHm(d.time));
			holder.mTextViewContent.setText(d.content);
			holder.mTextViewCompany.setText(d.cli_name);
		}

	}
}

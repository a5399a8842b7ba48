/*
 * Shows one task summary above its paged comments and lets the user comment, reply and delete. A
 * SectionAdapter stacks a one-item TaskSummaryAdapter in reply mode over the comment adapter.
 * Refresh and load-more send the summary id and task id to "/task/finishdet", and the runner
 * returns the summary, a page of comments and a page marker. A summary with empty summarize text
 * shows the no-result view and hides the input bar; otherwise it replaces the header item and its
 * id becomes mSummaId. mReplyId is the reply target: empty for a plain comment, a comment id for a
 * reply, or "-1" after tapping the summary's reply label.
 */
package com.garbenor.waiqing.ui.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.LookPhotosActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.BaseCommentActivity;
import com.garbenor.waiqing.ui.Comment;
import com.garbenor.waiqing.ui.CommentAdapter;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class TaskSummaryLeaderSingleActivity extends BaseCommentActivity<Comment> implements OnChildViewClickListener{
	
	private TaskSummaryLeaderActivity.TaskSummaryAdapter mTaskSummaryAdapter;
	private boolean mIsShowTitle;
	private String mSummaId;
	/**
	 * lunch puts no "taskid" extra, so screens opened through it send a null task id.
	 */
	private String mTaskId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read before super.onCreate, because onInitAttribute reads mIsShowTitle to
		// build the title.
		mIsShowTitle = getIntent().getBooleanExtra("showtitle", false);
		mSummaId = getIntent().getStringExtra("summaid");
		mTaskId = getIntent().getStringExtra("taskid");
		super.onCreate(savedInstanceState);
		if(!mIsShowTitle){
			setNoResultTextId(R.string.task_summary_no_result);
		}
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskSummaryDetail, new GetSummaryDetailRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskSummaryComment, new CommentRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskSummaryDel, new CommentDelRunner());
		// Without a summary id, "0" is sent on refresh, the no-result view is shown and the input
		// bar is hidden.
		if(TextUtils.isEmpty(mSummaId)){
			mSummaId = "0";
			showNoResultView();
			mViewInput.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.task_activity_summary;
		if(mIsShowTitle){
			ba.mTitleText = getString(R.string.task_summary_whose,getIntent().getStringExtra("name"));
		}
	}
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sectionAdapter = new SectionAdapter();
		// This activity receives reply-label taps in onChildViewClicked and photo taps in
		// onItemClick.
		mTaskSummaryAdapter = new TaskSummaryLeaderActivity.TaskSummaryAdapter(this,this,this,TaskSummaryLeaderActivity.TaskSummaryAdapter.SHOW_REPLY);
		sectionAdapter.addSection(mTaskSummaryAdapter);
		// mSetAdapter is assigned here so the comment list the base class manages is the same
		// instance as the second section.
		mSetAdapter = onCreateSetAdapter();
		sectionAdapter.addSection(mSetAdapter);
		return sectionAdapter;
	}
	
	@Override
	protected SetBaseAdapter<Comment> onCreateSetAdapter() {
		return new CommentAdapter(this).setBigMode(true);
	}
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_TaskSummaryDetail,mSummaId,mTaskId);
	}
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_TaskSummaryDetail,mSummaId,mTaskId);
	}
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess()){
			// The summary is found by type rather than index. GetSummaryDetailRunner adds it
			// first.
			TaskSummaryLeaderActivity.TaskSummary ts = event.findReturnParam(TaskSummaryLeaderActivity.TaskSummary.class);
			if(TextUtils.isEmpty(ts.summarize)){
				showNoResultView();
				if (mViewInput.getVisibility() == View.VISIBLE) {
					mViewInput.setVisibility(View.GONE);
				}
			}else{
				mTaskSummaryAdapter.replaceAllItem(ts);
				// The server's id replaces mSummaId, so later comments and deletes target it,
				// including when it started as "0".
				mSummaId = ts.getId();
				hideNoResultView();
				if (mViewInput.getVisibility() == View.GONE) {
					mViewInput.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		super.onHandleXHttpException(event, e);
		if(event.getEventCode() == WQEventCode.HTTP_TaskSummaryDetail){
			showYesNoDialog(getString(R.string.ok),null,e.getMessage(), 0, null,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TaskSummaryLeaderSingleActivity.this.finish();
				}
			});
		}
	}
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if(eventCode == WQEventCode.HTTP_TaskSummaryComment){
			if(event.isSuccess()){
				// CommentRunner returns the new Comment at index 0. After appending it, the input
				// is reset and mReplyId is emptied so the next send is a plain comment.
				Comment comment = (Comment)event.getReturnParamAtIndex(0);
				mSetAdapter.addItem(comment);
				mEdtTalk.setText(null);
				mEdtTalk.setHint(R.string.clientvisit_comment_hint);
				mReplyId = "";
				mInputMethodManager.hideSoftInputFromWindow(mEdtTalk.getWindowToken(), 0);
			}
		}else if(eventCode == WQEventCode.HTTP_TaskSummaryDel){
			if(event.isSuccess()){
				// Index 1 is the comment id, matching pushEvent(HTTP_TaskSummaryDel, mSummaId,
				// comment id). The break stops the for-each right after the removal, which would
				// otherwise fail on the next iteration.
				String comm_id = (String)event.getParamAtIndex(1);
				mSetAdapter.removeItemById(comm_id);
				for(Comment comment : mItems){
					if(comment.getId().equals(comm_id)){
						mItems.remove(comment);
						break;
					}
				}
			}
		}
	}
	@Override
	protected void onSendBtnClicked(String content) {
		super.onSendBtnClicked(content);
		// The parameter order summa id, content, reply id matches the indices CommentRunner reads.
		pushEvent(WQEventCode.HTTP_TaskSummaryComment,mSummaId,content,mReplyId);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId) {
		super.onItemClick(aAdapterView, aView, aPosition, aId);
		Object tag = aAdapterView.getTag();
		if(tag != null && tag instanceof TaskSummaryLeaderActivity.TaskSummary){
			TaskSummaryLeaderActivity.TaskSummary taskSummary = (TaskSummaryLeaderActivity.TaskSummary)tag;
			Object obj = aAdapterView.getItemAtPosition(aPosition);
			if(obj != null && obj instanceof String){
				String url = (String)obj;
				LookPhotosActivity.launch(this, url,(ArrayList<String>)taskSummary.pics);
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		// Delete and reply labels in comment rows carry their Comment as the tag. Other views go
		// to the base handler.
		if(v.getId() == R.id.tvDelete){
			final Comment comment = (Comment)v.getTag();
			showYesNoDialog(R.string.dialog_delete_msg, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
								// Only the positive button sends the delete request.
								pushEvent(WQEventCode.HTTP_TaskSummaryDel, mSummaId,comment.getId());
							}
						}
					});
		}else if(v.getId() == R.id.tvReply){
			Comment comment = (Comment)v.getTag();
			mEdtTalk.setHint(getString(R.string.clientvisit_reply_hint,comment.uname));
			mReplyId = comment.getId();
			mEdtTalk.requestFocus();
			// Flag 2 is InputMethodManager.SHOW_FORCED.
			mInputMethodManager.showSoftInput(mEdtTalk, 2);
		}else{
			super.onClick(v);
		}
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object obj, int action,
			View view) {
		if(obj != null && obj instanceof TaskSummaryLeaderActivity.TaskSummary){
			TaskSummaryLeaderActivity.TaskSummary taskSummary = (TaskSummaryLeaderActivity.TaskSummary)obj;
			mEdtTalk.setHint(getString(R.string.clientvisit_reply_hint,taskSummary.uname));
			// "-1" marks a reply to the summary itself. CommentRunner sends it as comm_id because
			// it is not empty.
			mReplyId = "-1";
			mEdtTalk.requestFocus();
			mInputMethodManager.showSoftInput(mEdtTalk, 2);
		}
	}
	
	public static void lunch(Activity activity,String id,boolean isShowTitle,String name){
		Intent intent = new Intent(activity,TaskSummaryLeaderSingleActivity.class);
		intent.putExtra("summaid", id);
		intent.putExtra("showtitle", isShowTitle);
		intent.putExtra("name", name);
		activity.startActivity(intent);
	}
	
	
	/**
	 * Returns the summary, the parsed "list" comments and a page marker, in that order. The
	 * summary is built from the top-level response object.
	 */
	public static class GetSummaryDetailRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String)event.getParamAtIndex(0);
			String task_id = (String)event.getParamAtIndex(1);
			RequestParams params = new RequestParams();
			params.add("id", id);
			params.add("task_id", task_id);
			addOffset(params, event);
			JSONObject jo = doPost(event, "/task/finishdet", params);
			event.addReturnParam(new TaskSummaryLeaderActivity.TaskSummary(jo));
			event.addReturnParam(JsonParseUtils.parseArrays(jo,"list", Comment.class));
			event.addReturnParam(new HttpPageParam(jo));
			event.setSuccess(true);
		}	
	}
	
	public static class CommentRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			String summa_id = (String)event.getParamAtIndex(0);
			String content = (String)event.getParamAtIndex(1);
			String comm_id = (String)event.getParamAtIndex(2);
			RequestParams params = new RequestParams();
			params.add("summa_id", summa_id);
			params.add("content", content);
			// An empty or null reply id omits comm_id, which posts a plain comment.
			if(!TextUtils.isEmpty(comm_id)){
				params.add("comm_id", comm_id);
			}
			JSONObject jo = doPost(event, "/task/addsummacomm", params);
			event.addReturnParam(new Comment(jo));
			event.setSuccess(true);
		}	
	}
	public static class CommentDelRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			String summa_id = (String)event.getParamAtIndex(0);
			String comm_id = (String)event.getParamAtIndex(1);
			RequestParams params = new RequestParams();
			params.add("summa_id", summa_id);
			params.add("comm_id", comm_id);
			// The response body is not read. The event succeeds once doPost returns without
			// throwing.
			doPost(event, "/task/delsummacomm", params);
			event.setSuccess(true);
		}	
	}
}

/*
 * Shows a pull-to-refresh, pageable list of finished-task summaries for one task, fetched from
 * "/task/finishlist". onCreate reads the task id and registers GetSummaryListRunner. Refresh and
 * load-more both push the same event code with that id. The runner returns the finish count, the
 * parsed summaries and a page marker, in that order, and the count is written to a tab label.
 * TaskSummaryAdapter draws each summary with its avatar, text, photo grid and a mode-dependent
 * label. Label taps reach onChildViewClicked and open the single-summary screen; photo taps reach
 * onItemClick and open the photo viewer.
 */
package com.garbenor.waiqing.ui.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.LookPhotosActivity;
import com.garbenor.common.SimplePullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.ui.CopyHelper;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskSummaryLeaderActivity extends SimplePullToRefreshActivity<TaskSummaryLeaderActivity.TaskSummary> 
			implements OnChildViewClickListener{
	
	
	/**
	 * Task id from the "id" extra. It is the only event parameter on refresh and load-more, so the
	 * runner reads it at index 0.
	 */
	private String mId;
	private int mFinishNum;
	/**
	 * Label for the finish count. When hosted in a parent it is the tab's "tv" text view;
	 * otherwise it is a detached TextView, so setText still works but shows nothing.
	 */
	private TextView mTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getStringExtra("id");
		setNoResultTextId(R.string.task_summary_no_result);
		// Refresh and load-more push this event code, so its runner has to be registered for those
		// pushes to reach the server.
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskSummaryList, new GetSummaryListRunner());
		WUtils.initBottomTabUI(this);
		// The second child of the parent's viewTab layout must contain an R.id.tv TextView, or the
		// cast or lookup fails here.
		if(getParent() == null){
			mTextView = new TextView(this);
		}else{
			LinearLayout layout = (LinearLayout)getParent().findViewById(R.id.viewTab);
			mTextView = (TextView)layout.getChildAt(1).findViewById(R.id.tv);
		}
	}
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
	}
	@Override
	protected SetBaseAdapter<TaskSummary> onCreateSetAdapter() {
		// This activity serves as context, child-click listener and photo-item listener.
		// SHOW_REPLY_NUM makes each row show its comment count with a trailing arrow.
		return new TaskSummaryAdapter(this, this, this, TaskSummaryAdapter.SHOW_REPLY_NUM);
	}
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_TaskSummaryList,mId);
	}
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_TaskSummaryList,mId);
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess()){
			// Index 0 is the finish_num that GetSummaryListRunner adds first, as a boxed int, so
			// the Integer cast matches.
			mFinishNum = (Integer)event.getReturnParamAtIndex(0);
			mTextView.setText(getString(R.string.task_summary_num,mFinishNum));
		}
	}
	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		super.onHandleXHttpException(event, e);
		if(event.getEventCode() == WQEventCode.HTTP_TaskSummaryList){
			// A failed list request shows a dialog with only an OK button, and clicking it closes
			// this screen.
			showYesNoDialog(getString(R.string.ok),null,e.getMessage(), 0, null,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TaskSummaryLeaderActivity.this.finish();
				}
			});
		}
	}
	

	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object obj, int action,
			View view) {
		// obj is the summary that getView stored as the reply label's tag.
		if(obj != null && obj instanceof TaskSummary){
			TaskSummary taskSummary = (TaskSummary)obj;
			// Opens the detail screen with the summary id, a visible title and the author name. No
			// task id is passed through lunch.
			TaskSummaryLeaderSingleActivity.lunch(this,taskSummary.getId(),true,taskSummary.uname);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId) {
		super.onItemClick(aAdapterView, aView, aPosition, aId);
		// getView tags the photo grid with its row's summary, so the whole picture list can be
		// handed to the viewer along with the tapped URL.
		Object tag = aAdapterView.getTag();
		if(tag != null && tag instanceof TaskSummary){
			TaskSummary taskSummary = (TaskSummary)tag;
			Object obj = aAdapterView.getItemAtPosition(aPosition);
			if(obj != null && obj instanceof String){
				String url = (String)obj;
				// pics is created as an ArrayList in TaskSummary, which is what this cast relies
				// on.
				LookPhotosActivity.launch(this, url,(ArrayList<String>)taskSummary.pics);
			}
		}
	}
	
	
	private static class GetSummaryListRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String task_id = (String)event.getParamAtIndex(0);
			RequestParams params = new RequestParams();
			params.add("task_id", task_id);
			// Paging parameters come from the event, which lets one runner serve both refresh and
			// load-more.
			addOffset(params, event);
			JSONObject jo = doPost(event, "/task/finishlist", params);
			
			// Order matters: onOneRefreshEventEnd reads finish_num at index 0, and the summary
			// list and page marker follow it.
			event.addReturnParam(jo.getInt("finish_num"));
			event.addReturnParam(JsonParseUtils.parseArrays(jo,"list", TaskSummary.class));
			event.addReturnParam(new HttpPageParam(jo));
			event.setSuccess(true);
		}
		
	}
	/**
	 * One summary parsed from a JSON object. getString throws JSONException when "id" is missing,
	 * so the object is never built without an id.
	 */
	public static class TaskSummary extends IDObject{

		private static final long serialVersionUID = 1L;
		
		String uid;
		long time;
		String uname;
		String avatar;
		String summarize;
		String comm_num;
		/**
		 * Starts empty and is filled by parseStringArray. getView hides the photo grid while it
		 * stays empty.
		 */
		List<String> pics = new ArrayList<String>();
		/**
		 * Display text for time, formatted once at parse time after the fields are filled, so it
		 * uses the parsed time.
		 */
		String mTimeShow;
		public TaskSummary(JSONObject jo) throws JSONException{
			super(jo.getString("id"));
			JsonParseUtils.parse(jo, this);
			JsonParseUtils.parseStringArray(jo, "pics",pics);
			mTimeShow = DateFormatUtils.formatBarsYMdHm(time);
		}
	}
	
	private static class ViewHolder{
		@ViewInject(id = R.id.ivAvatar)
		ImageView mImageViewAvatar;
		@ViewInject(id = R.id.tvName)
		TextView mTextViewName;
		@ViewInject(id = R.id.tvTime)
		TextView mTextViewTime;
		@ViewInject(id = R.id.tvContent)
		TextView mTextViewContent;
		@ViewInject(id = R.id.gvPics)
		GridView mGridViewPic;
		@ViewInject(id = R.id.tvReply)
		TextView mTextViewReply;
	}
	
	/**
	 * Row adapter shared with TaskSummaryLeaderSingleActivity. mType selects what the bottom label
	 * shows, and the two listeners receive label and photo taps.
	 */
	protected static class TaskSummaryAdapter extends SetBaseAdapter<TaskSummary> implements View.OnClickListener{
		private Context context;
		private OnChildViewClickListener mChildViewClickListener;
		private AdapterView.OnItemClickListener mOnItemClickListener;
		
		/**
		 * "1" shows a reply action and "2" the comment count. Any other value falls through to the
		 * modify action.
		 */
		private String mType;
		public final static String SHOW_REPLY = "1";
		public final static String SHOW_REPLY_NUM = "2";
		public final static String SHOW_MODIFY = "3";
		
		public TaskSummaryAdapter(Context context,OnChildViewClickListener aOnChildViewClickListener,
				AdapterView.OnItemClickListener aOnItemClickListener,String aType) {
			this.context = context;
			mChildViewClickListener = aOnChildViewClickListener;
			mOnItemClickListener = aOnItemClickListener;
			mType = aType;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflation, view binding and setCopyable run only for new rows. Recycled rows reuse
			// the holder stored in their tag.
			if(convertView == null){
				convertView = SystemUtils.inflate(context, R.layout.task_adapter_tasksummaryleader);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				CopyHelper.setCopyable(holder.mTextViewContent);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			TaskSummary ts = (TaskSummary)getItem(position);
			XApplication.setBitmap(holder.mImageViewAvatar, ts.avatar, R.drawable.avatar_user);
			holder.mTextViewName.setText(ts.uname);
			holder.mTextViewTime.setText(ts.mTimeShow);
			holder.mTextViewContent.setText(ts.summarize);
			if(ts.pics.size() > 0){
				holder.mGridViewPic.setVisibility(View.VISIBLE);
				// Each bind gets a fresh PhotoAdapter. The grid's tag is set to this summary so
				// onItemClick can read its full picture list.
				PhotoAdapter adapter = new PhotoAdapter();
				holder.mGridViewPic.setAdapter(adapter);
				holder.mGridViewPic.setOnItemClickListener(mOnItemClickListener);
				holder.mGridViewPic.setTag(ts);
				adapter.addAll(ts.pics);
			}else{
				holder.mGridViewPic.setVisibility(View.GONE);
			}
			// mType must be non-null, since equals is called on it.
			if(mType.equals(SHOW_REPLY)){
				holder.mTextViewReply.setText(R.string.reply);
				holder.mTextViewReply.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.visit_comment_reply),
						null, null, null);
				holder.mTextViewReply.setCompoundDrawablePadding(SystemUtils.dipToPixel(context, 2));
			}else if(mType.equals(SHOW_REPLY_NUM)){
				holder.mTextViewReply.setText(context.getString(R.string.task_summary_reply_num,ts.comm_num));
				holder.mTextViewReply.setCompoundDrawablesWithIntrinsicBounds(null,null,
						context.getResources().getDrawable(R.drawable.gen_arrow_gray),null);
				holder.mTextViewReply.setCompoundDrawablePadding(SystemUtils.dipToPixel(context, 4));
			}else{
				holder.mTextViewReply.setText(R.string.task_summary_modify);
				holder.mTextViewReply.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.task_comment_edit),
						null, null, null);
				holder.mTextViewReply.setCompoundDrawablePadding(SystemUtils.dipToPixel(context, 2));
			}
			// The label's tag holds this row's summary, and onClick forwards that tag to the
			// child-view listener.
			holder.mTextViewReply.setOnClickListener(this);
			holder.mTextViewReply.setTag(ts);
			return convertView;
		}
		@Override
		public void onClick(View aV) {
			// The clicked view's id is passed as the action argument.
			mChildViewClickListener.onChildViewClicked(this, aV.getTag(), aV.getId(), aV);
		}
		/**
		 * Leaves exactly one item, the given summary, which the single-summary screen uses to show
		 * its header row.
		 */
		public void replaceAllItem(TaskSummary aTaskSummary) {
			mListObject.clear();
			mListObject.add(aTaskSummary);
			notifyDataSetChanged();
		}
	}
}

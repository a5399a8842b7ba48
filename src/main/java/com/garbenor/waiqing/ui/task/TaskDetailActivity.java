/*
 * Shows one task's details. The task passed in the intent fills the info rows and the leader and
 * worker grids. Leaders and sub-leaders also get a three-tab progress list of users who have not
 * viewed, not finished, or finished the task. Pull-down refresh pushes HTTP_TaskDetail, whose
 * GetRunner posts to /task/det and builds a new TaskDetail; updateBaseItem applies each detail to
 * the adapters. The progress list sends remind and chat clicks back through onChildViewClicked,
 * and TabAdapter decides which user list and state the shared mTaskProgressAdapter shows.
 */
package com.garbenor.waiqing.ui.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.DetailActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.PhotoTextAdapter;
import com.garbenor.waiqing.adapter.TabBaseAdapter;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.BaseItem;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class TaskDetailActivity extends DetailActivity {
	
	/**
	 * Task id taken from the starting detail; it is the parameter for refresh and the first
	 * parameter for notify.
	 */
	private String mId;
	private TaskDetail mDetail;
	/**
	 * Read once in onCreate, so later refreshes do not change the tab buttons or which sections
	 * onCreateAdapter built.
	 */
	private boolean mIsLeader;
	
	/**
	 * Shows the finished count. When embedded in a parent, it is the text view of the parent's
	 * second tab; otherwise it is a standalone TextView created here.
	 */
	private TextView mTextView;
	private TabAdapter mTabAdapter;
	private TaskFillActivity.WorkersAdapter mWorkersAdapter;
	private TaskFillActivity.WorkersAdapter mLeadersAdapter;
	private TaskProgressAdapter mTaskProgressAdapter;
	
	private SectionAdapter mSectionAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsHideViewFirstLoad(true);
		mDetail = (TaskDetail)getIntent().getSerializableExtra("detail");
		// With no detail in the intent, a detail holding only a random id lets the rest of
		// onCreate run before the activity finishes.
		boolean needfinish = false;
		if(mDetail == null){
			needfinish = true;
			try {
				JSONObject jo = new JSONObject();
				jo.put("id", UUID.randomUUID());
				mDetail = new TaskDetail(jo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// No refresh on create; the first display comes from the intent's detail through
		// updateBaseItem below.
		setIsCreateRefresh(false);
		mId = mDetail.getId();
		// onCreateAdapter reads mIsLeader and mDetail.is_sub_lead, so both must be set before the
		// adapters are built.
		mIsLeader = mDetail.is_lead;
		
		super.onCreate(savedInstanceState);
		if(needfinish){
			// finish() only schedules closing, so the steps below still run, using the random-id
			// detail.
			finish();
		}
		
		if(mIsLeader){
			// onTabButtonClicked matches these buttons by drawable, not by position.
			mTabButtonAdapter.addItem(R.string.delete,R.drawable.tab_btn_del);
			mTabButtonAdapter.addItem(R.string.modify,R.drawable.tab_btn_edit);
		}
		
		// Binds the fetch, delete (posting to /task/del) and notify event codes to their runners.
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskDetail, new GetRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskDelete, new SimpleDeleteRunner("/task/del"));
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskNotify, new TaskNotifyRunner());
		
		// Inside a parent activity, the label is the child at index 1 of the parent's viewTab
		// layout.
		if(getParent() == null){
			mTextView = new TextView(this);
		}else{
			LinearLayout tabWidget = (LinearLayout) getParent().findViewById(R.id.viewTab);
			mTextView = (TextView) tabWidget.getChildAt(1).findViewById(R.id.tv);
		}
		
		// First render uses the intent's detail, with no network call.
		updateBaseItem(mDetail);
		// end the first-load state shortly after the initial update
		postDelayed(new Runnable() {
			@Override
			public void run() {
				setIsHideViewFirstLoad(false);
				mPullToRefreshPlugin.onFirstLoadSuccess();
			}
		}, 10);
	}
	@Override
	public void onPullDownToRefresh() {
		// GetRunner reads mId as parameter 0.
		pushEventRefresh(WQEventCode.HTTP_TaskDetail, mId);
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Section order: info rows, spacer, leader grid, spacer, worker grid. For leaders or
		// sub-leaders, a progress header, spacer, tab strip and progress list follow. Both grids
		// use four columns and send item clicks to this activity.
		mSectionAdapter = new SectionAdapter();
		InfoItemAdapter infoAdapter = new InfoItemAdapter().setAutoAddTopBlack(true);
		infoAdapter.addDetailItem(R.string.task_describe);
		infoAdapter.addDetailItem(R.string.task_last_date);
		mSectionAdapter.addSection(infoAdapter);
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
				
		GridAdapterWrapper leaderAdapter = 
				new GridAdapterWrapper(mLeadersAdapter = new TaskFillActivity.WorkersAdapter(), 4);
		mLeadersAdapter.setIsAdd(false);
		leaderAdapter.setOnGridItemClickListener(this);
		mSectionAdapter.addSection(new WorkerGroupAdapter(this, leaderAdapter, false, R.string.task_people_zhipai));
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		
		GridAdapterWrapper workersAdapter = 
				new GridAdapterWrapper(mWorkersAdapter = new TaskFillActivity.WorkersAdapter(), 4);
		mWorkersAdapter.setIsAdd(false);
		workersAdapter.setOnGridItemClickListener(this);
		mSectionAdapter.addSection(new WorkerGroupAdapter(this, workersAdapter, false, 0));
		
		// Otherwise mTabAdapter and mTaskProgressAdapter stay null, which updateBaseItem and
		// TabAdapter.replaceAll check for.
		if(mIsLeader || mDetail.is_sub_lead){
			mSectionAdapter.addSection(new PhotoTextAdapter(R.string.task_progress));
			mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
			mSectionAdapter.addSection(mTabAdapter = new TabAdapter(this));
			mTaskProgressAdapter = new TaskProgressAdapter(this, mIsLeader);
			mSectionAdapter.addSection(mTaskProgressAdapter);
		}
		
		return mSectionAdapter;
	}
	
	@Override
	public void updateBaseItem(BaseItem bi) {
		super.updateBaseItem(bi);
		if(bi instanceof TaskDetail){
			mDetail = (TaskDetail)bi;
			TaskDetail detail = mDetail;
			// InfoItemAdapter finds the rows by the string-resource keys added in onCreateAdapter.
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.task_describe, detail.content);
			InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.task_last_date, detail.mEndTimeShow);
			// Both grids are replaced wholesale with the lists from the new detail.
			mWorkersAdapter.replaceAll(detail.taskUsers);
			mLeadersAdapter.replaceAll(detail.leadUser);
			
			// The tab adapter exists only if onCreateAdapter created it; calling setValue when the
			// tab adapter was not created would throw.
			if(mTabAdapter != null){
				mTabAdapter.setValue(detail);
			}
			
			// Checks the new detail's flags, not mIsLeader. For example, person_num "3" with
			// finish_num 2 formats task_summary_num with 2. For "1" or an empty value the label
			// keeps its previous text.
			if(detail.is_lead || detail.is_sub_lead){
				if(!TextUtils.isEmpty(detail.person_num) && !"1".equals(detail.person_num)){
					mTextView.setText(getString(R.string.task_summary_num, detail.finish_num));
				}
			}
		}
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item, int viewId, View v) {
		super.onChildViewClicked(adapter, item, viewId, v);
		if(item != null && item instanceof BaseUser){
			final BaseUser user = (BaseUser) item;
			// tvRemind and tvChat arrive from TaskProgressAdapter.onClick, which passes the
			// clicked view's id and its user tag.
			if(viewId == R.id.tvRemind){
				showYesNoDialog(R.string.yes,  R.string.no,R.string.task_dialog_remind_msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							// Parameter order is task id then user id, matching indexes 0 and 1 in
							// TaskNotifyRunner.
							pushEvent(WQEventCode.HTTP_TaskNotify, mId,user.getId());
						}
					}
				});
			}else if(viewId == R.id.tvChat){
				ActivityType.launchChatActivity(this, 1, user.getId(), user.getName());
			} 
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Only a successful notify is handled here; every event first goes to super.
		if(event.getEventCode() == WQEventCode.HTTP_TaskNotify && event.isSuccess()){
			mToastManager.show(R.string.task_remind_success);
		}
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		super.onTabButtonClicked(bi);
		// The buttons added in onCreate are identified by icon resource.
		if(bi.mIcon == R.drawable.tab_btn_edit){
			if(mDetail != null){
				TaskFillActivity.launch(this, mDetail);
			}
		}else if(bi.mIcon == R.drawable.tab_btn_del){
			if(mDetail != null){
				showYesNoDialog(R.string.dialog_delete_msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							// The task id is passed as the delete runner's parameter.
							pushEventSuccessFinish(WQEventCode.HTTP_TaskDelete, R.string.toast_delete_success, mDetail.getId());
						}
					}
				});
			}
		}
	}
	
	public static class GetRunner extends XHttpRunner{
		
		@Override
		public void onEventRun(Event event) throws Exception {
			// Index 0 is the task id; the optional Boolean is found by type rather than position.
			String id = (String) event.getParamAtIndex(0);
			Boolean is_view = event.findParam(Boolean.class);
			
			RequestParams params = new RequestParams();
			params.add("id", id);
			params.add("is_view", WUtils.booleanToHttpValue(is_view, true));
			// view_sub_lead is always sent as "1".
			params.add("view_sub_lead", "1");
			
			JSONObject jo = doPost(event, "/task/det", params);
			// Stores the requested id in the response so the new TaskDetail carries it, whatever
			// the server returns.
			jo.put("id", id);
			TaskDetail item = new TaskDetail(jo);
			
			event.addReturnParam(item);
			event.setSuccess(true);
		}
	}
	
	/**
	 * Inner class so it can reach the outer mTaskProgressAdapter. Tab indexes 0, 1 and 2 map to
	 * states 1, 2 and 3 and to the noView, will and finish lists.
	 */
	protected class TabAdapter extends TabBaseAdapter{

		public TaskDetail mTaskDetail;
		
		private TextView mStickyNotSee;
		private TextView mStickyToBeCompleted;
		private TextView mStickyCompleted;
		
		private TextView mTextViewNotSee;
		private TextView mTextViewToBeCompleted;
		private TextView mTextViewCompleted;
		
		public TabAdapter(Context context) {
			super(context);
			
			// Three identical tabs, each with a normal and a sticky view that updateTabNumber
			// keeps in sync.
			addTab(context, R.layout.storeplan_tab_textview);
			addTab(context, R.layout.storeplan_tab_textview);
			addTab(context, R.layout.storeplan_tab_textview);
			
			mTextViewNotSee = (TextView) getTabView(0);
			mTextViewToBeCompleted = (TextView) getTabView(1);
			mTextViewCompleted = (TextView) getTabView(2);
			
			mStickyNotSee = (TextView) getStickyTabView(0);
			mStickyToBeCompleted = (TextView) getStickyTabView(1);
			mStickyCompleted = (TextView) getStickyTabView(2);
			
			initTab();
		}
		
		/**
		 * With person_num "1" the tabs are hidden, and the first non-empty list is shown with the
		 * head line. For example, empty noView and one will user gives state 2. Otherwise the
		 * counts are refreshed and the current tab's list is reloaded; mCurrentTab -1 means no tab
		 * is chosen yet, so tab 0 is selected.
		 */
		public void setValue(TaskDetail detail){
			mTaskDetail = detail;
			if(mTaskDetail != null){
				if("1".equals(mTaskDetail.person_num)){
					setIsShow(false);
					if(mTaskDetail.noViewUsers.size() >0){
						replaceAll(mTaskDetail.noViewUsers, 1,true);
					}else if(mTaskDetail.willUsers.size() >0){
						replaceAll(mTaskDetail.willUsers, 2,true);
					}else{
						replaceAll(mTaskDetail.finishUsers, 3,true);
					}
				}else{
					setIsShow(true);
					updateTabNumber();
					if(mCurrentTab == -1){
						changeTab(0);
					}else if(mCurrentTab == 0){
						replaceAll(mTaskDetail.noViewUsers, 1);
					}else if(mCurrentTab == 1){
						replaceAll(mTaskDetail.willUsers, 2);
					}else if(mCurrentTab == 2){
						replaceAll(mTaskDetail.finishUsers, 3);
					}
				}
			}
		}
		
		public void updateTabNumber(){
			// Uses the application context because the adapter keeps none.
			Context context = XApplication.getApplication();
			mTextViewNotSee.setText(context.getString(R.string.task_not_see_num, mTaskDetail.noViewUsers.size()));
			mTextViewToBeCompleted.setText(context.getString(R.string.task_tobe_completed_num, mTaskDetail.willUsers.size()));
			mTextViewCompleted.setText(context.getString(R.string.task_completed_num, mTaskDetail.finishUsers.size()));
			
			// Sticky tabs copy the normal tabs' text.
			mStickyNotSee.setText(mTextViewNotSee.getText());
			mStickyToBeCompleted.setText(mTextViewToBeCompleted.getText());
			mStickyCompleted.setText(mTextViewCompleted.getText());
		}
		
		@Override
		protected void onTabChanged(int tabIndex) {
			super.onTabChanged(tabIndex);
			if(mTaskDetail != null){
				if(tabIndex == 0){
					replaceAll(mTaskDetail.noViewUsers, 1);
				}else if(tabIndex == 1){
					replaceAll(mTaskDetail.willUsers, 2);
				}else{
					replaceAll(mTaskDetail.finishUsers, 3);
				}
			}
		}
		
		/**
		 * The two-argument form always hides the head line.
		 */
		public void replaceAll(Collection<BaseUser> items,int states){
			if(mTaskProgressAdapter != null){
				mTaskProgressAdapter.replaceAll(items, states,false);
			}
		}
		
		public void replaceAll(Collection<BaseUser> items,int states,boolean isShowHeadLine){
			if(mTaskProgressAdapter != null){
				mTaskProgressAdapter.replaceAll(items, states,isShowHeadLine);
			}
		}
		
	}

	/**
	 * FinalActivity.initInjectedView fills these fields from the ViewInject ids.
	 */
	protected static class ViewHolder{
		@ViewInject(id=R.id.ivLine)
		public  ImageView mImageViewLine;
		
		@ViewInject(id=R.id.tvName)
		public  TextView mTextViewName;
		
		
		@ViewInject(id=R.id.tvRemind)
		public  TextView mTextViewRemind;
		
		@ViewInject(id=R.id.tvChat)
		public  TextView mTextViewChat;
	}
	
	/**
	 * Rows for one state at a time: mStates 1 is not seen, 2 is not finished, and any other value
	 * is finished.
	 */
	protected static class TaskProgressAdapter extends SetBaseAdapter<BaseUser> implements View.OnClickListener{

		/**
		 * Static, so the click listener and leader flag come in through the constructor.
		 */
		public TaskProgressAdapter(OnChildViewClickListener onChildViewClickListener,boolean isLeader) {
			mChildViewClickListener = onChildViewClickListener;
			mIsLeader = isLeader;
		}

		private OnChildViewClickListener mChildViewClickListener;
		private int mStates;
		private boolean mIsShowHeadLine;
		private boolean mIsLeader;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.task_completed_state_item);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			BaseUser user = (BaseUser) getItem(position);
			
			if(mIsShowHeadLine){
				holder.mImageViewLine.setVisibility(View.VISIBLE);
			}else{
				holder.mImageViewLine.setVisibility(View.GONE);
			}
			
			if(mStates == 1){
				holder.mTextViewName.setText(parent.getContext().getString(R.string.task_item_not_see, user.getName()));
				holder.mTextViewRemind.setVisibility(View.VISIBLE);
				holder.mTextViewChat.setVisibility(View.VISIBLE);
				// Listeners and user tags are set only in states 1 and 2. In other states the
				// buttons are GONE, so stale tags on recycled rows cannot be clicked.
				holder.mTextViewRemind.setOnClickListener(this);
				holder.mTextViewChat.setOnClickListener(this);
				holder.mTextViewRemind.setTag(user);
				holder.mTextViewChat.setTag(user);
			}else if(mStates == 2){
				holder.mTextViewName.setText(parent.getContext().getString(R.string.task_item_not_finish, user.getName()));
				holder.mTextViewRemind.setVisibility(View.VISIBLE);
				holder.mTextViewChat.setVisibility(View.VISIBLE);
				holder.mTextViewRemind.setOnClickListener(this);
				holder.mTextViewChat.setOnClickListener(this);
				holder.mTextViewRemind.setTag(user);
				holder.mTextViewChat.setTag(user);
			}else{
				holder.mTextViewName.setText(parent.getContext().getString(R.string.task_item_finish, user.getName()));
				holder.mTextViewRemind.setVisibility(View.GONE);
				holder.mTextViewChat.setVisibility(View.GONE);
			}
			
			// Runs last, so for non-leaders it hides both buttons whatever the state.
			if(!mIsLeader){
				holder.mTextViewRemind.setVisibility(View.GONE);
				holder.mTextViewChat.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * State and head-line flag are set before replaceAll, so rows drawn after it use the new
		 * mode.
		 */
		public <T extends BaseUser> void replaceAll(Collection<T> collection,int states,boolean isShowHeadLine) {
			mStates = states;
			mIsShowHeadLine = isShowHeadLine;
			replaceAll(collection);
		}
		
		@Override
		public void onClick(View v) {
			// Passes the row's user tag and the view id to the listener, which branches on
			// tvRemind or tvChat.
			mChildViewClickListener.onChildViewClicked(this, v.getTag(), v.getId(), v);
		}
	}
	
	/**
	 * Parses the same JSON as Task, then again with JsonParseUtils for its own fields. Each user
	 * array is filled only when its key is present, so missing keys leave an empty list.
	 */
	public static class TaskDetail extends TaskActivity.Task{
		private static final long serialVersionUID = 1L;

		public TaskDetail(JSONObject jo) throws JSONException {
			super(jo);
			JsonParseUtils.parse(jo, this);
			if(jo.has("lead_user")){
				JsonParseUtils.parseArrays(jo, leadUser, "lead_user", BaseUser.class);
			}
			if(jo.has("task_user")){
				JsonParseUtils.parseArrays(jo, taskUsers, "task_user",BaseUser.class);
			}
			if(jo.has("no_view")){
				JsonParseUtils.parseArrays(jo, noViewUsers, "no_view",BaseUser.class);
			}
			if(jo.has("will")){
				JsonParseUtils.parseArrays(jo, willUsers, "will",BaseUser.class);
			}
			if(jo.has("finish")){
				JsonParseUtils.parseArrays(jo, finishUsers, "finish",BaseUser.class);
			}
			// end_time is formatted once here for display.
			mEndTimeShow = DateFormatUtils.formatCharacterYMdHm(end_time);
		}

		/**
		 * Field initializers run after super(jo) and before the constructor body, so these lists
		 * exist when parseArrays fills them.
		 */
		List<BaseUser> leadUser = new ArrayList<BaseUser>();
		List<BaseUser> taskUsers = new ArrayList<BaseUser>();
		List<BaseUser> noViewUsers = new ArrayList<BaseUser>();
		List<BaseUser> willUsers = new ArrayList<BaseUser>();
		List<BaseUser> finishUsers = new ArrayList<BaseUser>();
		
		public String mEndTimeShow;
		
		public String summa_id;
		public boolean is_lead;
		public boolean is_sub_lead;
	}
	
	/**
	 * Posts task_id and uid to /task/notice and ignores the response body. Success is set only if
	 * doPost returns without throwing.
	 */
	private static class TaskNotifyRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String) event.getParamAtIndex(0);
			String uid = (String) event.getParamAtIndex(1);
			
			RequestParams rp = new RequestParams();
			rp.add("task_id", id);
			rp.add("uid", uid);
			
			doPost(event, "/task/notice", rp);
			
			event.setSuccess(true);
		}
		
	}
}

/*
 * Lets the user create a task or edit an existing one by filling in a description, a deadline and
 * a set of workers, then submits it as an add or modify HTTP event. onCreate registers AddRunner
 * for both event codes, declares the three info items and, when a task is passed in, preloads
 * their values. onCreateAdapter builds the sectioned list, whose last section is a four-column
 * worker grid backed by WorkersAdapter. The worker FindResult and WorkersAdapter are kept in step:
 * setInfoItemLaunchInfoResult copies any user list into the adapter, and deleting a cell rebuilds
 * the result. On submit, each item is turned into HTTP fields by its registered provider.
 */
package com.garbenor.waiqing.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.choose.SubordinateActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.ChooseTimeInfoItemLaunchProvider;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TaskFillActivity extends FillActivity{
	
	/**
	 * Assigned in onCreateAdapter, not in onCreate; the worker preset in onCreate expects it to be
	 * set by the time super.onCreate returns.
	 */
	private WorkersAdapter mWorkersAdapter;
	
	/**
	 * String resource ids that double as info item keys; setInfoItemLaunchInfoResult compares its
	 * id argument with the resolved string of mInfoItemTaskWorkerId.
	 */
	private int mInfoItemTaskDescribeId = R.string.task_describe;
	private int mInfoItemTaskLastDateId = R.string.task_last_date;
	private int mInfoItemTaskWorkerId = R.string.task_worker;
	
	/**
	 * Server id of the task being edited; set only when a task was passed in, and sent as "id" on
	 * modify.
	 */
	private String mId;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A task passed as "data" selects edit mode and prefills the description, the deadline
        // and, for a TaskDetail, the workers.
        final TaskActivity.Task t = (TaskActivity.Task)getIntent().getSerializableExtra("data");
    	
        super.onCreate(savedInstanceState);
        
        mEventManager.registerEventRunner(WQEventCode.HTTP_TaskAdd, new AddRunner());
        mEventManager.registerEventRunner(WQEventCode.HTTP_TaskModify, new AddRunner());
        
        mTabButtonAdapter.addItem(R.string.submit, R.drawable.tab_btn_done);
        
        addInfoItemLaunchInfo(mInfoItemTaskDescribeId, EditActivity.class);
        final TaskChooseTimeInfoItemLaunchProvider chooseTimeProvider = new TaskChooseTimeInfoItemLaunchProvider();
        addInfoItemLaunchInfoEx(mInfoItemTaskLastDateId, chooseTimeProvider, false);
        // The worker item has no launch activity; workers are picked through the grid cells
        // instead, see onGridItemClicked.
        addInfoItemLaunchInfo(mInfoItemTaskWorkerId, null);
        
        // A deadline whose time is 0 counts as empty, not only a missing one.
        registerEmptyChecker(mInfoItemTaskLastDateId,new TimeEmptyCheker());
        
        if(t == null){
        	final String defId = getIntent().getStringExtra("id");
        	if(!TextUtils.isEmpty(defId)){
	        	final String defName = getIntent().getStringExtra("name");
	        	// The preset worker is built as a one-entry list so that the grid and the worker
	        	// FindResult, whose object holds that list for WorkFindResultToHttpProvider, show
	        	// the same user.
	        	JSONObject jo = new JSONObject();
	        	try{
		        	jo.put("uid", defId);
		        	jo.put("name", defName);
		        	BaseUser user = new BaseUser(jo);
		        	List<BaseUser> users = new ArrayList<BaseUser>();
		        	users.add(user);
		        	mWorkersAdapter.replaceAll(users);
		        	final FindActivity.FindResult result = WUtils.buildIdAndNameFindResult(users);
		        	result.object = (Serializable) users;
		        	setInfoItemLaunchInfoResult(mInfoItemTaskWorkerId, result);
		        	
		        	mReadDraft = false;
	        	}catch(Exception e){}
        	}
        }else{
        	mId = t.getId();
	        setInfoItemLaunchInfoResult(mInfoItemTaskDescribeId, 
	        		new FindActivity.FindResult(t.content, t.content));
	        setInfoItemLaunchInfoResult(mInfoItemTaskLastDateId, 
	        		chooseTimeProvider.buildFindResult(t.end_time));
	        // Only a TaskDetail carries taskUsers; a plain Task leaves the worker item unset.
	        if(t instanceof TaskDetailActivity.TaskDetail){
		    	List<BaseUser> bus = ((TaskDetailActivity.TaskDetail)t).taskUsers;
		        FindActivity.FindResult result = WUtils.buildIdAndNameFindResult(bus);
		        result.object = (Serializable) bus;
		    	setInfoItemLaunchInfoResult(mInfoItemTaskWorkerId, result);
	        }
        }
        
        registerInfoItemIdToHttpConvertProvider(mInfoItemTaskDescribeId, new FillActivity.SimpleFillFindResultToHttpValueProvider("content"));
        registerInfoItemIdToHttpConvertProvider(mInfoItemTaskLastDateId, new FillActivity.SimpleFillFindResultToHttpValueProvider("end_time"));
        registerInfoItemIdToHttpConvertProvider(mInfoItemTaskWorkerId, new WorkFindResultToHttpProvider());
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
    	super.onInitAttribute(ba);
    	ba.mTitleTextStringId = R.string.task_add;
    }
    
    public static void launch(Activity activity,TaskDetailActivity.TaskDetail task){
		Intent intent = new Intent(activity,TaskFillActivity.class);
		if(task != null){
			intent.putExtra("data", task);
		}
		activity.startActivity(intent);
	}
    
    @Override
    public ListAdapter onCreateAdapter() {
    	mSectionAdapter = new SectionAdapter();
    	mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
    	final InfoItemAdapter adapter = new InfoItemAdapter();
    	adapter.addMustFitItem(mInfoItemTaskDescribeId);
    	adapter.addMustFitItem(mInfoItemTaskLastDateId);
    	mSectionAdapter.addSection(adapter);
    	mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
    	
    	// Four columns; with setIsAdd(true) the grid ends with an add cell, plus a remove cell
    	// once there is at least one worker.
    	final GridAdapterWrapper gridAdapter = new GridAdapterWrapper(
    			mWorkersAdapter = new WorkersAdapter(), 4);
    	mWorkersAdapter.setIsAdd(true);
    	mWorkersAdapter.setOnChildViewClickListener(this);
    	gridAdapter.setOnGridItemClickListener(this);
    	mSectionAdapter.addSection(new WorkerGroupAdapter(this, gridAdapter, true,0));
    	
    	return mSectionAdapter;
    }
    
    @Override
    public void setInfoItemLaunchInfoResult(String id, FindActivity.FindResult result) {
    	super.setInfoItemLaunchInfoResult(id, result);
    	// Any worker result whose object holds a user list is mirrored into the grid, whichever
    	// code set it; a result without an object leaves the grid unchanged.
    	if(id.equals(getString(mInfoItemTaskWorkerId)) && result.object != null){
	    		try {
					@SuppressWarnings("unchecked")
					List<BaseUser> users = (List<BaseUser>) result.object;
					mWorkersAdapter.replaceAll(users);
				} catch (Exception e) {
				}
    	}
    }
    
    @Override
    public void onChildViewClicked(BaseAdapter adapter, Object item,
    		int viewId, View view) {
    	if(item != null && item instanceof BaseUser){
    		final BaseUser bu = (BaseUser) item;
        	// Removal rebuilds the worker result from the remaining users in a new ArrayList, then
        	// calls checkInfoItemEmpty so the required-item check sees the smaller list.
        	if(viewId == R.id.ivDel){
        		mWorkersAdapter.removeItem(bu);
        		final FindActivity.FindResult result = WUtils.buildIdAndNameFindResult(mWorkersAdapter.getAllItem());
    			result.object = new ArrayList<BaseUser>(mWorkersAdapter.getAllItem());
        		setInfoItemLaunchInfoResult(mInfoItemTaskWorkerId, result);
        		checkInfoItemEmpty();
        	}
    	}else{
    		super.onChildViewClicked(adapter, item, viewId, view);
    	}
    }
    
    @Override
    protected void onInfoItemClicked(InfoItemAdapter.InfoItem item, View view) {
    	if(!item.equals(mInfoItemTaskWorkerId)){
    		super.onInfoItemClicked(item, view);
    	}
    }
    
    @Override
    public void onGridItemClicked(GridAdapterWrapper gaw, View v, int position) {
    	// With 3 workers getCount is 5: cells 0-2 are users, 3 (count-2) is add and 4 (count-1) is
    	// remove. With no workers getCount is 1, so count-2 is -1 and never matches; the single
    	// cell at 0 falls to the count-1 branch and, because getRealCount is 0, opens the chooser
    	// instead of toggling edit mode.
    	if(position == mWorkersAdapter.getCount() - 2){//+
    		launchWorkerChoose();
    	}else if(position == mWorkersAdapter.getCount() - 1){//-
    		if(mWorkersAdapter.getRealCount() == 0){
    			launchWorkerChoose();
    		}else{
    			// Toggles the delete badges on every user cell; setIsEdit redraws the grid.
    			mWorkersAdapter.setIsEdit(!mWorkersAdapter.mIsEdit);
    		}
    	}else{
    		super.onGridItemClicked(gaw, v, position);
    	}
    }
    
    /**
     * Passes the current worker result as "data" and uses the worker item's request code, so the
     * chosen list comes back to that item.
     */
    protected void launchWorkerChoose() {
    	final Bundle b = new Bundle();
    	b.putString("id", getString(R.string.task_choose_workers));
    	b.putString("name", getString(R.string.task_choose_workers));
    	b.putSerializable("data", getFindResult(mInfoItemTaskWorkerId));
    	b.putBoolean("add_cancel", true);
    	b.putBoolean("departselect", true);
        SystemUtils.launchActivityForResult(
        		this, 
        		SubordinateActivity.class, 
        		b,
        		getInfoItemLaunchInfoRequestCode(mInfoItemTaskWorkerId));
	}
    
    @Override
    protected void onSubmitTabButtonClicked() {
    	// Modify reuses the same provider-built fields and adds the stored task id; both paths
    	// show the same success toast.
    	if(isModify()){
    		final HashMap<String, String> map = buildHttpValuesByFillProvider();
    		map.put("id", mId);
    		pushEventSuccessFinish(WQEventCode.HTTP_TaskModify, R.string.toast_fill_success, map);
    	}else{
    		pushEventSuccessFinish(WQEventCode.HTTP_TaskAdd, R.string.toast_fill_success,
    			buildHttpValuesByFillProvider());
    	}
    }

    private static class AddRunner extends XHttpRunner {
		
		@Override
		public void onEventRun(Event event) throws Exception {
			// Both codes post to /task/add with send_im set to 1; the only difference in the
			// request is the "id" field that a modify carries.
			final RequestParams params = new RequestParams(event.findParam(HashMap.class));
			params.add("send_im", "1");
			final JSONObject jo = doPost(event,"/task/add", params);
			if(event.getEventCode() == WQEventCode.HTTP_TaskModify){
				// The response gets the request's id, so the TaskDetail return param carries the
				// edited task's id, which TaskDetailTabActivity compares to decide whether to
				// rebuild.
				jo.put("id", XHttpRunner.getUrlParams(params, "id"));
			}
			// Seconds by integer division of the millisecond clock, e.g. 12345 ms gives 12.
			jo.put("create_time", System.currentTimeMillis()/1000);
			
			// A Task and a TaskDetail are both built from the same JSON, so listeners can look up
			// either type with findReturnParam.
			event.addReturnParam(new TaskActivity.Task(jo));
			event.addReturnParam(new TaskDetailActivity.TaskDetail(jo));
			
			event.setSuccess(true);
		}
	}
    
    private static class TaskChooseTimeInfoItemLaunchProvider extends ChooseTimeInfoItemLaunchProvider{

    	public TaskChooseTimeInfoItemLaunchProvider(){
    		super(null,true);
    	}
    	
    	@Override
    	public String getTimeShow(long time) {
    		return DateFormatUtils.formatCharacterYMdHm(time);
    	}
    	
    	/**
    	 * The chooser's minimum time is always XApplication.getFixSystemTime(), whatever result is
    	 * passed.
    	 */
    	@Override
    	public long getMinTime(FindActivity.FindResult result) {
    		return XApplication.getFixSystemTime();
    	}
    }
    
    private static class TimeEmptyCheker implements FillActivity.EmptyChecker{

    	@Override
		public boolean onCheckEmpty(FillActivity activity, FindActivity.FindResult fr) {
    		return fr == null || ChooseTimeInfoItemLaunchProvider.getTimeByFindResult(fr) == 0;
		}
    }
    
    /**
     * Grid data for the worker section; when mIsAdd is set, getCount adds trailing action cells
     * that are not items, while getRealCount gives the number of users alone.
     */
    static class WorkersAdapter extends SetBaseAdapter<BaseUser> implements View.OnClickListener{

    	public boolean mIsAdd;
    	public boolean mIsEdit;
    	
    	private OnChildViewClickListener mOnChildViewClickListener;
    	
    	public void setIsAdd(boolean b){
    		mIsAdd = b;
    	}
    	
    	public void setOnChildViewClickListener(OnChildViewClickListener l){
    		mOnChildViewClickListener = l;
    	}
    	
    	public void setIsEdit(boolean b){
    		mIsEdit = b;
    		notifyDataSetChanged();
    	}
    	
    	@Override
    	public int getCount() {
    		if(mIsAdd){
    			final int realCount = super.getCount();
    			return realCount > 0 ? realCount + 2 : realCount + 1;
    		}else{
    			return super.getCount();
    		}
    	}
    	
    	public int getRealCount(){
    		return super.getCount();
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		if(convertView == null){
    			convertView = SystemUtils.inflate(parent.getContext(), R.layout.task_adapter_executor);
    		}
    		final ImageView mImageViewAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
        	final TextView mTextViewName = (TextView) convertView.findViewById(R.id.tvName);
        	// The delete badge carries the user as its tag, and its clicks go through onClick to
        	// the OnChildViewClickListener, which is TaskFillActivity here.
        	final View viewDel = convertView.findViewById(R.id.ivDel);
        	viewDel.setOnClickListener(this);
        	
        	// Positions are laid out against the real count: users first, then add at size, then
        	// remove at size + 1; with no users only the add cell at 0 exists. Action cells hide
        	// the badge, so a stale tag left on a recycled view cannot be clicked.
        	final int size = super.getCount();
        	if(size == 0){
        		if(position == size){
        			mTextViewName.setText(R.string.add);
        			viewDel.setVisibility(View.GONE);
        			XApplication.setBitmap(mImageViewAvatar, null, R.drawable.gen_table_add);
        		}
        	}else{
        		if(position == size + 1){
        			mTextViewName.setText(R.string.remove);
        			XApplication.setBitmap(mImageViewAvatar, null, R.drawable.gen_table_remove);
        			viewDel.setVisibility(View.GONE);
        		}else if(position == size){
        			mTextViewName.setText(R.string.add);
        			viewDel.setVisibility(View.GONE);
        			XApplication.setBitmap(mImageViewAvatar, null, R.drawable.gen_table_add);
        		}else{
        			final BaseUser bu = (BaseUser) getItem(position);
        			viewDel.setTag(bu);
        			if(bu.isDept()){
        				XApplication.setBitmap(mImageViewAvatar, null, R.drawable.default_contacts_organization);
        			}else{
        				XApplication.setBitmap(mImageViewAvatar, bu.avatar, R.drawable.avatar_user);
        			}
        			mTextViewName.setText(bu.getName());
        			// Badges show only in edit mode, which the remove cell toggles.
        			viewDel.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
        		}
        	}
    		return convertView;
    	}

		@Override
		public void onClick(View v) {
			if(mOnChildViewClickListener != null){
				// The view id lets the listener tell the delete badge, R.id.ivDel, from other
				// child views.
				mOnChildViewClickListener.onChildViewClicked(this, v.getTag(), v.getId(), v);
			}
		}
    	
    }
    
    private static class WorkFindResultToHttpProvider implements FillActivity.FillFindResultToHttpValueProvider{

		@SuppressWarnings("unchecked")
		@Override
		public void findResultToHttpValue(String itemId, FindActivity.FindResult result,
				HashMap<String, String> mapValues) {
			final StringBuffer sbUser = new StringBuffer();
			final StringBuffer sbDepart = new StringBuffer();
			// Departments and users are split into dept_id and uid as comma-joined ids with the
			// trailing comma dropped; e.g. users 7 and 9 plus department 3 give uid "7,9" and
			// dept_id "3", and an empty list gives empty strings for both. result.object is
			// expected to hold the worker List<BaseUser>.
			for (final BaseUser bu : (List<BaseUser>)result.object) {
				if(bu.isDept()){
					sbDepart.append(bu.getId()).append(",");
				}else{
					sbUser.append(bu.getId()).append(",");
				}
			}
			mapValues.put("uid", sbUser.length() > 0 ? sbUser.substring(0, sbUser.length()-1) : "");
			mapValues.put("dept_id", sbDepart.length() > 0 ? sbDepart.substring(0, sbDepart.length()-1) : "");
		}
    }
}

/*
 * Edits an existing task summary. launch passes the summary, the task id and a leader list as
 * extras, and onCreate prefills the summary text row and photos from the summary, then requests
 * the device location. Submitting pushes HTTP_TaskSummaryModify, handled by
 * TaskSummaryStaffActivity.AddRunner, with the task id, the edited text, the photo JSON array and
 * the summary's id. The screen finishes on success.
 */
package com.garbenor.waiqing.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

public class TaskSummaryDetailActivity extends FillPhotoActivity{

	/**
	 * Request code for the EditActivity screen that edits the summary text row.
	 */
	private final int RequestCode_Summary = 1000;
	
	private TaskSummaryLeaderActivity.TaskSummary mTaskSummary;
	private String mTaskId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDelayUploadWhenLocationEmpty = false;
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskSummaryModify, 
				new TaskSummaryStaffActivity.AddRunner());
		
		mTabButtonAdapter.addItem(R.string.submit, R.drawable.tab_btn_done);
		
		mTaskId = getIntent().getStringExtra("taskid");
		mTaskSummary = (TaskSummaryLeaderActivity.TaskSummary) getIntent().getSerializableExtra("tasksummary");
		// Without a summary there is nothing to edit, so the screen closes; the else branch keeps
		// the prefill from reading a null summary.
		if(mTaskSummary == null){
			finish();
		}else{
			addInfoItemLaunchInfo(R.string.task_summary,EditActivity.class,
					RequestCode_Summary,false,
					new FindActivity.FindResult(mTaskSummary.summarize,mTaskSummary.summarize));
			replacePhotos(mTaskSummary.pics);
			XLocationManager.requestGetLocation(this);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.task_summary;
	}
	
	public static void launch(Activity activity,TaskSummaryLeaderActivity.TaskSummary ts,String taskid,List<BaseUser> leades){
		Intent intent = new Intent(activity,TaskSummaryDetailActivity.class);
		intent.putExtra("tasksummary", ts);
		intent.putExtra("taskid", taskid);
		// leades must be non-null, since it is copied into an ArrayList before being stored as an
		// extra.
		intent.putExtra("leades", new ArrayList<BaseUser>(leades));
		activity.startActivity(intent);
	}
	
	@Override
    public ListAdapter onCreateAdapter() {
		super.onCreateAdapter();
		// A 14 dp spacer, converted to pixels, comes before the summary row.
		mSectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
		InfoItemAdapter ia = new InfoItemAdapter();
		ia.addMustFitItem(R.string.task_summary);
		ia.setOnChildViewClickListener(this);
		
		mSectionAdapter.addSection(ia);
		addPhotoAdapterSet(mSectionAdapter, false, false);
		return mSectionAdapter;
	}
	
	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		return true;
	}

	@Override
	protected void pushAddEvent() {
	}

	@Override
	protected void pushModifyEvent() {
		String summarize = getSummary();
		org.json.JSONArray pics = buildPhotoJsonArray();
		pushEventSuccessFinish(WQEventCode.HTTP_TaskSummaryModify, 
				R.string.toast_modify_success, mTaskId, summarize,pics,mTaskSummary.getId());
	}
	
	protected String getSummary(){
		FindActivity.FindResult f = getFindResult(R.string.task_summary);
		// Returns an empty string when the row has no result.
		return f == null ? "":f.getId();
	}

	@Override
	protected void deletePhotoDraft() {
	}

	@Override
	public String getWaterMaskType() {
		return getString(R.string.task_summary);
	}

	@Override
	public boolean isModify() {
		return true;
	}
}

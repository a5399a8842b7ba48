/*
 * Lets a staff member write and submit a summary for a task (text plus photos), or view an
 * existing summary with its comment thread, depending on whether a "summaid" extra is present.
 * With no summary id the screen shows a fill form with draft and submit tab buttons, prefilled
 * from a locally stored TaskDraft when one exists. With an id it shows a pull-to-refresh detail
 * view and a comment bar. Network work runs as events whose runners are registered in onCreate,
 * and results come back through onOneRefreshEventEnd, onBottomLoadEventEnd and onEventRunEnd. A
 * successful add stores the returned id and switches the same screen into detail mode. mReplyId is
 * shared by the reply tap, the send button and keyboard hiding.
 */
package com.garbenor.waiqing.ui.task;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.LookPhotosActivity;
import com.garbenor.core.BaseActivity.BaseAttribute;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.FillPhotoActivity;
import com.garbenor.waiqing.activity.FindActivity.FindResult;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.Comment;
import com.garbenor.waiqing.ui.CommentAdapter;
import com.garbenor.waiqing.ui.PhotoDraftManager;
import com.garbenor.waiqing.ui.PhotoDraftManager.PhotoCopyer;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.task.TaskDetailActivity.TaskDetail;
import com.garbenor.waiqing.ui.task.TaskSummaryLeaderActivity.TaskSummary;
import com.garbenor.waiqing.ui.task.TaskSummaryLeaderActivity.TaskSummaryAdapter;
import com.garbenor.waiqing.ui.task.TaskSummaryLeaderSingleActivity.CommentDelRunner;
import com.garbenor.waiqing.ui.task.TaskSummaryLeaderSingleActivity.CommentRunner;
import com.garbenor.waiqing.ui.task.TaskSummaryLeaderSingleActivity.GetSummaryDetailRunner;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskSummaryStaffActivity extends FillPhotoActivity implements View.OnClickListener, OnChildViewClickListener{

	@ViewInject(id=R.id.btnBack)
    View mBtnBack;
	@ViewInject(id=R.id.btnSend)
    View mBtnSend;
	@ViewInject(id=R.id.viewTalk)
	View mViewTalk;
	@ViewInject(id=R.id.etTalk)
	EditText mEdtTalk;
	
	@ViewInject(id=R.id.viewInput)
    View mViewInput;
	
	/**
	 * Request code that tags the summary editor launch, so its result is routed back to the
	 * summary info item.
	 */
	final private int RequestCode_Summary = 1000;
	
	private SectionAdapter mDetailAdapter;
	private SectionAdapter mFillAdapter;

	private String mId;
	private String mSummaId;
	private InputMethodManager mInputMethodManager;
	private CommentAdapter mCommentAdapter;
	private String mReplyId;
	/**
	 * Draft loaded for this task id in fill mode, or null; later reused when saving and deleted
	 * after a successful add.
	 */
	private TaskDraft mTaskDraft;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The ids are read before super.onCreate, so any overridden hook the base setup calls
		// already sees them; onCreateAdapter branches on mSummaId.
		mId = getIntent().getStringExtra("id");
		mSummaId = getIntent().getStringExtra("summaid");
		
		super.onCreate(savedInstanceState);
		mDelayUploadWhenLocationEmpty = false;
		
		// Detail, comment and delete use the leader screen's runners; add uses the local
		// AddRunner. Modify only gets a listener here, and its result is handled in onEventRunEnd.
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskSummaryDetail, new GetSummaryDetailRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskSummaryComment, new CommentRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskSummaryDel, new CommentDelRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_TaskSummaryAdd, new AddRunner());
		addAndManageEventListener(WQEventCode.HTTP_TaskSummaryModify);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Views must be injected before the listener calls below, or the fields are still null.
		FinalActivity.initInjectedView(this);
		mBtnBack.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);
		mTabButtonAdapter.addItem(R.string.clientvisit_save_draft, R.drawable.tab_btn_draft);
		mTabButtonAdapter.addItem(R.string.submit, R.drawable.tab_btn_done);
		// An empty summary id means fill mode: there is nothing to refresh yet, and the tab
		// buttons replace the comment bar.
		if(TextUtils.isEmpty(mSummaId)){
			disableRefresh();
			
			mTabButtonListView.setVisibility(View.VISIBLE);
			mViewTalk.setVisibility(View.GONE);
		}else{
			// Detail mode refreshes on create, which pushes HTTP_TaskSummaryDetail through
			// onPullDownToRefresh.
			setIsCreateRefresh(true);
			enableRefresh();
			
			mTabButtonListView.setVisibility(View.GONE);
			mViewTalk.setVisibility(View.VISIBLE);
		}
		
		if(TextUtils.isEmpty(mSummaId)){
			// Drafts are keyed by task id. The summary text is used as both the id and the display
			// string of the FindResult, which matches how getSummary reads it back.
			mTaskDraft = XDB.getInstance().readById(mId, TaskDraft.class, true);
			if(mTaskDraft != null){
				addInfoItemLaunchInfo(R.string.task_summary, EditActivity.class, RequestCode_Summary, 
						false, new FindResult(mTaskDraft.summary,mTaskDraft.summary));
				replacePhotos(mTaskDraft.photos);
				// Recomputes the submit button state from the prefilled fields.
				checkInfoItemEmpty();
			}else{
				addInfoItemLaunchInfo(R.string.task_summary, EditActivity.class, RequestCode_Summary);
				mReadDraft = false;
				// Without a draft the required summary is empty, so submit starts disabled.
				mTabButtonAdapter.setEnableItem(R.string.submit, false);
			}
			
			// A location is requested only in fill mode.
			XLocationManager.requestGetLocation(this);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute attr) {
		super.onInitAttribute(attr);
		attr.mActivityLayoutId = R.layout.task_activity_summary;
	}
	
	// A touch outside the comment bar hides the soft keyboard
	public boolean dispatchTouchEvent(MotionEvent ev){
		// Only a finger-down is tested. The bar's visible rect is moved to its on-screen origin so
		// it can be compared with raw screen coordinates. For example, with a bar at y 1700 to
		// 1820, a touch at y 1750 keeps the keyboard and a touch at y 900 calls setCommentMode.
		// The event is always passed on.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			final int x = (int) ev.getRawX();
            final int y = (int) ev.getRawY();
            
            boolean bHide = true;
            Rect r = new Rect();
            int[] location = new int[2];
            mViewTalk.getGlobalVisibleRect(r);
            mViewTalk.getLocationOnScreen(location);
            r.offsetTo(location[0], location[1]);
            if(r.contains(x, y)){
            	bHide = false;
            }
            
            if(bHide){
            	setCommentMode();
            }
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// The outer adapter holds an optional fill section and then the detail section. In fill
		// mode the detail section stays empty until a summary exists and is refreshed.
		mSectionAdapter = new SectionAdapter();
		
		if(TextUtils.isEmpty(mSummaId)){
			mFillAdapter = new SectionAdapter();
			// The fill section is a 14dp spacer, the required summary item, and the photo
			// adapters.
			mFillAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(this, 14)));
			
			InfoItemAdapter infoAdapter = new InfoItemAdapter();
			infoAdapter.addMustFitItem(R.string.task_summary);
			infoAdapter.setOnChildViewClickListener(this);
			mFillAdapter.addSection(infoAdapter);
			
			addPhotoAdapterSet(mFillAdapter, false,false);
			
			mSectionAdapter.addSection(mFillAdapter);
		}
		
		mDetailAdapter = new SectionAdapter();
		mTaskSummaryAdapter = new TaskSummaryAdapter(this,this,this,"3");
		mDetailAdapter.addSection(mTaskSummaryAdapter);
		
		mCommentAdapter = new CommentAdapter(this).setBigMode(true);
		mDetailAdapter.addSection(mCommentAdapter);
		
		mSectionAdapter.addSection(mDetailAdapter);
		return mSectionAdapter;
	}
	
	@Override
	public void setInfoItemLaunchInfoResult(String id, FindResult result) {
		super.setInfoItemLaunchInfoResult(id, result);
		
		// A null result (for example, a cancelled edit) changes nothing. Otherwise the form is
		// marked changed and the displayed summary text is updated.
		if(result != null){
			mReadDraft = false;
			InfoItemAdapter.updateInfoItem(mFillAdapter, id, result.showString);
		}
	}
	
	@Override
	public void onBackPressed() {
		setCommentMode();
		super.onBackPressed();
	}
	
	/**
	 * Runs only when a keyboard was actually hidden. An empty input also drops the reply target,
	 * so the next send is a top-level comment; typed text keeps the target.
	 */
	private void setCommentMode(){
		if(mInputMethodManager.hideSoftInputFromWindow(mEdtTalk.getWindowToken(), 0)){
			if(TextUtils.isEmpty(mEdtTalk.getText())){
				mEdtTalk.setHint(R.string.clientvisit_comment_hint);
				mReplyId = "";
			}
		}
	}
	
	@Override
	public void onPullDownToRefresh() {
		// Refresh and load-more send the same event with the summary id. A refresh replaces the
		// summary and its comments, while load-more appends comments.
		pushEventRefresh(WQEventCode.HTTP_TaskSummaryDetail, mSummaId);
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_TaskSummaryDetail,mSummaId);
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess()){
			TaskSummary ts = event.findReturnParam(TaskSummary.class);
			// The summary adapter is cleared before replacing, so the refreshed summary is the
			// only item.
			mTaskSummaryAdapter.clear();
			mTaskSummaryAdapter.replaceAllItem(ts);
			List<Comment> items = event.findReturnParam(List.class);
			mCommentAdapter.replaceAll(items);
		}
	}

	@Override
	public void onBottomLoadEventEnd(Event event) {
		super.onBottomLoadEventEnd(event);
		if(event.isSuccess()){
			List<Comment> items = event.findReturnParam(List.class);
			mCommentAdapter.addAll(items);
		}
	}
	
	@Override
	protected void onHandleXHttpException(Event event, XHttpException exception) {
		super.onHandleXHttpException(event, exception);
		// A failed detail load leaves nothing to show, so the dialog's button closes the screen.
		if(event.getEventCode() == WQEventCode.HTTP_TaskSummaryDetail){
			showYesNoDialog(getString(R.string.ok), null, exception.getMessage(), 0, null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == WQEventCode.HTTP_TaskSummaryComment){
			if(event.isSuccess()){
				// On a posted comment, the new comment is appended, the input and reply target are
				// reset, and the keyboard is closed.
				Comment comment = (Comment)event.getReturnParamAtIndex(0);
				mCommentAdapter.addItem(comment);
				mEdtTalk.setText(null);
				mEdtTalk.setHint(R.string.clientvisit_comment_hint);
				mReplyId = "";
				mInputMethodManager.hideSoftInputFromWindow(mEdtTalk.getWindowToken(), 0);
			}
		}else if(code == WQEventCode.HTTP_TaskSummaryDel){
			if(event.isSuccess()){
				// Index 1 is the comment id, matching the parameter order pushed from the delete
				// dialog.
				String comm_id = (String)event.getParamAtIndex(1);
				mCommentAdapter.removeItemById(comm_id);
			}
		}else if(code == WQEventCode.HTTP_TaskSummaryAdd){
			if(event.isSuccess()){
				// After a successful add, the draft is removed and the returned id is adopted.
				// Because mSummaId is now set, onCreateAdapter builds no fill section, and the
				// screen takes the detail-mode layout before loading.
				deletePhotoDraft();
				
				TaskSummary ts = event.findReturnParam(TaskSummary.class);
				mSummaId = ts.getId();
				
				setAdapter(null);
				mFillAdapter.clear();
				resetAdapter();
				enableRefresh();
				mTabButtonListView.setVisibility(View.GONE);
				mViewTalk.setVisibility(View.VISIBLE);
				
				startRefresh();
			}
		}else if(code == WQEventCode.HTTP_TaskSummaryModify){
			if(event.isSuccess()){
				startRefresh();
			}
		}
	}
	
	@Override
	protected void deletePhotoDraft() {
		PhotoDraftManager.deleteDraft(mTaskDraft);
	}

	@Override
	protected boolean onCheckFillChange() {
		// Once a summary exists there is no form whose unsaved changes need checking.
		if(!TextUtils.isEmpty(mSummaId)){
			return false;
		}
		
		return super.onCheckFillChange();
	}
	
	protected List<BaseUser> getLeades(){
		// Requires the "detail" extra. Returns the task's leaders, or an empty list when the
		// current user is the lead.
		TaskDetail td = (TaskDetail)getIntent().getSerializableExtra("detail");
		return !td.is_lead ? td.leadUser : Collections.<BaseUser>emptyList();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if(id == R.id.btnBack){
			finish();
		}else if(id == R.id.btnSend){
			// Input is trimmed, and blank text sends nothing. mReplyId is null until its first
			// reset, "" after a reset, or a comment id after a reply tap.
			final String content = mEdtTalk.getText().toString().trim();
			if(!TextUtils.isEmpty(content)){
				pushEvent(WQEventCode.HTTP_TaskSummaryComment, mSummaId,content,mReplyId);
			}
		}else if(id == R.id.tvDelete){
			// The comment adapter puts the Comment in the clicked view's tag.
			final Comment comment = (Comment) v.getTag();
			showYesNoDialog(R.string.dialog_delete_msg, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						pushEvent(WQEventCode.HTTP_TaskSummaryDel, mSummaId, comment.getId());
					}
				}
			});
		}else if(id == R.id.tvReply){
			final Comment comment = (Comment) v.getTag();
			// The hint names the user being replied to, and the keyboard is forced open on the
			// input.
			mEdtTalk.setHint(getString(R.string.clientvisit_reply_hint, comment.uname));
			mReplyId = comment.getId();
			
			mEdtTalk.requestFocus();
			mInputMethodManager.showSoftInput(mEdtTalk, InputMethodManager.SHOW_FORCED);
		}
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		Object tag = parent.getTag();
		// A TaskSummary tag on the parent marks the summary's photo grid. The clicked String item
		// opens the photo viewer at that picture, with all of the summary's pictures.
		if(tag != null && tag instanceof TaskSummary){
			TaskSummary ts = (TaskSummary) tag;
			Object item = parent.getItemAtPosition(position);
			if(item != null && item instanceof String){
				LookPhotosActivity.launch(this, (String)item, (ArrayList)ts.pics);
			}
		}
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item, int viewId, View v) {
		super.onChildViewClicked(adapter, item, viewId, v);
		if(item != null && item instanceof TaskSummary){
			TaskSummary ts = (TaskSummary) item;
			// Tapping the summary opens its detail screen with the task id and the leaders from
			// getLeades.
			TaskSummaryDetailActivity.launch(this,ts,mId, getLeades());
		}
	}
	
	private TaskSummaryAdapter mTaskSummaryAdapter;
	
	/**
	 * Serves both add and modify. Parameters are task id, summary text and photo JSONArray, plus
	 * the summary id at index 3 for modify only. Both post to the same path, and only modify sends
	 * "id". Null photos are sent as "".
	 */
	public static class AddRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			String task_id = (String)event.getParamAtIndex(0);
			String summarize = (String)event.getParamAtIndex(1);
			JSONArray photo = (JSONArray)event.getParamAtIndex(2);
			
			RequestParams params = new RequestParams();
			params.add("task_id", task_id);
			params.add("summarize", summarize);
			params.add("pics", photo == null ? "" : photo.toString());
			params.add("send_im", "1");
			
			if(event.getEventCode() == WQEventCode.HTTP_TaskSummaryModify){
				String id = (String)event.getParamAtIndex(3);
				params.add("id", id);
			}
			JSONObject jo = doPost(event, "/task/addsummarize", params);
			// The response is wrapped as a TaskSummary, which onEventRunEnd reads to get the new
			// id.
			event.addReturnParam(new TaskSummary(jo));
			event.setSuccess(true);
		}
	}
	
	/**
	 * Locally stored draft of an unsent summary, keyed by task id; photos starts as an empty list,
	 * not null.
	 */
	public static class TaskDraft extends IDObject implements PhotoDraftProtocol{
        
		private static final long serialVersionUID = 1L;
		
        public String summary;
        public List<String> photos = new ArrayList<String>();
        
        public TaskDraft(String id){
        	super(id);
        }

		@Override
		public List<String> getPics() {
			return photos;
		}

		@Override
		public void copyPhotos(PhotoCopyer copyer) {
			copyer.copy(photos);
		}
    }

	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		return true;
	}
	
	/**
	 * The summary text is stored as the FindResult id. Returns "" when it was never filled.
	 */
	protected String getSummary(){
		FindResult result = getFindResult(R.string.task_summary);
		return result == null ? "" : result.getId();
	}
	
	@Override
	protected void onDraftTabButtonClicked() {
		// The loaded draft is reused, or a new one is keyed by task id. Its summary and photo list
		// are overwritten with the current form, and photos are saved through PhotoDraftManager
		// before the database write.
		TaskDraft d = mTaskDraft;
		if(d == null){
			d = new TaskDraft(mId);
		}
		d.summary = getSummary();
		d.photos.clear();
		d.photos.addAll(getAllPhoto());
		PhotoDraftManager.savePhotos(d);
		XDB.getInstance().updateOrInsert(d, true);
	}

	@Override
	public boolean isModify() {
		return false;
	}

	@Override
	protected void pushAddEvent() {
		// The parameter order must match the indexes AddRunner reads. Add reads nothing at index
		// 3.
		pushEvent(WQEventCode.HTTP_TaskSummaryAdd, mId,getSummary(),buildPhotoJsonArray(),mTaskDraft);
	}

	@Override
	protected void pushModifyEvent() {
		
	}

	@Override
	public String getWaterMaskType() {
		return getString(R.string.task_summary);
	}
}

/*
 * Runs the approval part of a detail screen. It adds a status section and a suggestion section to
 * the shared section adapter. On each UI update it adds, shows or hides the agree, disagree,
 * modify, delete and chat tab buttons based on the current process detail. Button clicks open
 * confirm dialogs or a next-step dialog and then push the approve or delete event. AgreeRunner
 * posts the approval and updates the local process detail to match. onHandleEventEnd then calls
 * onUpdateUI again for the same item, and mDetail, set there, is the state most handlers read.
 */
package com.garbenor.waiqing.ui.approval;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQUserSharedPreferenceDefine;
import com.garbenor.waiqing.activity.DetailActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.choose.SingleChooseFromOrgActivity;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalProcessDetailHandler extends ActivityPlugin<DetailActivity> implements TextWatcher,DetailActivity.SetCustomFieldsPlugin,
		TabButtonClickActivityPlugin,View.OnClickListener,XBaseActivity.ActivityEventHandler,DetailActivity.UpdateUIActivityPlugin<ApprovalItemBase>{
	
	/**
	 * Supplies the approve and delete event codes, and the item sent as a parameter with each
	 * approve event.
	 */
	public interface ApprovalInterface{
		public int getApproveEventCode();
		public ApprovalItemBase getApprovalItem();
		public int getDeleteEventCode();
	}
	private SectionAdapter mSectionAdapter;
	
	private ApprovalStatusAdapter mStatusAdapter;
	private ApprovalSuggestionAdapter mSuggestionAdapter;
	private ApprovalInterface mApprovalInterface;
	
	private ApprovalProcessDetail mDetail;
	/**
	 * Set only by handleSuggestion. mIsSuggestionMustFit is true only when the field is both used
	 * and required, and it decides whether an empty suggestion disables agree and disagree.
	 */
	private boolean mIsSuggestionUse;
	private boolean mIsSuggestionMustFit;

	/**
	 * The chosen next approver. It is seeded from the stored default the first time the dialog is
	 * built, replaced by the chooser result, and saved back as the default when OK sends it.
	 */
	private FindActivity.FindResult mNextApproverFindResult;
	/**
	 * Makes sure the buttons are added only on the first onUpdateUI. Later calls, such as the one
	 * after an approve event ends, only show, hide or insert buttons.
	 */
	private boolean mIsTabButtonAdded;
	private View mViewChatTip;
	
	/**
	 * These injected views stay null until showApprovalDialog injects them from the dialog's decor
	 * view. selectChooseNext and the dialog branches of onClick need that to have happened.
	 */
	@ViewInject(id=R.id.btnOK)
	private View	mBtnOK;
	@ViewInject(id=R.id.tvName)
	private TextView	mTextViewNextUserName;
	@ViewInject(id=R.id.viewChooseNext)
	private View		mViewChooseNext;
	@ViewInject(id=R.id.viewEnd)
	private View		mViewEnd;
	private Dialog 		mApprovalDialog;
	
	/**
	 * Request code for the next-approver chooser, matched in onActivityResult.
	 */
	private int			RequestCode_ChooseNextApprover = 20000;
	
	/**
	 * Adds the status section before the suggestion section. The suggestion section starts hidden
	 * until the detail says the user must approve. Listening to the edit text lets typing
	 * re-enable the buttons. Registering for the approve code routes the end of that event to
	 * onHandleEventEnd.
	 */
	public ApprovalProcessDetailHandler(DetailActivity act,ApprovalInterface agi,SectionAdapter sa) {
		mSectionAdapter = sa;
		mStatusAdapter = new ApprovalStatusAdapter(act);
		mSectionAdapter.addSection(mStatusAdapter);
		
		mSuggestionAdapter = new ApprovalSuggestionAdapter(act);
		mSectionAdapter.addSection(mSuggestionAdapter);
		mSuggestionAdapter.setIsShow(false);
		mSuggestionAdapter.mEditText.addTextChangedListener(this);
		
		mApprovalInterface = agi;
		act.addAndManageEventListener(agi.getApproveEventCode());
		act.registerActivityEventHandler(agi.getApproveEventCode(), this);
		
		act.registerPlugin(this);
	}
	
	public void hideSuggestionAdapter(){
		mSuggestionAdapter.setIsShow(false);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each edit re-applies the required-suggestion rule to the agree and disagree buttons.
		checkSuggestionEmpty();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onUpdateUI(ApprovalItemBase item) {
		// If the item has no process detail, the UI is left as it was.
		mDetail = item.getProcessDetail();
		if(mDetail != null){
			mStatusAdapter.updateUI(mDetail);
			
			final TabButtonAdapter tba = mActivity.getTabButtonAdapter();
			if(mIsTabButtonAdded == false){
				mIsTabButtonAdded = true;
				
				// A user who must approve gets disagree and agree. Otherwise the submitter gets
				// the activity's edit buttons, or another user gets modify when the next approver
				// can be changed.
				if(mDetail.needSelfApproval()){
					tba.addItem(R.string.approval_disagree,R.drawable.tab_btn_disagree);
					tba.addItem(R.string.approval_agree,R.drawable.tab_btn_gree);
				}else{
					if(IMKernel.isLocalUser(mDetail.uid)){
						//本人提交的流程，添加删除和编辑按钮
						mActivity.addEditTabButton();
					}else if(mDetail.canModifyNextApprover()){
						tba.addItem(R.string.modify,R.drawable.tab_btn_edit);
					}
				}
				
				if(mStatusAdapter.isShow()){
					tba.addItem(R.string.approval_chat,R.drawable.tab_btn_chat);
				}
				
				// The chat tip is created at most once per handler. It is skipped once
				// closeChatTip has stored false under "directchattip".
				if(mViewChatTip == null && mStatusAdapter.isShow() && 
						WQUserSharedPreferenceDefine.getBoolValue("directchattip", true)){
					View v = SystemUtils.inflate(mActivity, R.layout.tip_chat);
					v.findViewById(R.id.ivClose).setOnClickListener(this);
					mViewChatTip = v;
					// The tip is 212dp wide and sits in the bottom-right corner, 48dp above the
					// bottom and 5dp from the right edge.
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(SystemUtils.dipToPixel(mActivity, 212), 
							FrameLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
					lp.bottomMargin = SystemUtils.dipToPixel(mActivity, 48);
					lp.rightMargin = SystemUtils.dipToPixel(mActivity, 5);
					mActivity.addContentView(v, lp);
				}
			}
			String status = mDetail.status;
			if("1".equals(status)){//已审批
				tba.hideItem(R.string.delete);
				tba.hideItem(R.string.modify);
				tba.hideItem(R.string.approval_agree);
				tba.hideItem(R.string.approval_disagree);
				hideSuggestionAdapter();
			}else if(IMKernel.isLocalUser(mDetail.uid)){//自己的审批
				if(mDetail.needSelfApproval()){//本人审批中
					tba.showItem(R.string.approval_agree);
					tba.showItem(R.string.approval_disagree);
					// The suggestion box appears only if the remark field is enabled.
					mSuggestionAdapter.setIsShow(mIsSuggestionUse);
				}else{//无需本人审批
					tba.hideItem(R.string.approval_agree);
					tba.hideItem(R.string.approval_disagree);
					//已拒绝或editmode==1时显示删除和编辑
					if("3".equals(status) || mDetail.editmode == 1){
						tba.showItem(R.string.delete);
						tba.showItem(R.string.modify);
					}else{
						tba.hideItem(R.string.delete);
						tba.hideItem(R.string.modify);
					}
					hideSuggestionAdapter();
				}
			}else{//别人提交的
				if(mDetail.needSelfApproval()){
					tba.showItem(R.string.approval_agree);
					tba.showItem(R.string.approval_disagree);
					mSuggestionAdapter.setIsShow(mIsSuggestionUse);
				}else{
					if(mDetail.canModifyNextApprover()){
						// Modify may be missing if the first pass added agree and disagree
						// instead. In that case they are removed and modify is inserted at
						// position 1.
						if(tba.findTabButtonInfo(R.string.modify) == null){
							tba.removeItemById(WUtils.getString(R.string.approval_agree));
							tba.removeItemById(WUtils.getString(R.string.approval_disagree));
							tba.insertItem(1,R.string.modify, R.drawable.tab_btn_edit);
						}
						tba.showItem(R.string.modify);
					}
					tba.hideItem(R.string.approval_agree);
					tba.hideItem(R.string.approval_disagree);
					
					hideSuggestionAdapter();
				}
			}
		}
	}
	
	public void closeChatTip(){
		if(mViewChatTip != null){
			mViewChatTip.setVisibility(View.GONE);
			// The stored false stops later screens from creating the tip. Nothing is stored if no
			// tip was shown.
			WQUserSharedPreferenceDefine.setBoolValue("directchattip", false);
		}
	}
	
	@Override
	public void onHandleSetCustomFields(List<CustomFields> listCustomFields,
			SectionAdapter sectionAdapter) {
		// Only the first system field named approve_remark is used. If there is none, the
		// suggestion stays unused and not required.
		for(CustomFields cf : listCustomFields){
			if(cf.is_system && "approve_remark".equals(cf.name)){
				handleSuggestionCustomFields(cf);
				
				break;
			}
		}
	}
	
	public void handleSuggestionCustomFields(CustomFields cf){
		handleSuggestion(cf.is_use,cf.is_must);
	}
	
	/**
	 * bMust only counts when bUse is true. The label turns the must-fit colour when the remark is
	 * required and gray otherwise. Visibility changes here only once a detail is loaded; before
	 * that, onUpdateUI applies it later.
	 */
	public void handleSuggestion(boolean bUse,boolean bMust){
		if(bUse){
			mIsSuggestionMustFit = bMust;
			if(mIsSuggestionMustFit){
				SystemUtils.setTextColorResId(mSuggestionAdapter.mTextView, R.color.must_fit_light);
			}else{
				SystemUtils.setTextColorResId(mSuggestionAdapter.mTextView, com.garbenor.library.R.color.gray);
			}
		}else{
			mIsSuggestionMustFit = false;
		}
		mIsSuggestionUse = bUse;
		checkSuggestionEmpty();
		if(mDetail != null){
			if(mDetail.needSelfApproval()){
				mSuggestionAdapter.setIsShow(bUse);
			}else{
				mSuggestionAdapter.setIsShow(false);
			}
		}
	}
	
	protected void checkSuggestionEmpty(){
		final TabButtonAdapter tba = mActivity.getTabButtonAdapter();
		// The tab adapter can be null before the activity has built it, and then nothing is
		// changed.
		if(tba != null){
			if(mIsSuggestionMustFit){
				// getSuggestion trims the text, so a remark of only spaces counts as empty and
				// keeps both buttons disabled.
				if(TextUtils.isEmpty(getSuggestion())){
					tba.setEnableItem(R.string.approval_agree, false);
					tba.setEnableItem(R.string.approval_disagree, false);
				}else{
					tba.setEnableItem(R.string.approval_agree, true);
					tba.setEnableItem(R.string.approval_disagree, true);
				}
			}else{
				tba.setEnableItem(R.string.approval_agree, true);
				tba.setEnableItem(R.string.approval_disagree, true);
			}
		}
	}
	
	/**
	 * Returns true only for modify on someone else's process whose next approver can be changed.
	 * Every other path returns false, even after showing a dialog.
	 */
	@Override
	public boolean onTabButtonClicked(TabButtonAdapter tba,
			TabButtonAdapter.TabButtonInfo tbi) {
		if(mDetail != null){
			if(tbi.getId().equals(WUtils.getString(R.string.modify))){
				// For the submitter's own process, modify is not handled here.
				if(IMKernel.isLocalUser(mDetail.uid)){
					return false;
				}else if(mDetail.canModifyNextApprover()){
					showApprovalDialog();
					return true;
				}
			}else if(tbi.getId().equals(WUtils.getString(R.string.approval_chat))){
				handleChatBtnClicked();
				closeChatTip();
			}else if(tbi.getId().equals(WUtils.getString(R.string.delete))){
				mActivity.showYesNoDialog(R.string.dialog_delete_msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							mActivity.pushEventSuccessFinish(mApprovalInterface.getDeleteEventCode(), 
									R.string.toast_delete_success, mDetail.id);
						}
					}
				});
			}else{
				if(tbi.getId().equals(WUtils.getString(R.string.approval_agree))){
					// On the last approval step, agree opens the next-step dialog so the user can
					// name another approver or end the process. Otherwise a plain confirm sends an
					// agree with no next approver.
					if(mDetail.isSelfLastApproval()){
						showApprovalDialog();
					}else{
						mActivity.showYesNoDialog(R.string.approval_dialog_agree, 
								new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_POSITIVE){
									mActivity.pushEvent(mApprovalInterface.getApproveEventCode(), 
											buildApprovalHttpValues(true, null),mApprovalInterface.getApprovalItem());
								}
							}
						});
					}
				}else if(tbi.getId().equals(WUtils.getString(R.string.approval_disagree))){
					mActivity.showYesNoDialog(R.string.approval_dialog_disagree, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
								mActivity.pushEvent(mApprovalInterface.getApproveEventCode(), 
										buildApprovalHttpValues(false, null),mApprovalInterface.getApprovalItem());
							}
						}
					});
				}
			}
		}
		return false;
	}
	
	/**
	 * The dialog is built once and reused, so later opens keep the previous selection and button
	 * state.
	 */
	private void showApprovalDialog(){
		if(mApprovalDialog == null){
			// The stored default approver is read by the id from ApprovalUtils, the same id that
			// OK writes to.
			DefaultNextApprover dna = XDB.getInstance().readById(
					ApprovalUtils.getDefaultNextApproverId(mActivity),DefaultNextApprover.class,true);
			if(dna != null){
				mNextApproverFindResult = dna.mFindResult;
			}
			
			mApprovalDialog = new Dialog(mActivity.getDialogContext(), R.style.dialog);
			mApprovalDialog.setContentView(R.layout.approval_dialog_next_step);
			
			// Injection has to come before the listener calls, because the fields are null until
			// it runs.
			FinalActivity.initInjectedView(this, mApprovalDialog.getWindow().getDecorView());
			mBtnOK.setOnClickListener(this);
			mViewEnd.setOnClickListener(this);
			mApprovalDialog.findViewById(R.id.viewChooseClick).setOnClickListener(this);
			mApprovalDialog.findViewById(R.id.ivChooseArrow).setOnClickListener(this);
			mApprovalDialog.findViewById(R.id.ivChooseCheck).setOnClickListener(this);
			mTextViewNextUserName.setOnClickListener(this);
			
			// OK stays disabled until a choice is made, unless a default approver preselects
			// choose-next.
			setOKBtnEnabled(false);
			if(mNextApproverFindResult != null){
				mTextViewNextUserName.setText(mNextApproverFindResult.showString);
				
				selectChooseNext();
			}
		}
		mApprovalDialog.show();
	}
	
	private void setOKBtnEnabled(boolean bEnabled){
		mBtnOK.setEnabled(bEnabled);
		if(bEnabled){
			ViewHelper.setAlpha(mBtnOK,1.0f);
		}else{
			ViewHelper.setAlpha(mBtnOK,0.5f);
		}
	}
	
	@Override
	public void onHandleEventEnd(Event event, XBaseActivity activity) {
		// Only successful events whose returned item is an IDObject with the current detail's id
		// refresh the screen, so events for other items are ignored.
		if(mDetail != null && event.isSuccess()){
			ApprovalItemBase ai = event.findReturnParam(ApprovalItemBase.class);
			if(ai != null && ai instanceof IDObject){
				if(TextUtils.equals(((IDObject) ai).getId(), mDetail.id)){
					onUpdateUI(ai);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.viewEnd:
			mViewChooseNext.setSelected(false);
			mViewEnd.setSelected(true);
			setOKBtnEnabled(true);
			break;
		case R.id.ivChooseArrow:
		case R.id.tvName:
			launchChooseNext();
			break;
		case R.id.viewChooseClick:
		case R.id.ivChooseCheck:
			// With no approver chosen yet, tapping choose-next opens the chooser instead of
			// selecting an empty option.
			if(mNextApproverFindResult == null){
				launchChooseNext();
			}else{
				selectChooseNext();
			}
			break;
		case R.id.btnOK:
			// If choose-next is selected but no approver is set, nothing is sent and the dialog
			// just closes.
			if(mViewChooseNext.isSelected()){
				if(mNextApproverFindResult != null){//选择了下一审批人
					mActivity.pushEvent(mApprovalInterface.getApproveEventCode(), 
							buildApprovalHttpValues(true, mNextApproverFindResult.getId()),mApprovalInterface.getApprovalItem());
					
					// The approver is saved as the default only after the event is pushed, so the
					// next dialog opens with them preselected.
					DefaultNextApprover dna = new DefaultNextApprover(ApprovalUtils.getDefaultNextApproverId(mActivity));
					dna.mFindResult = mNextApproverFindResult;
					XDB.getInstance().updateOrInsert(dna, true);
				}
			}else if(mViewEnd.isSelected()){//结束审批
				mActivity.showYesNoDialog(R.string.ok, com.garbenor.library.R.string.back, 
						R.string.approval_end_dialog_msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							mActivity.pushEvent(mApprovalInterface.getApproveEventCode(), 
									buildApprovalHttpValues(true, null),mApprovalInterface.getApprovalItem());
						}
					}
				});
			}
			// The dialog closes in every case, including while the end-process confirm is still
			// open.
			mApprovalDialog.dismiss();
			break;
		case R.id.ivClose:
			closeChatTip();
			break;
		}
	}
	
	/**
	 * The chooser gets the approver filter, the current choice as preselected data when there is
	 * one, and the string used as its id.
	 */
	protected void launchChooseNext(){
		Bundle b = new Bundle();
		ApproverFillHandler.buildLaunchChooseBundle(b);
		b.putSerializable("choose_user_filter", 
				new ApprovalChooseUserFilter());
		if(mNextApproverFindResult != null){
			b.putSerializable("data", mNextApproverFindResult);
		}
		b.putString("id", WUtils.getString(R.string.approval_choose_next_people));
		SystemUtils.launchActivityForResult(mActivity, SingleChooseFromOrgActivity.class, 
				b, RequestCode_ChooseNextApprover);
	}
	
	/**
	 * mDetail must be set. Agree sends type "3" when the next approver can be changed and "1"
	 * otherwise, and disagree sends "2". The remark is always included, even when it is empty.
	 */
	protected HashMap<String,String> buildApprovalHttpValues(boolean agree,String nextApproverId){
		HashMap<String, String> values = new HashMap<String, String>();
		if(agree){
			if(mDetail.canModifyNextApprover()){
				values.put("type", "3");
			}else{
				values.put("type", "1");
			}
		}else{
			values.put("type", "2");
		}
		values.put("id", mDetail.id);
		values.put("approve_remark", getSuggestion());
		// approval_id is sent only on agree with a non-empty id, and approval_name only when a
		// chosen approver exists.
		if(agree && !TextUtils.isEmpty(nextApproverId)){
			values.put("approval_id", nextApproverId);
			if(mNextApproverFindResult != null){
				values.put("approval_name", mNextApproverFindResult.showString);
			}
		}
		return values;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser leaves the previous choice and selection unchanged.
		if(requestCode == RequestCode_ChooseNextApprover
				&& resultCode == Activity.RESULT_OK){
			FindActivity.FindResult result = WUtils.getReturnFindResult(data);
			mNextApproverFindResult = result;
			// The name view is null if the dialog was never built.
			if(mTextViewNextUserName != null){
				mTextViewNextUserName.setText(result.showString);
			}
			selectChooseNext();
		}
	}
	protected void selectChooseNext(){
		mViewChooseNext.setSelected(true);
		mViewEnd.setSelected(false);
		setOKBtnEnabled(true);
	}
	
	protected void handleChatBtnClicked(){
		if(mDetail != null){
			String uid = mDetail.uid;
			String uname = mDetail.uname;
			BaseActivity context = mActivity;
			// The submitter chats with the last user of process_list at index 1. Others chat with
			// the last user of the step before the local user's, or with the submitter if there is
			// no earlier step.
			if(IMKernel.isLocalUser(uid)){
				ApprovalInfo ai = WUtils.getItem(1, mDetail.process_list);
				if(ai != null){
					IdAndName idn = WUtils.getLastItem(ai.user);
					if(idn != null){
						ActivityType.launchChatActivity(context,1,idn.id, idn.name);
					}
				}
			}else{
				ApprovalInfo ai = mDetail.getPrevApprovalInfo(IMKernel.getLocalUser());
				if(ai == null){
					ActivityType.launchChatActivity(context,1,uid, uname);
				}else{
					IdAndName idn = WUtils.getLastItem(ai.user);
					if(idn != null){
						ActivityType.launchChatActivity(context,1,idn.id, idn.name);
					}
				}
			}
		}
	}
	
	/**
	 * Trimmed remark text, used both for the empty check and for the request.
	 */
	public String getSuggestion(){
		return SystemUtils.getTrimText(mSuggestionAdapter.mEditText);
	}
	
	/**
	 * Adds send_im=1 to the event's parameter map and posts it. It then applies the same change to
	 * the item's process detail so the returned item matches the new state.
	 */
	public static class AgreeRunner extends XHttpRunner{
		private final String mUrl;
		
		public AgreeRunner(String url){
			mUrl = url;
		}
		
		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			params.add("send_im", "1");
			
			doPost(event, mUrl, params);
			// The event must carry the ApprovalItemBase. Its first waiting step receives the
			// remark, the new status and the time.
			ApprovalItemBase l = event.findParam(ApprovalItemBase.class);

			ApprovalProcessDetail apd = l.getProcessDetail();
			if(apd != null){
				ApprovalInfo ai = apd.getFirstWaitApproval();
				ai.remark = XHttpRunner.getUrlParams(params, "approve_remark");
				String type = XHttpRunner.getUrlParams(params, "type");
				String approval_id = XHttpRunner.getUrlParams(params, "approval_id");
				// Type "1" with no next approver marks the step "1", and sets the item to "1" only
				// if that step is the last. With a next approver it sets editmode 2 and appends a
				// pending step for them. Type "2" marks both the step and the item "3".
				if("1".equals(type)){
					ai.status = "1";
					if(TextUtils.isEmpty(approval_id)){
						if(ai == apd.getLastApprovalInfo()){
							l.setStatus("1");
						}
					}else{
						apd.editmode = 2;
						apd.process_list.add(
								buildApprovalInfo(approval_id, XHttpRunner.getUrlParams(params, "approval_name")));
					}
				}else if("2".equals(type)){
					ai.status = "3";
					l.setStatus("3");
				}else if("3".equals(type)){
					apd.removeLastApprovalInfo();
					if(TextUtils.isEmpty(approval_id)){
						l.setStatus("1");
					}else{
						apd.process_list.add(
								buildApprovalInfo(approval_id, XHttpRunner.getUrlParams(params, "approval_name")));
					}
				}
				// The time is stored in seconds, taken from the corrected system time in
				// milliseconds.
				ai.time = XApplication.getFixSystemTime() / 1000l;
			}
			// The item is returned even without a process detail, so onHandleEventEnd can match it
			// by id.
			event.addReturnParam(l);
			event.setSuccess(true);
		}
		
		/**
		 * Builds the JSON that ApprovalInfo parses: a one-user array with this id and name and a
		 * status of "2", the value used for the pending step appended after a next approver is
		 * chosen.
		 */
		private ApprovalInfo buildApprovalInfo(String id,String name)throws Exception{
			JSONObject jo = new JSONObject();
			JSONArray ja = new JSONArray();
			JSONObject joItem = new JSONObject();
			joItem.put("id", id);
			joItem.put("name",name);
			ja.put(joItem);
			jo.put("user", ja);
			jo.put("status", "2");
			return new ApprovalInfo(jo);
		}
	}
}

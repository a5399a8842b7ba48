/*
 * Lists reimbursement applications. onCreate registers a GET list runner for "/restitution/list"
 * under HTTP_Reimbursement, and both pull-to-refresh and load-more push that same event code with
 * buildHttpValues(). The screen is one SectionAdapter with three stacked sections: the add entry,
 * local drafts, then fetched items. The delete, modify, approve and add event codes are handed to
 * the base class bind methods. Each row's text comes from Reimbursement, which adds the type and
 * cost fields to ApplyItem.
 */
package com.garbenor.waiqing.ui.approval.reimburse;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalListActivity;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ReimburseActivity extends ApprovalListActivity<ReimburseActivity.Reimbursement>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The runner is given Reimbursement.class as the row type for the list it fetches.
		mEventManager.registerEventRunner(WQEventCode.HTTP_Reimbursement, new SimpleGetListRunner("/restitution/list", Reimbursement.class));
		
		bindTriggerDeleteEventCode(WQEventCode.HTTP_ReimbursementDelete);
		
		bindTriggerModifyEventCode(WQEventCode.HTTP_ReimbursementModify);
		// Approve is bound through the same modify trigger as edits, so an approval is handled
		// like a change to an existing row.
		bindTriggerModifyEventCode(WQEventCode.HTTP_ReimbursementApprove);
		
		bindTriggerAddEventCode(WQEventCode.HTTP_ReimbursementAdd,true);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.feiyong_baoxiao;
	}
	
	@Override
	public void onPullDownToRefresh() {
		// Refresh and load-more send identical event codes and parameters; only the push method
		// differs.
		pushEventRefresh(WQEventCode.HTTP_Reimbursement, buildHttpValues());
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_Reimbursement, buildHttpValues());
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Sections display in the order added: add row first, then drafts, then server items.
		SectionAdapter sectionAdapter = new SectionAdapter();
		sectionAdapter.addSection(mAddAdapter);
		// mSetAdapter must be assigned here, before it is added as the last section below.
		mSetAdapter = onCreateSetAdapter();
		
		// Drafts use a plain ApprovalSetAdapter, not ReimburseAdapter, so they skip the custom
		// type and info text set there.
		sectionAdapter.addSection(mDraftAdapter = new ApprovalSetAdapter<ReimburseDraft>());
		sectionAdapter.addSection(mSetAdapter);
		return sectionAdapter;
	}

	@Override
	protected int getAddAdapterTextId() {
		return R.string.reimbursement_add;
	}
	
	@Override
	protected SetBaseAdapter<Reimbursement> onCreateSetAdapter() {
		return new ReimburseAdapter();
	}
	
	/**
	 * ApplyItem's constructor runs first, then JsonParseUtils fills type and cost from the same
	 * JSON.
	 */
	static class Reimbursement extends ApplyItem{
		private static final long serialVersionUID = 1L;
		
		String type;
		String cost;
		
		public Reimbursement(JSONObject json) throws JSONException {
			super(json);
			// Parsing is tied to Reimbursement.class, so a ReimburseDraft built from JSON fills
			// these same fields.
			JsonParseUtils.parse(json, this, Reimbursement.class);
		}
		
		@Override
		public String getApplyInfo() {
			// Null or empty cost yields an empty string; otherwise the text is "¥ " followed by
			// WUtils.formatPrice(cost).
			return TextUtils.isEmpty(cost)?"":("¥ "+WUtils.formatPrice(cost));
		}
		
	}
	
	private static class ReimburseAdapter extends ApprovalSetAdapter<Reimbursement>{

		@Override
		protected void onUpdateView(Reimbursement item, AskLeaveActivity.ViewHolder holder,
				View convertView) {
			super.onUpdateView(item, holder, convertView);
			// When the user name is shown, it prefixes the amount, e.g. uname "A" gives "A,  ¥ "
			// plus the formatted cost.
			if(isShowUserName(item.uid)){
				holder.mTextViewType.setText(item.uname+",  "+item.getApplyInfo());
			}else{
				holder.mTextViewType.setText(item.getApplyInfo());
			}
			holder.mTextViewInfo.setText(item.getTypeContent());
		}
	}
}

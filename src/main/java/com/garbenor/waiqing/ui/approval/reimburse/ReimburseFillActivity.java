/*
 * Form for creating or editing a reimbursement. Add and modify both use ApprovalAddRunner on
 * "/restitution/adds" and differ only in event code and the mId passed on modify. Each detail
 * group gets three fill rows: a type picked in ReimburseTypeActivity and sent as "type_id", an
 * amount entered as an unsigned decimal and sent through the money provider, and an optional
 * explanation sent as "explain". The submit button opens a confirmation dialog listing the summary
 * items and one line per detail group before pushAddEvent or pushModifyEvent sends the form
 * values.
 */
package com.garbenor.waiqing.ui.approval.reimburse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemGroupAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.infoitem.displayer.MoneyInfoItemDisplayer;
import com.garbenor.waiqing.ui.MoneyFillFindResultToHttpValueProvider;
import com.garbenor.waiqing.ui.approval.ApprovalAddRunner;
import com.garbenor.waiqing.ui.approval.ApprovalFillActivity;
import com.garbenor.waiqing.ui.approval.EditNumberDecimalNoSignActivity;
import com.garbenor.waiqing.ui.approval.FeesApprovalFillActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class ReimburseFillActivity extends FeesApprovalFillActivity{
	
	private ApprovalFillActivity.SubmitInfoAdapter mSubmitTitleAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The second tab-button flag is true only when a photo draft exists.
		initTabButton(false, mPhotoDraft != null);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReimbursementAdd, new ApprovalAddRunner("/restitution/adds" , ReimburseActivity.Reimbursement.class));
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReimbursementModify, new ApprovalAddRunner("/restitution/adds" , ReimburseActivity.Reimbursement.class));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.reimbursement_fill;
	}
	
	@Override
	public InfoItemAdapter onCreateDetailInfoAdapter(InfoItemGroupAdapter.InfoItemGroup di) {
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		// Type and amount rows get the must_fit_light name color; the explanation row has no such
		// color and is the only one marked canEmpty.
		new FillActivity.FillItemBuilder(
				buildDetailInfoItem(di, R.string.reimbursement_type).nameColorResId(R.color.must_fit_light))
			.launchClass(ReimburseTypeActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("type_id"))
			.build(infoAdapter, this)
			;
		
		new FillActivity.FillItemBuilder(
				buildDetailInfoItem(di, R.string.reimbursement_quota).nameColorResId(R.color.must_fit_light))
			.launchClass(EditNumberDecimalNoSignActivity.class)
			.httpProvider(new MoneyFillFindResultToHttpValueProvider())
			.infoItemDisplayer(mCostInfoItemDisplayer)
			.build(infoAdapter, this);
		
		new FillActivity.FillItemBuilder(
				buildDetailInfoItem(di, R.string.reimbursement_explain))
			.launchClass(EditActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("explain"))
			.canEmpty(true)
			.build(infoAdapter, this);
		
		return infoAdapter;
	}
	
	@Override
	protected void onSubmitTabButtonClicked() {
		// The dialog is built once and reused; later clicks only refresh its contents below.
		if(mSubmitInfoDialog == null){
			mSubmitInfoDialog = new Dialog(this,R.style.dialog);
			mSubmitInfoDialog.setContentView(R.layout.approval_dialog_reimburse_submit);
			// Both buttons route clicks to this activity's own listener.
			mSubmitInfoDialog.findViewById(R.id.btnModify).setOnClickListener(this);
			mSubmitInfoDialog.findViewById(R.id.btnSubmit).setOnClickListener(this);
			
			ListView lvTitle = (ListView)mSubmitInfoDialog.findViewById(R.id.lvTitle);
			ListView lv = (ListView)mSubmitInfoDialog.findViewById(R.id.lv);
			
			lvTitle.setDivider(null);
			lv.setDivider(null);
			
			// An initial height of 2 rows; it is recomputed from the real count after the items
			// are loaded.
			setSubmitDialogListViewHeight(lvTitle, 2);
			
			mSubmitTitleAdapter = new ApprovalFillActivity.SubmitInfoAdapter();
			lvTitle.setAdapter(mSubmitTitleAdapter);
			
			mSubmitInfoAdapter = new ReimburseSubmitAdapter();
			lv.setAdapter(mSubmitInfoAdapter);
		}
		
		// The list is looked up again because the one inside the if-block is out of scope on
		// reuse.
		ListView lvTitle = (ListView)mSubmitInfoDialog.findViewById(R.id.lvTitle);
		mSubmitTitleAdapter.replaceAll(getSubmitInfoDialogItems());
		// The title list's height is capped at 4 rows, e.g. 7 items show 4 and 3 items show 3.
		setSubmitDialogListViewHeight(lvTitle, Math.min(4, mSubmitTitleAdapter.getCount()));
		
		// Cleared so that reopening the dialog does not repeat earlier lines.
		mSubmitInfoAdapter.clear();
		
		for(InfoItemGroupAdapter.InfoItemGroup di : mDetailItemAdapter.getAllItem()){
			// Each group's chosen type and amount are read by ids built from the group and the
			// same label ids used when the rows were created.
			String type = getFindResultShowString(buildDetailInfoId(di, R.string.reimbursement_type));
			String cost = getFindResultShowString(buildDetailInfoId(di, R.string.reimbursement_quota));
			// The line text is the type, two spaces, then the formatted cost.
			mSubmitInfoAdapter.addItem(InfoItemAdapter.InfoItem.build(R.string.reimbursement_item_detail)
											   .info(type + "  " + MoneyInfoItemDisplayer.formatCostShow(cost)));		
		}
		
		ListView lv = (ListView)mSubmitInfoDialog.findViewById(R.id.lv);
		// The detail list's height is capped at 6 rows, and the list is refreshed once after all
		// lines are added.
		setSubmitDialogListViewHeight(lv, Math.min(6, mSubmitInfoAdapter.getCount()));
		mSubmitInfoAdapter.notifyDataSetChanged();
		
		mSubmitInfoDialog.show();
	}
	
	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_ReimbursementAdd, R.string.sumbit_success, buildHttpValuesByFillProvider());
	}
	
	@Override
	protected void pushModifyEvent() {
		// Modify passes mId in addition to the form values that add sends.
		pushEventSuccessFinish(WQEventCode.HTTP_ReimbursementModify, R.string.toast_modify_success, buildHttpValuesByFillProvider(),mId);
	}
	
	private static class ReimburseSubmitAdapter extends ApprovalFillActivity.SubmitInfoAdapter{
		@Override
		public void onUpdateView(ApprovalFillActivity.ViewHolder holder, InfoItemAdapter.InfoItem ii,int position, View convertView) {
			super.onUpdateView(holder, ii,position, convertView);
			// The label is the item-detail string followed by the 1-based position, so position 0
			// reads as that string plus "1".
			holder.mTextViewName.setText(WUtils.getString(R.string.reimbursement_item_detail)+(position+1));
			// Allows long type-and-cost text to wrap instead of being cut to one line.
			holder.mTextViewValue.setSingleLine(false);
		}
	}
}

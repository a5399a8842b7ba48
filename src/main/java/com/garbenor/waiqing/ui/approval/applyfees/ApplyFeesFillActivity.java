/*
 * Form for creating or editing a fee application. The first section holds the type, picked in
 * ApplyFeesTypeActivity and sent as "type_id", and the amount, typed in a decimal editor without a
 * sign and converted by the money provider. The second section holds an explanation that may be
 * left empty and is sent as "explain", plus custom fields. Photo and approval-item sections
 * follow. The submit tab opens a confirmation dialog, and pushAddEvent or pushModifyEvent then
 * posts the provider-built values to "/cost/add" or "/cost/update".
 */
package com.garbenor.waiqing.ui.approval.applyfees;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.MoneyFillFindResultToHttpValueProvider;
import com.garbenor.waiqing.ui.approval.ApprovalAddRunner;
import com.garbenor.waiqing.ui.approval.ApprovalFillActivity;
import com.garbenor.waiqing.ui.approval.EditNumberDecimalNoSignActivity;
import com.garbenor.waiqing_dichan.R;

import java.io.Serializable;

public class ApplyFeesFillActivity extends ApprovalFillActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The submit button is the tab button added here, and clicking it leads to
		// onSubmitTabButtonClicked.
		this.mTabButtonAdapter.addItem(R.string.submit, R.drawable.tab_btn_done);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_ApplyFeesAdd, new ApprovalAddRunner("/cost/add",ApplyFeesActivity.AFees.class));
		mEventManager.registerEventRunner(WQEventCode.HTTP_ApplyFeesModify, new ApprovalAddRunner("/cost/update",ApplyFeesActivity.AFees.class));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.apply_fees_fill;
	}

	@Override
	public Serializable onInitObjectToFindResult() {
		// The fee provider is added before delegating to super, which builds and returns the
		// result.
		addObjectToFindResultProvider(new ApplyFeesObjectToFindResultProvider());
		return super.onInitObjectToFindResult();
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		infoAdapter.setAutoAddTopBlack(true);
		new FillActivity.FillItemBuilder(R.string.apply_fees_type).launchClass(ApplyFeesTypeActivity.class)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("type_id")).isSubmitInfoDialogItems(true).build(infoAdapter, this);
		new FillActivity.FillItemBuilder(R.string.apply_fees_quota).launchClass(EditNumberDecimalNoSignActivity.class)
			.httpProvider(new MoneyFillFindResultToHttpValueProvider()).infoItemDisplayer(mCostInfoItemDisplayer).isSubmitInfoDialogItems(true).build(infoAdapter, this);
		mSectionAdapter.addSection(infoAdapter);
		
		infoAdapter = new InfoItemAdapter();
		infoAdapter.setAutoAddTopBlack(true);
		// With canEmpty(true) the explanation may be submitted blank; the other two rows do not
		// set it.
		new FillActivity.FillItemBuilder(R.string.apply_fees_explain).launchClass(EditActivity.class).canEmpty(true)
			.httpProvider(new FillActivity.SimpleFillFindResultToHttpValueProvider("explain")).build(infoAdapter, this);
		mSectionAdapter.addSection(infoAdapter);
		// Custom fields are attached to the second adapter, so they appear under the explanation
		// row.
		setCustomFieldsLoader(infoAdapter);
		addPhotoAdapterSet(mSectionAdapter, false, false);
		addApprovalItemsAdapter(mSectionAdapter);
		return mSectionAdapter;
	}

	
	
	@Override
	protected void onSubmitTabButtonClicked() {
		showSubmitInfoDialog(getSubmitInfoDialogItems());
	}


	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish(WQEventCode.HTTP_ApplyFeesAdd, R.string.sumbit_success, buildHttpValuesByFillProvider());
	}
	
	@Override
	protected void pushModifyEvent() {
		// Unlike the add event, modify also passes mId, the record being edited, and shows the
		// modify-success toast.
		pushEventSuccessFinish(WQEventCode.HTTP_ApplyFeesModify, R.string.toast_modify_success, buildHttpValuesByFillProvider(),mId);
	}
	


}

/*
 * Shows one reimbursement's details. onCreate registers runners for the detail fetch, delete and
 * approve paths, and the getter methods report those event codes, plus modify, to
 * ApprovalDetailActivity. onCreateAdapter stacks a total-cost row, a group adapter for line items,
 * and the approval process section. onUpdateUI then fills the total, rebuilds one group per
 * SubItem with its custom fields and photos, and forwards the first SubItem's extension fields.
 */
package com.garbenor.waiqing.ui.approval.reimburse;

import android.os.Bundle;
import android.os.SystemClock;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalDetailActivity;
import com.garbenor.waiqing.ui.approval.ApprovalProcessDetailHandler;
import com.garbenor.waiqing_dichan.R;

public class ReimburseDetailActivity extends ApprovalDetailActivity{
	
	/**
	 * Kept as a field so onUpdateUI can clear and refill the line-item groups on each update.
	 */
	private InfoItemGroupAdapter mDetailItemAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReimbursementDetail, createGetDetailRunner());
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReimbursementDelete, new SimpleDeleteRunner("/restitution/del"));
		mEventManager.registerEventRunner(WQEventCode.HTTP_ReimbursementApprove, new ApprovalProcessDetailHandler.AgreeRunner("/restitution/approve"));
	}
	
	/**
	 * Public static, so the same detail runner can be built without an instance of this screen.
	 */
	public static XHttpRunner createGetDetailRunner(){
		return new SimpleGetDetailRunner("/restitution/details", ReimburseActivity.Reimbursement.class);
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		
		InfoItemAdapter adapter = new InfoItemAdapter();
		adapter.setAutoAddTopBlack(true);
		// This row is keyed by R.string.approval_total_cost, the same id onUpdateUI uses to set
		// the cost.
		adapter.addDetailItem(R.string.approval_total_cost).displayer(mMoneyDisplayer);
		mSectionAdapter.addSection(adapter);
		
		mDetailItemAdapter = new InfoItemGroupAdapter(null);
		mSectionAdapter.addSection(mDetailItemAdapter);
		
		// The handler instance is not stored; it receives the section adapter and this activity
		// through its constructor.
		new ApprovalProcessDetailHandler(this,this,mSectionAdapter);
		
		return mSectionAdapter;
	}
	
	@Override
	public int getDeleteEventCode() {
		return WQEventCode.HTTP_ReimbursementDelete;
	}
	
	@Override
	public int getApproveEventCode() {
		return WQEventCode.HTTP_ReimbursementApprove;
	}

	@Override
	protected int getDetailEventCode() {
		return WQEventCode.HTTP_ReimbursementDetail;
	}

	@Override
	protected int getModifyEventCode() {
		return WQEventCode.HTTP_ReimbursementModify;
	}
	
	@Override
	public void onUpdateUI(ApplyItem item) {
		super.onUpdateUI(item);
		// The cast relies on the detail runner producing Reimbursement rows, as
		// createGetDetailRunner sets up.
		ReimburseActivity.Reimbursement r = (ReimburseActivity.Reimbursement)item;
		
		InfoItemAdapter.updateInfoItem(mSectionAdapter, R.string.approval_total_cost, r.cost);
		
		// Clearing first stops repeated updates from stacking duplicate groups.
		mDetailItemAdapter.clear();
		for(ApplyItem.SubItem si : item.data){
			mDetailItemAdapter.addItemWithoutAnim(buildDetailItem(si));
		}
		
		// Guards an empty data list; only the first SubItem's ext_field is forwarded.
		if(item.data.size() > 0){
			notifySetCustomFieldsHandler(item.data.get(0).ext_field, mSectionAdapter);
		}
	}
	
	protected InfoItemGroupAdapter.InfoItemGroup buildDetailItem(ApplyItem.SubItem si){
		// The group id is the current elapsedRealtime value as a string, not derived from the
		// SubItem.
		InfoItemGroupAdapter.InfoItemGroup di = new InfoItemGroupAdapter.InfoItemGroup(String.valueOf(SystemClock.elapsedRealtime()));
		
		InfoItemAdapter infoAdapter = new InfoItemAdapter();
		infoAdapter.addItem(InfoItemAdapter.InfoItem.build(R.string.reimbursement_type).info(si.typename));
		infoAdapter.addItem(InfoItemAdapter.InfoItem.build(R.string.reimbursement_quota).info(si.cost).displayer(mMoneyDisplayer));
		infoAdapter.addItem(InfoItemAdapter.InfoItem.build(R.string.reimbursement_explain).info(si.explain));
		
		di.mInfoAdapter = infoAdapter;
		// Per custom field: an unused system photo field suppresses the photo section, other
		// unused system fields remove the row whose id is the field alias, and used non-system
		// fields append a row; used system and unused non-system fields change nothing.
		boolean bAddPhoto = true;
		for(CustomFields cf : si.ext_field){
			if(cf.is_system){
				if(!cf.is_use){
					if(cf.isPhotoType()){
						bAddPhoto = false;
					}else{
						infoAdapter.removeItemById(cf.alias);
					}
				}
			}else{
				if(cf.is_use){
					infoAdapter.addItem(CustomFieldsManager.getInstance().buildAndSetDetailInfoItem(cf));
				}
			}
		}
		
		if(bAddPhoto){
			InfoItemGroupAdapter.addPhotoAdapter(di, si.pics, this);
			mPhotoAdapter = null;
		}
		
		return di;
	}
}

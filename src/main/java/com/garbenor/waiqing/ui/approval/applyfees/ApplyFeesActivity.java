/*
 * Lists fee applications in a paged list backed by the "/cost/list" endpoint. onCreate registers
 * one list runner under HTTP_ApplyFees, and both pull-to-refresh and load-more push that same code
 * with buildHttpValues(), the first as a refresh and the second as a load. The list stacks the
 * inherited add row above a set adapter whose rows show each item's type and cost. The delete,
 * modify, approve and add codes bound here are the same codes the detail and fill screens register
 * runners for.
 */
package com.garbenor.waiqing.ui.approval.applyfees;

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

public class ApplyFeesActivity extends ApprovalListActivity<ApplyFeesActivity.AFees>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_ApplyFees, new SimpleGetListRunner("/cost/list",AFees.class));
		
		bindTriggerDeleteEventCode(WQEventCode.HTTP_ApplyFeesDelete);
		bindTriggerModifyEventCode(WQEventCode.HTTP_ApplyFeesModify);
		// The approve code goes through the modify binder, so an approval is handled the same way
		// as an edit of the record.
		bindTriggerModifyEventCode(WQEventCode.HTTP_ApplyFeesApprove);
		bindTriggerAddEventCode(WQEventCode.HTTP_ApplyFeesAdd,true);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.feiyong_shenqing;
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_ApplyFees, buildHttpValues());
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_ApplyFees, buildHttpValues());
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sectionAdapter = new SectionAdapter();
		// The add adapter is the first section, so its row sits above every record.
		sectionAdapter.addSection(mAddAdapter);
		
		// The set adapter is kept in mSetAdapter as well as being added as the second section.
		mSetAdapter = onCreateSetAdapter();
		sectionAdapter.addSection(mSetAdapter);
		return sectionAdapter;
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return R.string.apply_fees_add;
	}
	
	@Override
	protected SetBaseAdapter<AFees> onCreateSetAdapter() {
		return new ApplyFeesAdapter();
	}
	
	
	/**
	 * Holds one fee record: super(jo) fills the inherited fields first, and then
	 * JsonParseUtils.parse fills cost and type from the same JSON.
	 */
	static class AFees extends ApplyItem{
		
		private static final long serialVersionUID = 1L;
		
		String cost;
		
		String type;

		public AFees(JSONObject jo) throws JSONException {
			super(jo);
			JsonParseUtils.parse(jo, this);
		}
		
		@Override
		public String getApplyInfo() {
			// An empty or null cost gives ""; otherwise the text is "¥ " followed by
			// WUtils.formatPrice(cost).
			return TextUtils.isEmpty(cost) ? "" : "¥ "+WUtils.formatPrice(cost);
		}
	}
	
	private static class ApplyFeesAdapter extends ApprovalSetAdapter<AFees>{

		@Override
		protected void onUpdateView(AFees item, AskLeaveActivity.ViewHolder holder, View convertView) {
			super.onUpdateView(item, holder, convertView);
			
			// The two spaces separate type from amount, so an item with no cost ends with two
			// trailing spaces.
			holder.mTextViewType.setText(item.getTypeContent()+"  "+item.getApplyInfo());
		}
	}
}

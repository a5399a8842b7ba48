/*
 * Shows the leave requests as a list, with an "add" row above the fetched records. onCreate
 * registers a GET runner on /leave/list that turns each row into a Leave. It also binds the
 * delete, modify, approve and add event codes through the base class helpers. Pull-down refresh
 * and load-more push the same list event with the same buildHttpValues() parameters: the first
 * restarts the list and the second appends to it. setTypeText is a static helper that draws a type
 * label followed by a smaller gray status.
 */
package com.garbenor.waiqing.ui.approval.askleave;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalListActivity;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class AskLeaveActivity extends ApprovalListActivity<AskLeaveActivity.Leave> {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_LeaveList, 
				new SimpleGetListRunner("/leave/list", Leave.class));
		
		// 添加删除
		bindTriggerDeleteEventCode(WQEventCode.HTTP_LeaveDelete);
		// 添加修改
		bindTriggerModifyEventCode(WQEventCode.HTTP_LeaveModify);
		// 审批
		bindTriggerModifyEventCode(WQEventCode.HTTP_LeaveApprove);
		// 添加添加
		bindTriggerAddEventCode(WQEventCode.HTTP_LeaveAdd, true);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.qingjia;
	}

	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_LeaveList, buildHttpValues());
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_LeaveList, buildHttpValues());
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// The add section is added first so it sits above the fetched records.
		SectionAdapter adapter = new SectionAdapter();
		adapter.addSection(mAddAdapter);
		// Stored in mSetAdapter as well as added, so the field points at the same adapter the list
		// shows.
		mSetAdapter = onCreateSetAdapter();
		adapter.addSection(mSetAdapter);
		return adapter;
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return R.string.ask_leave_add;
	}
	
	@Override
	protected SetBaseAdapter<Leave> onCreateSetAdapter() {
		return new ApprovalSetAdapter<AskLeaveActivity.Leave>();
	}
	
	/**
	 * Appends the type and two spaces, then the status from offset start, gray and at 14 dip.
	 * Example: type "Sick" and status "Pending" give "Sick  Pending", with the span covering 6 to
	 * 13. An empty type makes start 0, and if both are empty the view gets empty text.
	 */
	public static void setTypeText(TextView textViewType,String type,String status){
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (!TextUtils.isEmpty(type)) {
			ssb.append(type).append("  ");
		}
		int start = ssb.length();
		if (!TextUtils.isEmpty(status)) {
			ssb.append(status);
			ssb.setSpan(new ForegroundColorSpan(XApplication.getApplication().getResources().getColor(com.garbenor.library.R.color.gray)),
					start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new AbsoluteSizeSpan(14,true), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textViewType.setText(ssb);
	}

	/**
	 * Leave is read from JSON in two passes: super parses the ApplyItem fields, then
	 * JsonParseUtils.parse fills this class's fields from the same object. It is passed between
	 * screens as the serializable extra "data".
	 */
	public static class Leave extends ApplyItem{
		
		public Leave(JSONObject jobj) throws JSONException {
			super(jobj);
			
			JsonParseUtils.parse(jobj, this);
		}

		private static final long serialVersionUID = 1L;
		
		/**
		 * Read by AskLeaveFillActivity as the raw type value when it prefills the type row.
		 */
		String type;
		String hours;
	}
	
	/**
	 * Holds the five TextViews of a list row, each bound to its view id through the afinal
	 * ViewInject annotation.
	 */
	public static class ViewHolder{
		@ViewInject(id=R.id.tvInfo)
		public TextView mTextViewInfo;
		@ViewInject(id=R.id.tvStatus)
		public TextView mTextViewStatus;
		@ViewInject(id=R.id.tvSubType)
		public TextView mTextViewSubType;
		@ViewInject(id=R.id.tvType)
		public TextView mTextViewType;
		@ViewInject(id=R.id.tvTime)
		public TextView mTextViewTime;
	}
}

/*
 * Binds the rows of the approval list. On top of the base row binding it fills each row's type,
 * modification time, info and status text.
 */
package com.garbenor.waiqing.ui.approval;

import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveActivity;

// 审批列表界面的listview适配器
public class ApprovalSetAdapter<E extends ApplyItem> extends PerspectiveActivity.PerspectiveSetAdapter<E>{
	
	@Override
	protected void onUpdateView(E item, AskLeaveActivity.ViewHolder holder, View convertView) {
		super.onUpdateView(item, holder, convertView);
		AskLeaveActivity.setTypeText(holder.mTextViewType, item.getTypeContent(), item.getApplyInfo());
		holder.mTextViewTime.setText(item.getModifyTimeShow());
		holder.mTextViewInfo.setText(item.getInfo());
		setStatus(holder.mTextViewStatus,item.status);
	}
	
	/**
	 * Status display comes from ApprovalFindActivity's status set, so this list shows status the
	 * same way that screen does.
	 */
	public static void setStatus(TextView tv,String status){
		ApprovalFindActivity.getStatusSet().setStatus(tv, status);
	}
}

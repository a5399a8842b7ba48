/*
 * Renders approval-result chat messages from others for leave, travel, reimbursement, fee and
 * order approvals as a colored card. onSetViewHolder builds the card once per holder, and
 * onUpdateView fills it for each message. The message's JSON payload is parsed on first display
 * and kept per message id, so later redraws reuse it. Without JSON the card falls back to the
 * message's agreed flag and plain content.
 */
package com.garbenor.waiqing.im.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.im.XMessage;
import com.garbenor.im.ui.messageviewprovider.CommonViewProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.im.ApproveMessageJson;
import com.garbenor.waiqing.im.WQMessageTypeHelper;
import com.garbenor.waiqing.im.WQMessageUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ApplyApproveCommonViewLeftProvider extends CommonViewProvider<ApplyApproveCommonViewLeftProvider.ApproveViewHolder>{

	/**
	 * Parsed approval payloads keyed by message id, filled lazily in onUpdateView and read before
	 * any new parse.
	 */
	protected HashMap<String, ApproveMessageJson> mMapIdToInfo = new HashMap<String, ApproveMessageJson>();
	
	@Override
	public boolean acceptHandle(XMessage message) {
		// Only messages from others are taken here; the right-hand subclass overrides this to take
		// the user's own messages.
		return !message.isFromSelf() && isApprove(message);
	}
	
	/**
	 * True for the five approval-result types; both sides call it, so they accept the same set.
	 */
	protected boolean isApprove(XMessage message){
		return message.getType() == WQMessageUtils.TYPE_AskLeaveApprove
				|| message.getType() == WQMessageUtils.TYPE_TravelApprove
				|| message.getType() == WQMessageUtils.TYPE_ReimbursementApprove
				|| message.getType() == WQMessageUtils.TYPE_ApplyFeesApprove
				|| message.getType() == WQMessageUtils.TYPE_OrderApprove;
	}
	
	@Override
	protected ApproveViewHolder onCreateViewHolder() {
		return new ApproveViewHolder();
	}
	@Override
	protected void onSetViewHolder(View convertView, ApproveViewHolder holder, XMessage xm) {
		super.onSetViewHolder(convertView, holder, xm);
		View view = SystemUtils.inflate(convertView.getContext(), R.layout.message_askleave_approve);
		// Binds the holder's @ViewInject fields to views inside the inflated layout, so those
		// fields are usable from here on.
		FinalActivity.initInjectedView(holder, view);
		view.findViewById(R.id.viewArrow).setVisibility(View.GONE);
		setContentViewMatchParent(holder);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT, 
				Gravity.CENTER);
		holder.mContentView.addView(view, lp);
		SystemUtils.setTextColorResId(holder.mTextViewContent, com.garbenor.library.R.color.normal_black);
		holder.mImageViewAvatar.setVisibility(View.GONE);
	}

	@Override
	protected void onUpdateView(ApproveViewHolder holder, XMessage message) {
		// A miss with empty JSON leaves info null and caches nothing, so parsing is retried on
		// every update.
		ApproveMessageJson info = mMapIdToInfo.get(message.getId());
		if(info == null){
			String json = WQMessageUtils.getJson(message);
			if(!TextUtils.isEmpty(json)){
				info = new ApproveMessageJson(WUtils.safeToJsonObject(json));
				mMapIdToInfo.put(message.getId(), info);
			}
		}
		// Fallback without payload: color and icon come from WQMessageUtils.isApplyAgreed, the
		// text is the raw message content, and the remark row is hidden.
		if(info == null){
			if(WQMessageUtils.isApplyAgreed(message)){
				SystemUtils.setTextColorResId(holder.mTextViewType, R.color.green);
				holder.mTextViewType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_form_agree_icon, 0, 0, 0);
				// Own messages get the plain drawable and others the _l variant, which lets the
				// right-hand subclass reuse this code.
				holder.mContentView.setBackgroundResource(message.isFromSelf()?R.drawable.chat_form_agree:R.drawable.chat_form_agree_l);
			}else{
				SystemUtils.setTextColorResId(holder.mTextViewType, R.color.orange);
				holder.mTextViewType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_form_disagree_icon, 0, 0, 0);
				holder.mContentView.setBackgroundResource(message.isFromSelf()?R.drawable.chat_form_disagree:R.drawable.chat_form_disagree_l);
			}
			holder.mTextViewType.setText(WQMessageTypeHelper.getMessageBriefInfo(message));
			holder.mTextViewContent.setText(message.getContent());
			holder.mViewRemark.setVisibility(View.GONE);
		}else{
			if(info.agree){
				SystemUtils.setTextColorResId(holder.mTextViewType, R.color.green);
				holder.mTextViewType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_form_agree_icon, 0, 0, 0);
				holder.mContentView.setBackgroundResource(message.isFromSelf()?R.drawable.chat_form_agree:R.drawable.chat_form_agree_l);
			}else{
				SystemUtils.setTextColorResId(holder.mTextViewType, R.color.orange);
				holder.mTextViewType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_form_disagree_icon, 0, 0, 0);
				holder.mContentView.setBackgroundResource(message.isFromSelf()?R.drawable.chat_form_disagree:R.drawable.chat_form_disagree_l);
			}
			holder.mTextViewType.setText(WQMessageTypeHelper.getMessageBriefInfo(message));
			
			// Content depends on type: orders show the client name, reimbursements the total-cost
			// label plus cost, and other types the type name with either the cost or the apply
			// info, e.g. typename "Annual" and cost "120" give "Annual  ¥120".
			final int type = message.getType();
			if(type == WQMessageUtils.TYPE_OrderApprove){
				holder.mTextViewContent.setText(info.client_name);	
			}else if(type == WQMessageUtils.TYPE_ReimbursementApprove){
				holder.mTextViewContent.setText(WUtils.getString(R.string.approval_total_cost) + ":" + info.cost);
			}else{
				if(TextUtils.isEmpty(info.cost)){
					holder.mTextViewContent.setText(info.typename + "  " + info.applyinfo);
				}else{
					holder.mTextViewContent.setText(info.typename + "  " + "¥" + info.cost);
				}
			}
			
			// The remark row appears only for a non-empty remark, prefixed with the bracketed
			// suggestion label.
			if(TextUtils.isEmpty(info.remark)){
				holder.mViewRemark.setVisibility(View.GONE);
			}else{
				holder.mViewRemark.setVisibility(View.VISIBLE);
				holder.mTextViewRemark.setText("[" + WUtils.getString(R.string.ask_leave_approve_suggestion) + "] " + info.remark);
			}
		}
	}
	
	/**
	 * Extra fields are filled by FinalActivity.initInjectedView from the view ids in their
	 * annotations.
	 */
	protected static class ApproveViewHolder extends CommonViewHolder{
		
		@ViewInject(id=R.id.tvType)
		TextView mTextViewType;
		
		@ViewInject(id=R.id.tvContent)
		TextView mTextViewContent;
		
		@ViewInject(id=R.id.viewRemark)
		View mViewRemark;
		
		@ViewInject(id=R.id.tvRemark)
		TextView mTextViewRemark;
	}

}

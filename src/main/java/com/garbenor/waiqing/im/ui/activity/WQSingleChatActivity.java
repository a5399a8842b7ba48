/*
 * Opens a one-to-one chat and extends the base chat screen in two ways. Opening a message first
 * goes through ApproveMessageOpener. It maps workflow message types (leave, travel, fees,
 * reimbursement, task, order, and daily, weekly and monthly report notices) to their detail or
 * fill screens and reports whether it handled the type; other types fall back to the base opener.
 * A chat whose id is "support" gets a fixed avatar, a one-time local welcome message, clearing of
 * a feedback tip on each resume and a reduced send-plugin set. Other chats get a title-bar button
 * that opens the chat info screen.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.EventCode;
import com.garbenor.core.PicUrlObject;
import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.IMGlobalSetting;
import com.garbenor.im.ui.simpleimpl.SingleChatActivity;
import com.garbenor.im.vcard.SimpleVCardAvatarLoader;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.TipItem;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.im.MessageApplyItem;
import com.garbenor.waiqing.im.WQMessageUtils;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.approval.applyfees.ApplyFeesDetailActivity;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveDetailActivity;
import com.garbenor.waiqing.ui.approval.reimburse.ReimburseDetailActivity;
import com.garbenor.waiqing.ui.approval.travel.TravelDetailActivity;
import com.garbenor.waiqing.ui.report.order.OrderDetailActivity;
import com.garbenor.waiqing.ui.task.TaskDetailTabActivity;
import com.garbenor.waiqing.ui.workreport.daily.DailyDetailTabActivity;
import com.garbenor.waiqing.ui.workreport.daily.DailyFillActivity;
import com.garbenor.waiqing.ui.workreport.monthly.MonthlyDetailTabActivity;
import com.garbenor.waiqing.ui.workreport.monthly.MonthlyFillActivity;
import com.garbenor.waiqing.ui.workreport.weekly.WeeklyDetailTabActivity;
import com.garbenor.waiqing.ui.workreport.weekly.WeeklyFillActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;

public class WQSingleChatActivity extends SingleChatActivity{
	
	private ApproveMessageOpener mApproveMessageOpener;
	
	private static class ApproveMessageOpener implements ChatActivity.MessageOpener{
		@Override
		public void onOpenMessage(XMessage xm,ChatActivity activity) {
			
		}
		
		/**
		 * Returns false only for unlisted types, so the caller passes them to the base opener. A
		 * listed type counts as handled even when its id is missing and nothing is launched.
		 */
		public boolean openMessage(XMessage xm,ChatActivity activity) {
			
			boolean handled = true;
			if(xm.getType() == WQMessageUtils.TYPE_AskLeave){
				// Apply-type messages carry an item whose id names the record to show; a null item
				// leaves the message unopened.
				MessageApplyItem applyItem = WQMessageUtils.getMessageApplyItem(xm);
				if(applyItem != null){
					SystemUtils.launchIDActivity(activity, AskLeaveDetailActivity.class, applyItem.getId());
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_Travel){
				MessageApplyItem applyItem = WQMessageUtils.getMessageApplyItem(xm);
				if(applyItem != null){
					SystemUtils.launchIDActivity(activity, TravelDetailActivity.class, applyItem.getId());
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_ApplyFees){
				MessageApplyItem applyItem = WQMessageUtils.getMessageApplyItem(xm);
				if(applyItem != null){
					SystemUtils.launchIDActivity(activity, ApplyFeesDetailActivity.class, applyItem.getId());
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_Reimbursement){
				MessageApplyItem applyItem = WQMessageUtils.getMessageApplyItem(xm);
				if(applyItem != null){
					SystemUtils.launchIDActivity(activity, ReimburseDetailActivity.class, applyItem.getId());
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_Task){
				MessageApplyItem applyItem = WQMessageUtils.getMessageApplyItem(xm);
				if(applyItem != null){
					SystemUtils.launchIDActivity(activity, TaskDetailTabActivity.class, applyItem.getId());
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_Order){
				MessageApplyItem applyItem = WQMessageUtils.getMessageApplyItem(xm);
				if(applyItem != null){
					SystemUtils.launchIDActivity(activity, OrderDetailActivity.class, applyItem.getId());
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_TaskModify || 
					xm.getType() == WQMessageUtils.TYPE_TaskNotify){
				// Modify and notify messages carry only the record id, read by getModifyId; an
				// empty id launches nothing.
				String id = WQMessageUtils.getModifyId(xm);
				if(!TextUtils.isEmpty(id)){
					SystemUtils.launchIDActivity(activity, TaskDetailTabActivity.class, id);
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_TaskFinish || 
					xm.getType() == WQMessageUtils.TYPE_TaskSummaryModify){
				String id = WQMessageUtils.getModifyId(xm);
				if(!TextUtils.isEmpty(id)){
					// Finish and summary-change messages open the task detail through its own
					// launcher with an extra argument of 1, instead of through the plain id
					// launcher.
					TaskDetailTabActivity.launchActivity(activity, id, 1);
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_ApplyFeesModify){
				String id = WQMessageUtils.getModifyId(xm);
				if(!TextUtils.isEmpty(id)){
					SystemUtils.launchIDActivity(activity, ApplyFeesDetailActivity.class, id);
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_AskLeaveModify){
				String id = WQMessageUtils.getModifyId(xm);
				if(!TextUtils.isEmpty(id)){
					SystemUtils.launchIDActivity(activity, AskLeaveDetailActivity.class, id);
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_TravelModify){
				String id = WQMessageUtils.getModifyId(xm);
				if(!TextUtils.isEmpty(id)){
					SystemUtils.launchIDActivity(activity, TravelDetailActivity.class, id);
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_ReimbursementModify){
				String id = WQMessageUtils.getModifyId(xm);
				if(!TextUtils.isEmpty(id)){
					SystemUtils.launchIDActivity(activity, ReimburseDetailActivity.class, id);
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_DailyNotify){
				// A report notice the user sent themselves opens the detail tabs with a one-entry
				// "users" list built from the message's user id and name; a received notice opens
				// the fill form.
				if(xm.isFromSelf()){
					ArrayList<BaseUser> users = new ArrayList<BaseUser>();
					BaseUser bu = new BaseUser(xm.getUserId());
					bu.setName(xm.getUserName());
					users.add(bu);
					Bundle b = new Bundle();
					b.putSerializable("users", users);
					SystemUtils.launchActivity(activity, DailyDetailTabActivity.class,b);
				}else{
					SystemUtils.launchActivity(activity, DailyFillActivity.class);
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_WeeklyNotify){
				if(xm.isFromSelf()){
					ArrayList<BaseUser> users = new ArrayList<BaseUser>();
					BaseUser bu = new BaseUser(xm.getUserId());
					bu.setName(xm.getUserName());
					users.add(bu);
					Bundle b = new Bundle();
					b.putSerializable("users", users);
					SystemUtils.launchActivity(activity, WeeklyDetailTabActivity.class,b);
				}else{
					SystemUtils.launchActivity(activity, WeeklyFillActivity.class);
				}
			}else if(xm.getType() == WQMessageUtils.TYPE_MonthlyNotify){
				if(xm.isFromSelf()){
					ArrayList<BaseUser> users = new ArrayList<BaseUser>();
					BaseUser bu = new BaseUser(xm.getUserId());
					bu.setName(xm.getUserName());
					users.add(bu);
					Bundle b = new Bundle();
					b.putSerializable("users", users);
					SystemUtils.launchActivity(activity, MonthlyDetailTabActivity.class,b);
				}else{
					SystemUtils.launchActivity(activity, MonthlyFillActivity.class);
				}
			}else{
				handled = false;
			}
			return handled;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the support check so that openMessage can use it in every chat.
		mApproveMessageOpener = new ApproveMessageOpener();
		if("support".equals(mId)){
			// Replaces user avatars in this chat: the "support" id gets a fixed drawable, and
			// every other id uses the default loader.
			mMessageAdapter.getAvatarNameManager().addAvatarLoader(VCardProvider.AVATARTYPE_USER, new SimpleVCardAvatarLoader(){
				@Override
				public void onUpdateView(ImageView holder, String info, PicUrlObject item) {
					if("support".equals(info)){
						XApplication.setBitmap(holder, null, R.drawable.default_ptr_rotate);
					}else{
						super.onUpdateView(holder, info, item);
					}
				}
			});
			
			// Runs off the main thread. The "feedback" tip records that the welcome message was
			// inserted, so it is not added again once that tip is saved.
			new Thread(){
				@Override
				public void run() {
					if(TipItem.read("feedback") == null){
						// Builds a received, already-read text message from "support", stamped
						// with the corrected system time. It then runs the receive, save and
						// recent-chat events on it, in that order.
						final XMessage xm = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(), XMessage.TYPE_TEXT);
						xm.setFromSelf(false);
						xm.setContent(getString(R.string.message_feedback_first));
						xm.setSendTime(XApplication.getFixSystemTime());
						xm.setFromType(XMessage.FROMTYPE_SINGLE);
						xm.setUserId("support");
						xm.setReaded(true);
						mEventManager.runEvent(EventCode.IM_ReceiveMessage, xm);
						mEventManager.runEvent(EventCode.DB_SaveMessage,xm);
						mEventManager.runEvent(EventCode.HandleRecentChat,xm);
						TipItem.save("feedback");
					}
				};
			}.start();
		}else{
			addImageButtonInTitleRight(R.drawable.nav_btn_more);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if("support".equals(mId)){
			// Each resume of the support chat removes the "feedback_msg" tip in the background and
			// then fires Notify_Feedback.
			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					TipItem.delete("feedback_msg");
					AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_Feedback);
					return null;
				}
			}.execute();
		}
		
	}
	
	@Override
	public void openMessage(XMessage m) {
		// The approve opener gets first choice; the base implementation runs only when it returns
		// false.
		if(!mApproveMessageOpener.openMessage(m,this)){
			super.openMessage(m);
		}
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		SystemUtils.launchIDAndNameActivity(this, SingleChatInfoActivity.class, mId, mName);
	}
	
	@Override
	protected void onInitEditViewSendPlugin() {
		if("support".equals(mId)){
			// The support chat sizes the more panel to 100dp, hides it and adds only the first two
			// public send plugins, so publicSendPlugins must hold at least two entries.
			View v = mEditView.findViewById(R.id.viewMoreSet);
			WUtils.setViewLayoutParamsHeight(v, SystemUtils.dipToPixel(this, 100));
			mEditView.hidePullUpView(v, false);
			mEditView.addSendPlugin(IMGlobalSetting.publicSendPlugins.get(0));
			mEditView.addSendPlugin(IMGlobalSetting.publicSendPlugins.get(1));
		}else{
			super.onInitEditViewSendPlugin();
		}
	}

	@Override
	protected void onAvatarClicked(XMessage m) {
		// Clicks on other people's avatars are ignored; only the user's own avatar reaches the
		// base handler.
		if(m.isFromSelf()){
			super.onAvatarClicked(m);
		}
	}
}

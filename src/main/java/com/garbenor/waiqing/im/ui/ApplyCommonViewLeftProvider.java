/*
 * Renders chat messages that carry an apply item (leave, travel, fees, reimbursement, task or
 * order) with a type label, live status and summary text. Status is kept current through two
 * static maps keyed by item id and message type: one holds the latest item fetched or returned by
 * the server, the other marks items known to be deleted. onUpdateView reads these maps, pushes a
 * detail request on a cache miss, and writes newer data back into the message and its database
 * row. Handlers registered on the chat activity fill the maps when detail, modify, delete or
 * approve requests finish and then ask the activity to redraw.
 */
package com.garbenor.waiqing.im.ui;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.XBaseActivity;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.messageviewprovider.CommonViewProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.im.MessageApplyItem;
import com.garbenor.waiqing.im.WQMessageTypeHelper;
import com.garbenor.waiqing.im.WQMessageUtils;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;
import com.garbenor.waiqing.ui.approval.applyfees.ApplyFeesDetailActivity;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveDetailActivity;
import com.garbenor.waiqing.ui.approval.reimburse.ReimburseDetailActivity;
import com.garbenor.waiqing.ui.approval.travel.TravelDetailActivity;
import com.garbenor.waiqing.ui.report.order.OrderActivity;
import com.garbenor.waiqing.ui.report.order.OrderCfy;
import com.garbenor.waiqing.ui.task.TaskActivity;
import com.garbenor.waiqing.ui.task.TaskDetailActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.collections4.map.MultiKeyMap;

public class ApplyCommonViewLeftProvider extends CommonViewProvider<ApplyCommonViewLeftProvider.ApplyCommonViewHolder>{
	
	/**
	 * Static, so shared by every instance of this class and its right-hand subclass; the key is
	 * (item id, message type).
	 */
	public static MultiKeyMap<Object, MessageApplyItem> mMapIdTypeToMessageApplyItem = new MultiKeyMap();
	/**
	 * Deletion markers keyed by (item id, message type); the constructor does not clear this map,
	 * so a deletion seen once still shows after a new provider is built.
	 */
	public static MultiKeyMap<Object, Boolean> mMapDeleteIdType = new MultiKeyMap();
	
	static{
		// Runs once per class load, so the runners for these HTTP events are on the global event
		// manager before any instance pushes them.
		AndroidEventManager eventManager = AndroidEventManager.getInstance();
		eventManager.registerEventRunner(WQEventCode.HTTP_LeaveDetail, AskLeaveDetailActivity.createGetDetailRunner());
		eventManager.registerEventRunner(WQEventCode.HTTP_TravelDetail, TravelDetailActivity.createGetDetailRunner());
		eventManager.registerEventRunner(WQEventCode.HTTP_ApplyFeesDetail, ApplyFeesDetailActivity.createGetDetailRunner());
		eventManager.registerEventRunner(WQEventCode.HTTP_ReimbursementDetail, ReimburseDetailActivity.createGetDetailRunner());
		eventManager.registerEventRunner(WQEventCode.HTTP_TaskDetail, new TaskDetailActivity.GetRunner());
		eventManager.registerEventRunner(WQEventCode.HTTP_ReportOrderCryDetail, new SimpleGetDetailRunner("/reportdetail/ordercfydet", OrderCfy.class));
	}
	
	/**
	 * Message type to detail event code; tasks are absent because onUpdateView pushes
	 * HTTP_TaskDetail itself, and a missing key reads as 0.
	 */
	private SparseIntArray mMapMsgTypeToDetailEventCode = new SparseIntArray();
	
	public ApplyCommonViewLeftProvider(ChatActivity activity){
		
		// Dropping cached items makes each visible apply message be fetched again for the activity
		// passed in; deletion markers stay.
		mMapIdTypeToMessageApplyItem.clear();
		
		// Each handler carries its message type because results are stored under (id, type) and
		// the type is taken from the handler, not from the event.
		registerApplyEventHandler(activity,WQEventCode.HTTP_LeaveDetail, 
				new ApplyDetailEventHandler(WQMessageUtils.TYPE_AskLeave));
		registerApplyEventHandler(activity,WQEventCode.HTTP_TravelDetail, 
				new ApplyDetailEventHandler(WQMessageUtils.TYPE_Travel));
		registerApplyEventHandler(activity,WQEventCode.HTTP_ApplyFeesDetail, 
				new ApplyDetailEventHandler(WQMessageUtils.TYPE_ApplyFees));
		registerApplyEventHandler(activity,WQEventCode.HTTP_ReimbursementDetail, 
				new ApplyDetailEventHandler(WQMessageUtils.TYPE_Reimbursement));
		registerApplyEventHandler(activity,WQEventCode.HTTP_TaskDetail, 
				new ApplyDetailEventHandler(WQMessageUtils.TYPE_Task));
		
		registerApplyEventHandler(activity,WQEventCode.HTTP_LeaveDelete, 
				new ApplyDeleteEventHandler(WQMessageUtils.TYPE_AskLeave));
		registerApplyEventHandler(activity,WQEventCode.HTTP_TravelDelete, 
				new ApplyDeleteEventHandler(WQMessageUtils.TYPE_Travel));
		registerApplyEventHandler(activity,WQEventCode.HTTP_ApplyFeesDelete, 
				new ApplyDeleteEventHandler(WQMessageUtils.TYPE_ApplyFees));
		registerApplyEventHandler(activity,WQEventCode.HTTP_ReimbursementDelete, 
				new ApplyDeleteEventHandler(WQMessageUtils.TYPE_Reimbursement));
		registerApplyEventHandler(activity,WQEventCode.HTTP_TaskDelete, 
				new ApplyDeleteEventHandler(WQMessageUtils.TYPE_Task));
		
		registerApplyEventHandler(activity,WQEventCode.HTTP_LeaveModify, 
				new ApplyModifyEventHandler(WQMessageUtils.TYPE_AskLeave));
		registerApplyEventHandler(activity,WQEventCode.HTTP_TravelModify, 
				new ApplyModifyEventHandler(WQMessageUtils.TYPE_Travel));
		registerApplyEventHandler(activity,WQEventCode.HTTP_ApplyFeesModify, 
				new ApplyModifyEventHandler(WQMessageUtils.TYPE_ApplyFees));
		registerApplyEventHandler(activity,WQEventCode.HTTP_ReimbursementModify, 
				new ApplyModifyEventHandler(WQMessageUtils.TYPE_Reimbursement));
		registerApplyEventHandler(activity,WQEventCode.HTTP_TaskModify, 
				new ApplyModifyEventHandler(WQMessageUtils.TYPE_Task));
		
		registerApplyEventHandler(activity,WQEventCode.HTTP_ReportOrderCryDetail, 
				new OrderEventHandler(WQMessageUtils.TYPE_Order));
		
		registerApplyEventHandler(activity,WQEventCode.HTTP_LeaveApprove, 
				new ApplyApproveEventHandler(WQMessageUtils.TYPE_AskLeave));
		registerApplyEventHandler(activity,WQEventCode.HTTP_TravelApprove, 
				new ApplyApproveEventHandler(WQMessageUtils.TYPE_Travel));
		registerApplyEventHandler(activity,WQEventCode.HTTP_ReimbursementApprove, 
				new ApplyApproveEventHandler(WQMessageUtils.TYPE_Reimbursement));
		registerApplyEventHandler(activity,WQEventCode.HTTP_ApplyFeesApprove, 
				new ApplyApproveEventHandler(WQMessageUtils.TYPE_ApplyFees));
		registerApplyEventHandler(activity,WQEventCode.HTTP_ApprovalOrder, 
				new ApplyApproveEventHandler(WQMessageUtils.TYPE_Order));
		
		mMapMsgTypeToDetailEventCode.put(WQMessageUtils.TYPE_AskLeave, 
				WQEventCode.HTTP_LeaveDetail);
		mMapMsgTypeToDetailEventCode.put(WQMessageUtils.TYPE_Reimbursement, 
				WQEventCode.HTTP_ReimbursementDetail);
		mMapMsgTypeToDetailEventCode.put(WQMessageUtils.TYPE_ApplyFees, 
				WQEventCode.HTTP_ApplyFeesDetail);
		mMapMsgTypeToDetailEventCode.put(WQMessageUtils.TYPE_Travel, 
				WQEventCode.HTTP_TravelDetail);
		mMapMsgTypeToDetailEventCode.put(WQMessageUtils.TYPE_Order, 
				WQEventCode.HTTP_ReportOrderCryDetail);
	}
	
	/**
	 * Has the activity listen for the event code, then registers the handler for it.
	 */
	public void registerApplyEventHandler(ChatActivity activity,int eventcode,ApplyEventHandler handler){
		activity.addAndManageEventListener(eventcode, false);
		activity.registerActivityEventHandler(eventcode, handler);
	}
	
	@Override
	public boolean acceptHandle(XMessage message) {
		// Accepts others' messages that carry an apply item.
		return !message.isFromSelf() && WQMessageUtils.getMessageApplyItem(message) != null;
	}

	@Override
	protected ApplyCommonViewHolder onCreateViewHolder() {
		return new ApplyCommonViewHolder();
	}

	@Override
	protected void onSetViewHolder(View convertView, ApplyCommonViewHolder holder, XMessage xm) {
		super.onSetViewHolder(convertView, holder, xm);
		View view = SystemUtils.inflate(convertView.getContext(), R.layout.message_askleave);
		FinalActivity.initInjectedView(holder, view);
		setContentViewMatchParent(holder);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT, 
				Gravity.CENTER);
		holder.mContentView.addView(view, lp);
	}

	@Override
	protected void onUpdateView(ApplyCommonViewHolder holder, XMessage message) {
		MessageApplyItem messageApplyItem = WQMessageUtils.getMessageApplyItem(message);
		if(messageApplyItem != null){
			final int type = message.getType();
			// Checks run in order: a stored deleted status, a deletion marker from the static map,
			// the task branch, then every other type.
			if(Status_Delete.equals(messageApplyItem.mStatus)){
				setDeleteStatus(holder.mTextViewStatus);
				setType(holder.mTextViewType,type);
			}else if(mMapDeleteIdType.containsKey(messageApplyItem.getId(),type)){
				setDeleteStatus(holder.mTextViewStatus);
				messageApplyItem.mStatus = Status_Delete;
				WQMessageUtils.setMessageApplyItem(message, messageApplyItem);
				
				message.updateDB();
				setType(holder.mTextViewType,type);
			}else if(type == WQMessageUtils.TYPE_Task){
				//Task is diff : has no apply status.
				holder.mTextViewType.setText(R.string.task);
				
				// On a cache miss the task detail event is pushed directly, and the stored status
				// is shown until the handler fills the cache and the chat redraws.
				MessageApplyItem tmp = mMapIdTypeToMessageApplyItem.get(messageApplyItem.getId(), type);
				if(tmp == null){
					AndroidEventManager.getInstance().pushEventCheckRunning(
							WQEventCode.HTTP_TaskDetail, 
							messageApplyItem.getId(), false);
				}else{
				    messageApplyItem = setMessageApplyItem(message, messageApplyItem, tmp);
				}
				TaskActivity.setStatus(holder.mTextViewStatus, messageApplyItem.mStatus);
			}else{
				setType(holder.mTextViewType,type);
				// May replace messageApplyItem with the cached copy, so the status below uses the
				// freshest data.
				messageApplyItem = handleMessageApplyItem(message, messageApplyItem);

				// Orders pass the verify flag as well; other types pass only the status.
				if(type == WQMessageUtils.TYPE_Order){
					OrderActivity.setStatus(holder.mTextViewStatus, 
							messageApplyItem.mStatus, 
							messageApplyItem.mVerify);
				}else{
					ApprovalSetAdapter.setStatus(holder.mTextViewStatus, messageApplyItem.mStatus);
				}
			}
			
			// Tasks put the type content in the apply-info view capped at two lines and the apply
			// info in the content view; other types join both into one line.
			if(type == WQMessageUtils.TYPE_Task){
				holder.mTextViewApplyInfo.setMaxLines(2);
				holder.mTextViewApplyInfo.setText(messageApplyItem.mTypeContent);
				holder.mTextViewContent.setText(messageApplyItem.mApplyInfo);
			}else{
				// Lifts the two-line cap a reused task holder may still carry.
				holder.mTextViewApplyInfo.setMaxLines(Integer.MAX_VALUE);
				SpannableStringBuilder ssb = new SpannableStringBuilder(
						messageApplyItem.mTypeContent == null ? "":messageApplyItem.mTypeContent);
				if(!TextUtils.isEmpty(messageApplyItem.mApplyInfo)){
					ssb.append("   ");
					// The span starts after the three spaces: type content "Sick leave" (10 chars)
					// gives start 13, and apply info "2 days" ends it at 19, so only the apply
					// info is gray.
					int start = ssb.length();
					ssb.append(messageApplyItem.mApplyInfo);
					ssb.setSpan(new ForegroundColorSpan(
							holder.mTextViewApplyInfo.getResources().getColor(com.garbenor.library.R.color.gray)),
							start, ssb.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.mTextViewApplyInfo.setText(ssb);
				holder.mTextViewContent.setText(messageApplyItem.mContent);
			}
		}
	}
	
	/**
	 * On a miss pushes the type's detail event with the item id when a code is mapped (above 0)
	 * and returns the original item; on a hit returns the result of merging the cached item.
	 */
	protected MessageApplyItem handleMessageApplyItem(XMessage message, MessageApplyItem messageApplyItem){
		MessageApplyItem tmp = mMapIdTypeToMessageApplyItem.get(messageApplyItem.getId(), message.getType());
		if(tmp == null){
			int eventcode = mMapMsgTypeToDetailEventCode.get(message.getType());
			if(eventcode > 0){
				AndroidEventManager.getInstance().pushEventCheckRunning(
						eventcode, 
						messageApplyItem.getId());
			}
		}else{
			messageApplyItem = setMessageApplyItem(message, messageApplyItem, tmp);
		}
		return messageApplyItem;
	}
	
	protected void setType(TextView textview,int type){
		textview.setText(WQMessageTypeHelper.getTypeShortDesc(type));
	}
	
	/**
	 * Takes tmp only when count.needUpdate(tmp) is true, writing it into the message and saving
	 * with updateDB; otherwise count is returned and nothing is written.
	 */
	protected MessageApplyItem setMessageApplyItem(XMessage message ,MessageApplyItem count,MessageApplyItem tmp){
		if(count.needUpdate(tmp)){
			count = tmp;
			WQMessageUtils.setMessageApplyItem(message, tmp);
			message.updateDB();
		}
		return count;
	}
	
	/**
	 * Also clears any compound drawable left on the reused status view.
	 */
	protected void setDeleteStatus(TextView textview){
		SystemUtils.setTextColorResId(textview, com.garbenor.library.R.color.gray);
		textview.setText(R.string.message_apply_deleted);
		textview.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

	@Override
	protected void onSetContentViewBackground(ApplyCommonViewHolder viewHolder,
			XMessage m) {
		// Left-side messages use the green form background; the right-hand subclass uses gray.
		viewHolder.mContentView.setBackgroundResource(R.drawable.chat_form_green);
	}
	
	protected static class ApplyCommonViewHolder extends CommonViewHolder{
		
		@ViewInject(id=R.id.tvStatus)
		TextView mTextViewStatus;
		
		@ViewInject(id=R.id.tvType)
		TextView mTextViewType;
		
		@ViewInject(id=R.id.tvApplyInfo)
		TextView mTextViewApplyInfo;
		
		@ViewInject(id=R.id.tvContent)
		TextView mTextViewContent;
	}
	
	/**
	 * Status value that marks an item deleted, both when read from the message and when written
	 * after a deletion marker.
	 */
	private static final String Status_Delete = "100";
	
	/**
	 * Base handler: keeps the message type used as the second map key and redraws the chat after a
	 * successful event; failures redraw only where a subclass does so.
	 */
	private static abstract class ApplyEventHandler implements XBaseActivity.ActivityEventHandler{
		int mMessageType;
		
		public ApplyEventHandler(int msgType){
			mMessageType = msgType;
		}
		
		@Override
		public void onHandleEventEnd(Event event, XBaseActivity activity) {
			if(event.isSuccess()){
				redraw(activity);
			}
		}
		
		protected void redraw(XBaseActivity activity){
			((ChatActivity)activity).redrawMessage(null);
		}
	}
	
	private static class ApplyModifyEventHandler extends ApplyEventHandler{

		public ApplyModifyEventHandler(int msgType) {
			super(msgType);
		}

		@Override
		public void onHandleEventEnd(Event event, XBaseActivity activity) {
			if(event.isSuccess()){
				// Caches the modified item under its own id before the base class redraws, so the
				// redraw sees the new data.
				ApplyItem applyItem = event.findReturnParam(ApplyItem.class);
				mMapIdTypeToMessageApplyItem.put(applyItem.getId(), 
					mMessageType , 
					new MessageApplyItem(applyItem));
			}
			super.onHandleEventEnd(event, activity);
		}
	}
	
	private static class ApplyDeleteEventHandler extends ApplyEventHandler{

		public ApplyDeleteEventHandler(int msgType) {
			super(msgType);
		}

		@Override
		public void onHandleEventEnd(Event event, XBaseActivity activity) {
			if(event.isSuccess()){
				// The deleted item's id is the request's String parameter.
				String id = event.findParam(String.class);
				mMapDeleteIdType.put(
						id, 
						mMessageType , 
						true);
			}
			super.onHandleEventEnd(event, activity);
		}
		
	}
	
	private static class OrderEventHandler extends ApplyEventHandler{

		public OrderEventHandler(int msgType) {
			super(msgType);
		}

		@Override
		public void onHandleEventEnd(Event event, XBaseActivity activity) {
			if(event.isSuccess()){
				// The order is converted to a MessageApplyItem and cached under its id before the
				// base redraw.
				OrderCfy o = event.findReturnParam(OrderCfy.class);
				MessageApplyItem mai = orderCfyToMessageApplyItem(o);
				mMapIdTypeToMessageApplyItem.put(o.getId(), 
					mMessageType , mai);
			}
			super.onHandleEventEnd(event, activity);
		}
	}
	
	private static class ApplyApproveEventHandler extends ApplyEventHandler{

		public ApplyApproveEventHandler(int msgType) {
			super(msgType);
		}

		@Override
		public void onHandleEventEnd(Event event, XBaseActivity activity) {
			if(event.isSuccess()){
				// The id comes from the request's HashMap parameters under "id"; the result is an
				// ApplyItem for apply types or an OrderCfy for orders, and if neither is found
				// nothing is cached though the chat still redraws.
				String id = (String) event.findParam(HashMap.class).get("id");
				ApplyItem ai = event.findReturnParam(ApplyItem.class);
				if(ai == null){
					OrderCfy o = event.findReturnParam(OrderCfy.class);
					if(o != null){
						mMapIdTypeToMessageApplyItem.put(id, mMessageType, orderCfyToMessageApplyItem(o));
					}
				}else{
					mMapIdTypeToMessageApplyItem.put(id, mMessageType, new MessageApplyItem(ai));
				}
			}
			super.onHandleEventEnd(event, activity);
		}
	}
	
	private static class ApplyDetailEventHandler extends ApplyEventHandler{

		public ApplyDetailEventHandler(int msgType) {
			super(msgType);
		}

		@Override
		public void onHandleEventEnd(Event event, XBaseActivity activity) {
			
			// The first request parameter is the item id, read before the success check because
			// the failure path needs it too.
			final String id = (String)event.getParamAtIndex(0);
			if(event.isSuccess()){
				final ApplyItem itemStatus = event.findReturnParam(ApplyItem.class);
				mMapIdTypeToMessageApplyItem.put(id, mMessageType , 
						new MessageApplyItem(itemStatus));
			}else{
				// A failure that WUtils.isDeleteError recognizes marks the item deleted and
				// redraws here, since the base class redraws only on success.
				if(WUtils.isDeleteError(event.getFailException())){
					mMapDeleteIdType.put(id, 
							mMessageType , 
							true);
					redraw(activity);
				}
			}
			super.onHandleEventEnd(event, activity);
		}
	}
	
	/**
	 * Passes the order's id, status, verify flag, an empty string, its name and its brief info, in
	 * that constructor order.
	 */
	private static MessageApplyItem orderCfyToMessageApplyItem(OrderCfy orderCfy){
		return new MessageApplyItem(
			orderCfy.getId(), 
			orderCfy.status, 
			orderCfy.is_verify,
			"", 
			orderCfy.name, 
			orderCfy.getBriefInfo());
	}
}

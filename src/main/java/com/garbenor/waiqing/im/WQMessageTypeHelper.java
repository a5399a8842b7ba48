/*
 * Builds static tables from WQMessageUtils type codes to localized labels, and wires each type to
 * the content provider that renders its preview. A static block fills both tables and the provider
 * registry once, when the class loads, reading strings from the application context. getTypeDesc
 * prefers the long label and falls back to the short one, while WQMessageRecentChatProvider uses
 * the short label as a preview prefix.
 */
package com.garbenor.waiqing.im;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.ContentProvider;
import com.garbenor.im.recentchat.XMessageRecentChatProvider;
import com.garbenor.waiqing_dichan.R;

public class WQMessageTypeHelper {
	
	/**
	 * Long labels exist only for the five types registered first in init; every other type falls
	 * back to mMapMsgTypeToShortDesc.
	 */
	private static SparseArray<String> mMapMsgTypeToDesc;
	private static SparseArray<String> mMapMsgTypeToShortDesc; 
	/**
	 * Guards init so the tables and provider registrations are built only once.
	 */
	private static boolean mInited;
	
	static{
		init();
	}
	
	/**
	 * XApplication.getApplication() must return a context by the time this class loads, since
	 * getString is called on it directly here.
	 */
	private static void init(){
		if(!mInited){
			mInited = true;
			mMapMsgTypeToDesc = new SparseArray<String>();
			mMapMsgTypeToShortDesc = new SparseArray<String>();
			Context context = XApplication.getApplication();
			
			registerTypeDesc(WQMessageUtils.TYPE_AskLeaveModify, context.getString(R.string.message_askleave_modify));
			registerTypeDesc(WQMessageUtils.TYPE_ApplyFeesModify, context.getString(R.string.message_feiyong));
			registerTypeDesc(WQMessageUtils.TYPE_TravelModify, context.getString(R.string.message_travel_modify));
			registerTypeDesc(WQMessageUtils.TYPE_ReimbursementModify, context.getString(R.string.message_feiyong_baoxiao));
			registerTypeDesc(WQMessageUtils.TYPE_TaskSummaryModify, context.getString(R.string.task_summary));
			
			// Request, approve and modify variants share one short label per kind, so
			// TYPE_AskLeave, TYPE_AskLeaveApprove and TYPE_AskLeaveModify all map to
			// R.string.qingjia.
			registerTypeShortDesc(WQMessageUtils.TYPE_AskLeave,context.getString(R.string.qingjia));
			registerTypeShortDesc(WQMessageUtils.TYPE_Travel,context.getString(R.string.chuchai));
			registerTypeShortDesc(WQMessageUtils.TYPE_ApplyFees,context.getString(R.string.feiyong_shenqing));
			registerTypeShortDesc(WQMessageUtils.TYPE_Reimbursement,context.getString(R.string.feiyong_baoxiao));
			registerTypeShortDesc(WQMessageUtils.TYPE_Task,context.getString(R.string.task));
			
			registerTypeShortDesc(WQMessageUtils.TYPE_AskLeaveApprove,context.getString(R.string.qingjia));
			registerTypeShortDesc(WQMessageUtils.TYPE_TravelApprove,context.getString(R.string.chuchai));
			registerTypeShortDesc(WQMessageUtils.TYPE_ApplyFeesApprove,context.getString(R.string.feiyong_shenqing));
			registerTypeShortDesc(WQMessageUtils.TYPE_ReimbursementApprove,context.getString(R.string.feiyong_baoxiao));
			
			registerTypeShortDesc(WQMessageUtils.TYPE_AskLeaveModify,context.getString(R.string.qingjia));
			registerTypeShortDesc(WQMessageUtils.TYPE_ApplyFeesModify,context.getString(R.string.feiyong_shenqing));
			registerTypeShortDesc(WQMessageUtils.TYPE_TravelModify,context.getString(R.string.chuchai));
			registerTypeShortDesc(WQMessageUtils.TYPE_TaskModify,context.getString(R.string.task));
			registerTypeShortDesc(WQMessageUtils.TYPE_ReimbursementModify,context.getString(R.string.feiyong_baoxiao));
			registerTypeShortDesc(WQMessageUtils.TYPE_TaskSummaryModify,context.getString(R.string.task));
			
			
			registerTypeShortDesc(WQMessageUtils.TYPE_TaskFinish,context.getString(R.string.task));
			registerTypeShortDesc(WQMessageUtils.TYPE_TaskNotify,context.getString(R.string.task));
			
			registerTypeShortDesc(WQMessageUtils.TYPE_Order,context.getString(R.string.report_tag_order));
			registerTypeShortDesc(WQMessageUtils.TYPE_OrderApprove,context.getString(R.string.report_tag_order));
			
			registerTypeShortDesc(WQMessageUtils.TYPE_DailyNotify,context.getString(R.string.daily));
			registerTypeShortDesc(WQMessageUtils.TYPE_WeeklyNotify,context.getString(R.string.weekly));
			registerTypeShortDesc(WQMessageUtils.TYPE_MonthlyNotify,context.getString(R.string.monthly));
			
			// One provider instance serves all six request types; the other kinds below are
			// likewise shared per kind.
			ApplyMessageContentProvider applyProvider = new ApplyMessageContentProvider();
			registerTypeContentProvider(WQMessageUtils.TYPE_AskLeave, applyProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_Travel, applyProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_ApplyFees, applyProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_Reimbursement, applyProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_Task, applyProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_Order, applyProvider);
			
			NotifyContentProvider notifyProvider = new NotifyContentProvider();
			registerTypeContentProvider(WQMessageUtils.TYPE_TaskNotify, notifyProvider);
			// TYPE_TaskFinish is the only notify-style type with its own provider instead of
			// notifyProvider.
			registerTypeContentProvider(WQMessageUtils.TYPE_TaskFinish, new TaskFinishContentProvider());
			registerTypeContentProvider(WQMessageUtils.TYPE_DailyNotify, notifyProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_WeeklyNotify, notifyProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_MonthlyNotify, notifyProvider);
			
			ApproveMessageContentProvider approveProvider = new ApproveMessageContentProvider();
			registerTypeContentProvider(WQMessageUtils.TYPE_AskLeaveApprove, approveProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_TravelApprove, approveProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_ApplyFeesApprove, approveProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_ReimbursementApprove, approveProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_OrderApprove, approveProvider);
			
			ModifyMessageContentProvider modifyProvider = new ModifyMessageContentProvider();
			registerTypeContentProvider(WQMessageUtils.TYPE_AskLeaveModify, modifyProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_TravelModify, modifyProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_ApplyFeesModify, modifyProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_ReimbursementModify, modifyProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_TaskModify, modifyProvider);
			registerTypeContentProvider(WQMessageUtils.TYPE_TaskSummaryModify, modifyProvider);
		}
	}
	
	
	/**
	 * Registering a type again replaces its label, since SparseArray.put overwrites the key; being
	 * public, other code can add types after init.
	 */
	public static void registerTypeDesc(int msgType,String desc){
		mMapMsgTypeToDesc.put(msgType, desc);
	}
	
	public static void registerTypeShortDesc(int msgType,String desc){
		mMapMsgTypeToShortDesc.put(msgType, desc);
	}
	
	/**
	 * E.g. TYPE_TravelModify returns R.string.message_travel_modify, TYPE_TaskModify has no long
	 * label and returns R.string.task, and an unregistered type returns an empty string.
	 */
	public static String getTypeDesc(int msgType){
		String result = mMapMsgTypeToDesc.get(msgType);
		// isEmpty also treats an empty registered long label as missing, so the short label is
		// used then.
		if(TextUtils.isEmpty(result)){
			result = getTypeShortDesc(msgType);
		}
		return result == null ? "" : result;
	}
	
	/**
	 * Never returns null: unknown types give an empty string, which callers test with
	 * TextUtils.isEmpty before prefixing.
	 */
	public static String getTypeShortDesc(int msgType){
		String result = mMapMsgTypeToShortDesc.get(msgType);
		return result == null ? "" : result;
	}
	
	/**
	 * Delegates to XMessageRecentChatProvider's static registration, the same registry
	 * getMessageBriefInfo reads through getContentByProvider.
	 */
	public static void registerTypeContentProvider(int msgType,ContentProvider contentProvider){
		XMessageRecentChatProvider.registerMessageTypeContentProvider(msgType, contentProvider);
	}
	
	/**
	 * Returns the preview text produced by the provider registered for the message's type.
	 */
	public static String getMessageBriefInfo(XMessage message){
		return XMessageRecentChatProvider.getContentByProvider(message);
	}
}

package com.garbenor.waiqing.im;

import android.text.TextUtils;

import com.garbenor.im.XMessage;
import com.garbenor.im.ui.IMGlobalSetting;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.task.TaskDetailActivity;

import org.json.JSONObject;

/**
 * The app's messages: a work-item message (leave, travel, fees, reimbursement, task) carries its
 * request or task as the ext json, which becomes the message's MessageApplyItem.
 */
public class WQMessageFactory extends IMGlobalSetting.MessageFactory{

	@Override
	public void onMessageReceived(XMessage xm) {
		int type = xm.getType();
		if(type == WQMessageUtils.TYPE_AskLeave || type == WQMessageUtils.TYPE_Travel
				|| type == WQMessageUtils.TYPE_ApplyFees || type == WQMessageUtils.TYPE_Reimbursement
				|| type == WQMessageUtils.TYPE_Task){
			String json = WQMessageUtils.getJson(xm);
			if(!TextUtils.isEmpty(json)){
				try{
					JSONObject jo = new JSONObject(json);
					// a task shows its content and deadline (TaskActivity.Task's type content and apply info)
					ApplyItem item = type == WQMessageUtils.TYPE_Task ? new TaskDetailActivity.TaskDetail(jo) : new ApplyItem(jo);
					WQMessageUtils.setMessageApplyItem(xm, new MessageApplyItem(item));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}

package com.garbenor.waiqing.im;

import android.text.TextUtils;

import com.garbenor.im.XMessage;
import com.garbenor.im.ui.IMGlobalSetting;
import com.garbenor.waiqing.ui.approval.ApplyItem;

import org.json.JSONObject;

/**
 * The app's messages: a work-item message (leave, travel, fees, reimbursement) carries its request
 * as the ext json, which becomes the message's MessageApplyItem.
 */
public class WQMessageFactory extends IMGlobalSetting.MessageFactory{

	@Override
	public void onMessageReceived(XMessage xm) {
		int type = xm.getType();
		if(type == WQMessageUtils.TYPE_AskLeave || type == WQMessageUtils.TYPE_Travel
				|| type == WQMessageUtils.TYPE_ApplyFees || type == WQMessageUtils.TYPE_Reimbursement){
			String json = WQMessageUtils.getJson(xm);
			if(!TextUtils.isEmpty(json)){
				try{
					WQMessageUtils.setMessageApplyItem(xm, new MessageApplyItem(new ApplyItem(new JSONObject(json))));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}

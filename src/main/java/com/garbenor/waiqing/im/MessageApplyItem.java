package com.garbenor.waiqing.im;

import android.text.TextUtils;

import com.garbenor.core.IDObject;
import com.garbenor.waiqing.ui.approval.ApplyItem;

/**
 * What an apply message (leave, travel, fees, task, order) shows of its item: status, verify flag
 * (orders), type line, apply info and content. Kept on the message as its ext object.
 */
public class MessageApplyItem extends IDObject{

	private static final long serialVersionUID = 1L;

	public String mStatus;
	public String mVerify;
	public String mTypeContent;
	public String mApplyInfo;
	public String mContent;

	public MessageApplyItem(String id, String status, String verify, String typeContent,
			String applyInfo, String content) {
		super(id);
		mStatus = status;
		mVerify = verify;
		mTypeContent = typeContent;
		mApplyInfo = applyInfo;
		mContent = content;
	}

	public MessageApplyItem(ApplyItem item) {
		this(item.getId(), item.status, null, item.getTypeContent(), item.getApplyInfo(), item.getInfo());
	}

	/**
	 * True when the other item shows anything differently, so the message's copy must be replaced.
	 */
	public boolean needUpdate(MessageApplyItem other){
		if(other == null){
			return false;
		}
		return !TextUtils.equals(mStatus, other.mStatus)
				|| !TextUtils.equals(mVerify, other.mVerify)
				|| !TextUtils.equals(mTypeContent, other.mTypeContent)
				|| !TextUtils.equals(mApplyInfo, other.mApplyInfo)
				|| !TextUtils.equals(mContent, other.mContent);
	}
}

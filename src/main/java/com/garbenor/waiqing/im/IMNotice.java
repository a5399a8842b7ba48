package com.garbenor.waiqing.im;

/**
 * A notice the chat server sends (param of WQEventCode.IM_Notice): its type (e.g. "fun_changed",
 * "pat_plan_change", "locatestart", "locatefail", "locatereply"), sub type, sender and content.
 */
public class IMNotice {

	public String mFromId;
	public String mType;
	public String mSubType;
	public String mContent;

	public IMNotice(String fromId, String type, String subType, String content){
		mFromId = fromId;
		mType = type;
		mSubType = subType;
		mContent = content;
	}
}

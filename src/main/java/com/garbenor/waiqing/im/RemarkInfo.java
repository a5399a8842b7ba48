package com.garbenor.waiqing.im;

import java.io.Serializable;

/**
 * The user's remark on a recent chat and when it was made (seconds); kept as the chat's extra
 * object.
 */
public class RemarkInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	public String mInfo;
	public long mRemarkTime;

	public RemarkInfo() {
	}

	public RemarkInfo(String info, long remarkTime) {
		mInfo = info;
		mRemarkTime = remarkTime;
	}
}

/*
 * Type picker that loads options through the photo type event from "/photo/typelist", with offline
 * caching turned on.
 */
package com.garbenor.waiqing.ui.photo;

import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.approval.ApprovalTypeActivity;

public class PhotoTypeActivity extends ApprovalTypeActivity{
	
	@Override
	protected int getEventCode() {
		return WQEventCode.HTTP_PhotoGetType;
	}
	
	@Override
	protected String getUrl() {
		return "/photo/typelist";
	}
	
	@Override
	public boolean isOfflineCache() {
		return true;
	}
}

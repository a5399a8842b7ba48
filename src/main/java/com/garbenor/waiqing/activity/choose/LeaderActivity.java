package com.garbenor.waiqing.activity.choose;

import android.os.Bundle;

import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQEventCode;

/**
 * Picks one of the user's leaders; returns it like SubordinateSingleSelectActivity.
 */
public class LeaderActivity extends SubordinateActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mEventManager.registerEventRunner(WQEventCode.HTTP_GetLeader, new GetLeaderRunner());
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getExcuteEventCode() {
		return WQEventCode.HTTP_GetLeader;
	}
	
	@Override
	public int getSearchEventCode() {
		return 0;
	}
	
	@Override
	protected boolean isMultiSelect() {
		return false;
	}
	
	public static class GetLeaderRunner extends SimpleMultiLevelHttpRunner{
		public GetLeaderRunner() {
			super(URLUtils.Leader, com.garbenor.waiqing.model.Subordinate.class);
		}
	}
}

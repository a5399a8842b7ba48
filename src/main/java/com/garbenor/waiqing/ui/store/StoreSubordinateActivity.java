/*
 * Shows one chosen user's store list for a single day, reusing StoreActivity. launch packs the
 * date in milliseconds, the user id and the user name into the intent. onCreate reads these back
 * into the shared base fields before the base class is set up. Both pull-to-refresh and load-more
 * send HTTP_StoreList with the start-of-day seconds for mDate and the user id, so each page
 * request is scoped to that user and day.
 */
package com.garbenor.waiqing.ui.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class StoreSubordinateActivity extends StoreActivity {
	public static void launch(Activity a,long date,String uid,String uname){
		Intent intent = new Intent(a,StoreSubordinateActivity.class);
		intent.putExtra("date", date);
		intent.putExtra("uid", uid);
		intent.putExtra("uname", uname);
		a.startActivity(intent);
	}
	
	private String mUname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These fields are assigned before super.onCreate so they are already in place during base
		// setup. A missing date falls back to 0.
		mDate = getIntent().getLongExtra("date", 0);
		mUid = getIntent().getStringExtra("uid");
		mUname = getIntent().getStringExtra("uname");
		mLookType = "1";
		super.onCreate(savedInstanceState);
		// Drafts are refreshed only when the listed user is the signed-in user.
		if(IMKernel.isLocalUser(mUid)){
			updateDraft(mDate);
		}
		WUtils.initBottomTabUI(this);
		// The title reads "name - month/day". mDate is in milliseconds and is divided by 1000 for
		// the formatter. String.valueOf turns a missing name into the text "null".
		mTextViewTitle.setText(new StringBuilder(String.valueOf(mUname)).append(" - ")
			.append(DateFormatUtils.format(mDate/1000, DateFormatUtils.getMd())).toString());
		setNoResultTextId(R.string.store_no_result);
	}
	
	@Override
	protected boolean isLeader() {
		return false;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
		ba.mTitleText = "";
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_StoreList, WUtils.getDayZeroClockSecond(mDate),mUid);
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_StoreList, WUtils.getDayZeroClockSecond(mDate),mUid);
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// The same adapter instance is stored in both fields, so base-class code that uses
		// mSetAdapter works on this store list.
		mStoreAdapter = new StoreAdapter();
		mSetAdapter = mStoreAdapter;
		return mStoreAdapter;
	}
	
	@Override
	protected int getAddAdapterTextId() {
		return 0;
	}
	
	@Override
	protected String getStoreFillUid() {
		return mUid;
	}
}

/*
 * Hosts a client in a tab pager. The first tab is the detail screen. The second is the client's
 * visit history when the visit-record marker is present, otherwise the client's contacts. The
 * launch helpers put id and name, plus either show_visit or page 1 with the visit-record marker.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.ui.ActivityValueTransfer;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitActivity;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitUtils;
import com.garbenor.waiqing_dichan.R;

public class ClientManageDetailTabActivity extends TitleTabViewPagerActivityGroup{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDirectLoad = false;
		
		String id = getIntent().getStringExtra("id");
		// A missing or empty id closes the screen.
		if(TextUtils.isEmpty(id)){
			finish();
		}
		Intent i = new Intent(this,ClientManageDetailActivity.class);
		addTab(getString(R.string.clientmanage_client_detail), i);
		// The marker is read from this activity's intent, as set by launchWithVisitRecord.
		if(ClientVisitUtils.isVisitRecord(this)){
			i = new Intent(this,ClientVisitActivity.class);
			ActivityValueTransfer.addHttpMapValue(i, "cli_num", "1");		//是客户的拜访记录
			ActivityValueTransfer.addHttpMapValue(i, "cli_id", id);
			addTab(getString(R.string.clientvisit_history_record), i);
		}else{
			i = new Intent(this,ClientManageContactsActivity.class);
			addTab(getString(R.string.clientmanage_client_contact), i);
		}
		initViewPager();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// Uses the pager layout that has no title bar.
		ba.mActivityLayoutId = R.layout.activity_viewpager_no_title;
	}

	/**
	 * Shows the visit count row by default.
	 */
	public static void launch(Activity activity,String id,String name){
		launch(activity, id, name, true);
	}
	
	public static void launch(Activity activity,String id,String name,boolean showVisitNum){
		Intent i = new Intent(activity,ClientManageDetailTabActivity.class);
		i.putExtra("id", id);
		i.putExtra("name", name);
		i.putExtra("show_visit", showVisitNum);
		activity.startActivity(i);
	}
	
	public static void launchWithVisitRecord(Activity activity,String id,String name){
		Intent i = new Intent(activity,ClientManageDetailTabActivity.class);
		i.putExtra("id", id);
		i.putExtra("name", name);
		// Also sets page 1 and the visit-record marker, which makes onCreate add the visit-history
		// tab instead of contacts.
		i.putExtra("page", 1);
		ClientVisitUtils.setVisitRecordExtra(i);
		activity.startActivity(i);
	}

}

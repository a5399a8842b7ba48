/*
 * A pager of client visit lists with a dropdown title menu (all, own, important) and a time-range
 * tab button. A menu pick or a chosen time range writes filter values (uid, is_star, time_start,
 * time_end) into the current child PerspectiveActivity and restarts its refresh. Pages built later
 * get the same filters through getIntent. In "show new add" mode the screen also listens for
 * client visit list HTTP events, so the title can show the total count. The time plugin is built
 * in the constructor because onCreate hands it to ClientVisitUtils before super.onCreate runs.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.activity.choose.ChooseTimeActivityPlugin;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.ActivityValueTransfer;
import com.garbenor.waiqing.ui.BaseUserSwitchViewPagerActivity;
import com.garbenor.waiqing.ui.TitleMenuAdapter;
import com.garbenor.waiqing.ui.TitleMenuHelper;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

import org.json.JSONObject;

public class ClientVisitDetailTabActivity extends BaseUserSwitchViewPagerActivity
							implements TitleMenuHelper.OnMenuSelectListener,EventManager.OnEventListener,
							ChooseTimeActivityPlugin.OnChooseTimeListener{
	
	private ChooseTimeActivityPlugin mChooseTimePlugin;
	private TitleMenuHelper mTitleMenuHelper;
	
	/**
	 * -1 means no count has arrived yet, and updateTitle leaves the count out. Any value of zero
	 * or more is appended as a number followed by the unit string.
	 */
	private long mTotalCount = -1;
	
	public ClientVisitDetailTabActivity(){
		// Created here, not in onCreate, so that it already exists when onCreate passes it to
		// addChooseTimes ahead of the base setup.
		mChooseTimePlugin = new ChooseTimeActivityPlugin(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ClientVisitUtils.addChooseTimes(this,mChooseTimePlugin);
		super.onCreate(savedInstanceState);
		
		if (ClientVisitUtils.isShowNewAdd(this)) {
			AndroidEventManager.getInstance().addEventListener(WQEventCode.HTTP_ClientVisitList,this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidEventManager.getInstance().removeEventListener(WQEventCode.HTTP_ClientVisitList,this);
	}
	
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// initTitleMenu runs before updateTitle because the last branch of updateTitle reads the
		// menu adapter.
		initTitleMenu();
		updateTitle();
	}
	
	/**
	 * The title is chosen by mode, in this order: new-add shows the prefix and, when known, the
	 * count and unit, after which the plugin adjusts the view; visit record shows a fixed string;
	 * single report shows the page's "name" extra, a joiner and the function name; in all other
	 * cases it shows the user name and the selected menu item in parentheses. For example, with
	 * mTotalCount 12 the new-add title is the prefix, then "12", then the unit.
	 */
	protected void updateTitle(){
		int curPos = this.getCurrentPos();
		if (ClientVisitUtils.isShowNewAdd(this)) {
			StringBuffer sb = new StringBuffer(getString(R.string.clientvisit_new));
			if (mTotalCount >= 0) {
				sb.append(mTotalCount).append(getString(R.string.tiao));
			}
			mTextViewTitle.setText(sb);
			mChooseTimePlugin.updateTitle(mTextViewTitle);
		}else if (ClientVisitUtils.isVisitRecord(this)) {
			mTextViewTitle.setText(R.string.clientvisit_visit_record);
		}else if (ClientVisitUtils.isSingleReports(this)) {
			// String.valueOf turns a missing "name" extra into the text "null" instead of
			// throwing.
			mTextViewTitle.setText(new StringBuilder(String.valueOf(getIntent(curPos).getStringExtra("name")))
											.append(getString(R.string.de))
											.append(FunUtils.getFunName(this)).toString());
		}else {
			mTextViewTitle.setText(new StringBuilder(String.valueOf(getUserName(getIntent(curPos))))
									.append("(").append(mTitleMenuHelper.getAdapter().getSelectItem()).append(")").toString());
		}
	}
	
	@Override
	public String getUserName(Intent i) {
		String uname = super.getUserName(i);
		// When the base class finds no user name, the "uname" value from the HTTP inputs is used.
		if (TextUtils.isEmpty(uname)) {
			uname = ActivityValueTransfer.getInputHttpValue(this, "uname");
		}
		return uname;
	}
	
	protected void initTitleMenu(){
		// The menu is built only once. In single-report mode no menu is built, so mTitleMenuHelper
		// stays null and isStar returns false.
		if(mTitleMenuHelper == null){
			if (!ClientVisitUtils.isSingleReports(this)) {
				mTitleMenuHelper = new TitleMenuHelper().create(this, mTextViewTitle, this).updateTitle(false);
				TitleMenuAdapter adapter = mTitleMenuHelper.getAdapter();
				adapter.addItem(R.string.clientvisit_all);
				// The "look self" item exists only in new-add mode, and OnMenuSelected keys its
				// uid handling on it.
				if (ClientVisitUtils.isShowNewAdd(this)) {
					adapter.addItem(R.string.clientvisit_look_self);
				}
				adapter.addItem(R.string.clientvisit_important);
				adapter.registerMenuDisplayer(R.string.clientvisit_important, new TitleMenuImportantDisplayer());
				adapter.setSelectItem(getString(R.string.clientvisit_all));
				
				// The choose-time tab is added only together with the menu, so single-report pages
				// have no time button.
				mTabButtonAdapter.addChooseTimeItem();
			}
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		if (event.getEventCode() == WQEventCode.HTTP_ClientVisitList) {
			// Only successful list requests whose cli_id is empty or missing update the count.
			// Requests that carry a client id leave the title unchanged.
			if (event.isSuccess() && TextUtils.isEmpty((String) event.findParam(HashMap.class).get("cli_id"))) {
				mTotalCount = WUtils.safeGetLong(event.findReturnParam(JSONObject.class), "count");
				updateTitle();
			}
		}
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo tbi) {
		// The tab id is compared with the choose_time string. Every other tab goes to the base
		// handler.
		if (tbi.getId().equals(getString(R.string.choose_time))) {
			mChooseTimePlugin.chooseTime(this);
		}else {
			super.onTabButtonClicked(tbi);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mChooseTimePlugin.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onTimeChoosed(long startTime, long endTime) {
		// Only the current child is updated and refreshed here. Pages built afterwards take the
		// new times through getIntent from the plugin's start and end values.
		removeAllActivityExcludeCurrentPage();
		mChooseTimePlugin.refreshChild(this);
		PerspectiveActivity<?> child = (PerspectiveActivity<?>) getCurrentActivity();
		if (child != null) {
			// The range is cleared only when both ends are 0. Otherwise both raw long values are
			// sent as strings.
			if (startTime == 0 && endTime == 0) {
				child.putHttpNameValues("time_start", "");
				child.putHttpNameValues("time_end", "");
			}else {
				child.putHttpNameValues("time_start", String.valueOf(startTime));
				child.putHttpNameValues("time_end", String.valueOf(endTime));
			}
			child.startRefreshCancelPre();
		}
	}
	
	@Override
	protected Intent getIntent(int pos) {
		Intent i = super.getIntent(pos);
		long startTime = mChooseTimePlugin.getStartTime();
		long endTime = mChooseTimePlugin.getEndTime();
		ActivityValueTransfer.addHttpMapValue(i, "is_star", WUtils.booleanToHttpValue(isStar()));
		// Each end is cleared on its own when it is 0. For example, start 0 and end 5000 give
		// time_start "" and time_end "5000".
		ActivityValueTransfer.addHttpMapValue(i, "time_start", startTime==0?"":String.valueOf(startTime));
		ActivityValueTransfer.addHttpMapValue(i, "time_end", endTime==0?"":String.valueOf(endTime));
		return i;
	}
	
	@Override
	public void OnMenuSelected(String item) {
		removeAllActivityExcludeCurrentPage();
		PerspectiveActivity<?> child = (PerspectiveActivity<?>) getCurrentActivity();
		if (child != null) {
			updateTitle();
			// "Look self" sets uid to empty. In new-add mode every other item sets it to "-1".
			// Outside new-add mode the other items leave uid as it is.
			if (getString(R.string.clientvisit_look_self).equals(item)) {
				child.putHttpNameValues("uid", "");
			}else if (ClientVisitUtils.isShowNewAdd(this)) {
				child.putHttpNameValues("uid", "-1");
			}
			child.putHttpNameValues("is_star", WUtils.booleanToHttpValue(isStar()));
			child.startRefreshCancelPre();
		}
	}
	
	protected boolean isStar(){
		// True only while the "important" item is the selected menu entry. Before the menu exists
		// it is false.
		return mTitleMenuHelper == null?false:
			getString(R.string.clientvisit_important).equals(mTitleMenuHelper.getAdapter().getSelectItem());
	}
}

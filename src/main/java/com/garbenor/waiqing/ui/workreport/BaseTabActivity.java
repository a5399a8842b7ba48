/*
 * Base tab screen for the report functions. onCreate builds the title bar: a right "write" button
 * labelled with the screen title, and a left latest-comments button with an unread badge. It also
 * adds a statistics tab. Once authorization returns an accepted view type, onGetAuthSuccess adds
 * the personal tab, whose target depends on that type. The statistics tab, the right button and
 * the left button each launch another activity, and subclasses supply getType as the id passed to
 * the comment list.
 */
package com.garbenor.waiqing.ui.workreport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.PerspectiveTabActivity;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing_dichan.R;

public abstract class BaseTabActivity extends PerspectiveTabActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTextButtonInTitleRight(R.string.write);
		TextView tv = ((TextView)mViewTitleRight);
		// The label is the write string followed by the current title text, so the title must
		// already be set when onCreate reaches this point.
		tv.setText(getString(R.string.write) + mTextViewTitle.getText());
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_btn_icon_create, 0, 0, 0);
		addTabButtonView();
		mDispatchBackPressed = true;
		addTextButtonInTitleLeft(R.string.latest_comments);
		addUnreadViewInTitleLeft();
		mTabAdapter.addItem(new TabButtonAdapter.TabButtonInfo(WorkReportUtils.getStatisticTitle(this),
				R.drawable.tab_btn_visit));
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		Class<?> fillActivityClass = FunReflectManager.getFillActivityClass(this);
		if(fillActivityClass != null){
			SystemUtils.launchActivity(this, fillActivityClass);
		}
	}
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo bi) {
		super.onTabButtonClicked(bi);
		// The tab is matched by comparing its id with the statistics title used in onCreate. The
		// current extras are copied so the statistics screen gets the same parameters.
		if(bi.getId().equals(WorkReportUtils.getStatisticTitle(this))){
			Bundle b = new Bundle();
			if(getIntent().getExtras() != null){
				b.putAll(getIntent().getExtras());
			}
			SystemUtils.launchActivity(this, WorkReportStatisticTabActivity.class,b);
		}
	}
	@Override
	protected void onGetAuthSuccess(int view_type) {
		if(checkViewType(view_type)){
			mViewType = view_type;
			// View type 3 opens mTabClass with action "1". Any other accepted type opens
			// WorkReportActivity with the type as the view_type extra.
			if(mViewType == 3){
				Intent i = new Intent(this, mTabClass);
				i.setAction("1");
				addTab(getString(R.string.wode), i);
			}else{
				Intent i = new Intent(this,WorkReportActivity.class);
				i.putExtra("view_type", view_type);
				addTab(getString(R.string.wode), i);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(mViewTitleLeft == v){
			SystemUtils.launchIDActivity(this, NewMessageActivity.class, getType());
		}else{
			super.onClick(v);
		}
	}
	protected abstract String getType();
}

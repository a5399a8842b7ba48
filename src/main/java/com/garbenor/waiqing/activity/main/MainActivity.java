package com.garbenor.waiqing.activity.main;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.waiqing.addressbooks.WQAddressBooksActivity;
import com.garbenor.waiqing.im.ui.activity.WQRecentChatActivity;
import com.garbenor.waiqing.settings.SettingActivity;
import com.garbenor.waiqing_dichan.R;

/**
 * The main screen: a tab row for home, chats, address book and settings; each tab's screen runs
 * inside this group.
 */
public class MainActivity extends ActivityGroup implements View.OnClickListener{

	private static final String[] TAGS = {"home", "chat", "adb", "setting"};
	private static final int[] LABELS = {R.string.tab_home, R.string.tab_chat, R.string.tab_addressbooks, R.string.tab_setting};
	private static final Class<?>[] CLASSES = {HomeCommonActivity.class, WQRecentChatActivity.class,
		WQAddressBooksActivity.class, SettingActivity.class};

	private FrameLayout mViewContent;
	private LinearLayout mTabWidget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_tab);
		mViewContent = (FrameLayout)findViewById(R.id.viewContent);
		mTabWidget = (LinearLayout)findViewById(R.id.tab);
		for(int i = 0;i < TAGS.length;++i){
			TextView tv = (TextView)getLayoutInflater().inflate(R.layout.textview_tab, mTabWidget, false);
			tv.setText(LABELS[i]);
			tv.setTag(i);
			tv.setOnClickListener(this);
			mTabWidget.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		setCurrentTab(0);
	}

	@Override
	public void onClick(View v) {
		setCurrentTab((Integer)v.getTag());
	}

	public void setCurrentTab(int index){
		Intent intent = new Intent(this, CLASSES[index]);
		Window w = getLocalActivityManager().startActivity(TAGS[index], intent);
		mViewContent.removeAllViews();
		mViewContent.addView(w.getDecorView(), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		for(int i = 0;i < mTabWidget.getChildCount();++i){
			mTabWidget.getChildAt(i).setSelected(i == index);
		}
	}

	public void showTabWidget(){
		mTabWidget.setVisibility(View.VISIBLE);
	}
}

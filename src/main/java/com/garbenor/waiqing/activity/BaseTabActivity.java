/*
 * TabActivity base that builds tabs from activity classes. Each tab is tagged with the class name,
 * uses an inflated text indicator with an icon above, and launches an intent that carries this
 * activity's extras. Tab classes are recorded in order so a class maps to its index. Badge views
 * are overlaid at a computed position above a tab. An optional unread counter follows
 * UnreadMessageCountChanged events.
 */
package com.garbenor.waiqing.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.UnreadNumberView;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.List;

public class BaseTabActivity extends TabActivity 
			implements EventManager.OnEventListener{
	/**
	 * Order matches the order tabs are added, so a list index equals the tab index.
	 */
	protected List<Class<?>> mTabClasses = new ArrayList<Class<?>>();
	protected TextView mTextViewUnread;
	
	protected void addTab(Class<?> class_tab,int resid,int imageResId){
		addTab(class_tab,getString(resid),imageResId);
	}
	
	protected void addTab(Class<?> class_tab,String name,int imageResId){
		TabHost tabhost = getTabHost();
		TabHost.TabSpec tabSpec = tabhost.newTabSpec(class_tab.getName());  
		
		TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.textview_tab, null);
		tv.setText(name);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, imageResId, 0, 0);
		
		Intent intent = new Intent(this,class_tab);
		Intent i = getIntent();
		Bundle bundle = null;
		if(i != null){
			bundle = i.getExtras();
		}
		// Copies the launch extras into every tab's intent, so each tab activity sees the same
		// arguments.
		if(bundle != null){
			intent.putExtras(bundle);
		}
		tabSpec.setIndicator(tv).setContent(intent);
		
		tabhost.addTab(tabSpec);
		
		mTabClasses.add(class_tab);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removed unconditionally; this pairs with the registration in setUnreadMessageNumberView.
		AndroidEventManager.getInstance().removeEventListener(EventCode.UnreadMessageCountChanged, this);
	}
	
	protected int getTabIndex(Class<?> clazz){
		// Returns -1 for a class that was never added, and the first index if a class was added
		// twice.
		return mTabClasses.indexOf(clazz);
	}
	
	protected UnreadNumberView addUnreadNumberView(int tabIndex){
		UnreadNumberView view = new UnreadNumberView(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Example: screen 1080, 4 tabs gives width 270. Tab 1 gives 270*2-135 = 405, the tab
		// centre, plus 8dp to the right. The badge sits 28dp above the bottom edge.
		int width = XApplication.getScreenWidth() / getTabCount();
		lp.leftMargin =  width * (tabIndex+ 1) - width / 2 + SystemUtils.dipToPixel(this, 8);
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		lp.bottomMargin = SystemUtils.dipToPixel(this, 28);
		view.setBackgroundResource(R.drawable.tab_badge);
		this.addContentView(view, lp);
		
		return view;
	}
	
	protected ImageView addUnreadDotView(int tabIndex){
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.tab_badge_dot);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		int width = XApplication.getScreenWidth() / getTabCount();
		// Same centring as the number badge, but 10dp right and 38dp up.
		lp.leftMargin =  width * (tabIndex + 1)- width / 2 + SystemUtils.dipToPixel(this, 10);
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		lp.bottomMargin = SystemUtils.dipToPixel(this, 38);
		this.addContentView(iv, lp);
		
		return iv;
	}
	
	/**
	 * Call only after tabs are added: with zero tabs the badge width division divides by zero.
	 */
	protected int getTabCount(){
		return getTabWidget().getTabCount();
	}
	
	protected void setUnreadMessageNumberView(TextView tv){
		mTextViewUnread = tv;
		// Starts hidden; registers for count changes, then asks the manager to load and notify,
		// which leads back to updateUnreadMessageNumberView.
		mTextViewUnread.setVisibility(View.GONE);
		AndroidEventManager.getInstance().addEventListener(EventCode.UnreadMessageCountChanged, this);
		RecentChatManager.getInstance().asyncLoadDataNotify();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		if(event.getEventCode() == EventCode.UnreadMessageCountChanged){
			updateUnreadMessageNumberView();
		}
	}
	
	protected void updateUnreadMessageNumberView(){
		int unread = RecentChatManager.getInstance().getUnreadMessageTotalCount();
		// A count of zero or less hides the view instead of showing "0".
		if(unread > 0){
			mTextViewUnread.setVisibility(View.VISIBLE);
			mTextViewUnread.setText(String.valueOf(unread));
		}else{
			mTextViewUnread.setVisibility(View.GONE);
		}
	}
}

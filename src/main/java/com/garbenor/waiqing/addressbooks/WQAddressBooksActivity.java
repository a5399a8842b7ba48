/*
 * Hosts the internal and client address books as two pager tabs whose tab bar is shown or hidden
 * by a function switch. onCreate adds the tabs, builds the pager and tab buttons, and applies the
 * switch once. It then listens for Notify_UpdateFunctionUI and reapplies the layout each time that
 * event arrives. onDestroy removes the listener.
 */
package com.garbenor.waiqing.addressbooks;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class WQAddressBooksActivity extends TitleTabViewPagerActivityGroup implements EventManager.OnEventListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDirectLoad = false;        //页面延迟初始化
        addTab(R.string.internal_addressbooks, InternalAddressBooksActivity.class);
        addTab(R.string.client_addressbooks, ClientAddressBooksActivity.class);
        // The tab bar starts with no top margin; updateFunctionUI then sets the pager's offset.
        WUtils.setViewMarginTop(findViewById(R.id.viewTab), 0);
        initViewPager();
        addTabButtonView();
        // The title starts on the internal address book, the first tab added.
        mTextViewTitle.setText(R.string.internal_addressbooks);
        updateFunctionUI();
        AndroidEventManager.getInstance().addEventListener(WQEventCode.Notify_UpdateFunctionUI, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed from the shared event manager, so later notifications stop
        // reaching this destroyed activity.
        AndroidEventManager.getInstance().removeEventListener(WQEventCode.Notify_UpdateFunctionUI, this);
    }
    
    @Override
    protected void onInitAttribute(BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mActivityLayoutId = R.layout.activity_viewpager;
    }
    
    @Override
	public void onEventRunEnd(Event event) {
		int code = event.getEventCode();
        if(code == WQEventCode.Notify_UpdateFunctionUI){
        	updateFunctionUI();
        }
	}
    
    protected void updateFunctionUI(){
    	View viewTab = findViewById(R.id.tab);
        // When filterFunction("9") is true, the tab bar is hidden and the title shown. The pager
        // is pushed down by the title height and reset to the internal address book page.
        // Otherwise the pager sits below the tab bar's height and the title is hidden.
        if(WQApplication.filterFunction("9")){
        	WUtils.setViewMarginTop(mViewPager, getResources().getDimensionPixelSize(com.garbenor.library.R.dimen.title_height));
        	mTextViewTitle.setVisibility(View.VISIBLE);
        	viewTab.setVisibility(View.GONE);
        	mViewPager.setCurrentItem(0);
        }else{
        	WUtils.setViewMarginTop(mViewPager, viewTab.getLayoutParams().height);
        	mTextViewTitle.setVisibility(View.GONE);
        	viewTab.setVisibility(View.VISIBLE);
        }
    }
    
}

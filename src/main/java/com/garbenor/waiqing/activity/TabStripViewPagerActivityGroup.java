package com.garbenor.waiqing.activity;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing_dichan.R;

/**
 * A view pager group whose tab titles sit in a strip above the pages, below the title bar.
 */
public class TabStripViewPagerActivityGroup extends TitleTabViewPagerActivityGroup{
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_viewpager_no_title;
	}
}

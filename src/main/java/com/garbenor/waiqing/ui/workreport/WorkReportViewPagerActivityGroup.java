/*
 * On each page change, sets the title from the selected page intent's "name" extra, the
 * R.string.de text and the current function's name.
 */
package com.garbenor.waiqing.ui.workreport;

import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.BaseUserSwitchViewPagerActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

public class WorkReportViewPagerActivityGroup extends BaseUserSwitchViewPagerActivity{
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		mTextViewTitle.setText(getIntent(position).getStringExtra("name")+getString(R.string.de)+FunUtils.getFunName(WUtils.getFunId(this)));
	}
}

/*
 * Sets up a screen for newly added report details. The title is the new-add string plus the
 * function name. When a tab bar exists, it registers a time chooser whose options depend on the
 * function id. Choosing a time restarts the screen's refresh, drafts are turned off, and every
 * request gets is_finish=1.
 */
package com.garbenor.waiqing.ui.workreport;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.activity.choose.ChooseStartAndEndMonthFindActivity;
import com.garbenor.waiqing.activity.choose.ChooseStartAndEndWeekFindActivity;
import com.garbenor.waiqing.activity.choose.ChooseTimeActivityPlugin;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class NewAddWorkReportDetailActivityPlugin extends ActivityPlugin<PerspectiveActivity<?>>
						implements ChooseTimeActivityPlugin.OnChooseTimeListener,PerspectiveActivity.OnDraftPerspectiveActivityPlugin,HttpParamActivityPlugin{
	
	@Override
	public void setActivity(PerspectiveActivity<?> activity) {
		super.setActivity(activity);
		TabButtonAdapter tba = activity.getTabButtonAdapter();
		activity.getBaseScreen().getTextViewTitle().setText(WUtils.getString(R.string.new_add) + FunUtils.getFunName(activity));
		if(tba != null){
		    String funid = WUtils.getFunId(activity);
			tba.addChooseTimeItem();
			ChooseTimeActivityPlugin ap = new ChooseTimeActivityPlugin(this);
			// Function 35 offers today, yesterday, this week and this month, with yesterday
			// preselected. Function 36 offers last week, this week and this month, with a week
			// picker for custom dates. Any other id offers last month, this month and this
			// quarter, with a month picker.
			if("35".equals(funid)){
				ap.addChooseTime(R.string.today).addChooseTime(R.string.yesterday)
				.addChooseTime(R.string.this_week).addChooseTime(R.string.this_month)
				.setDefaultItem(R.string.yesterday);
			}else if("36".equals(funid)){
				ap.addChooseTime(R.string.last_week).addChooseTime(R.string.this_week).addChooseTime(R.string.this_month)
				.setCustomChooseDateActivityClass(ChooseStartAndEndWeekFindActivity.class);
			}else{
				ap.addChooseTime(R.string.last_month).addChooseTime(R.string.this_month).addChooseTime(R.string.this_quarter)
				.setCustomChooseDateActivityClass(ChooseStartAndEndMonthFindActivity.class);
			}
			// Custom date is appended last in every branch.
			ap.addChooseTime(R.string.custom_date);
			activity.registerPlugin(ap);
		}
	}
	
	// 时间选择后重新刷新
	@Override
	public void onTimeChoosed(long startTime, long endTime) {
		((PerspectiveActivity<?>)mActivity).startRefresh();
	}
	
	// 不使用草稿箱
	@Override
	public boolean onCheckUseDraft() {
		return false;
	}
	@Override
	public void onAddHttpParam(HashMap<String, String> values) {
		values.put("is_finish", "1");
	}
}

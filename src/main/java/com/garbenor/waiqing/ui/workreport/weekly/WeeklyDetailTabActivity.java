/*
 * Weekly detail pager group that adds nothing to its base class.
 */
package com.garbenor.waiqing.ui.workreport.weekly;

import com.garbenor.waiqing.ui.workreport.WorkReportViewPagerActivityGroup;

public class WeeklyDetailTabActivity extends WorkReportViewPagerActivityGroup{
	
}

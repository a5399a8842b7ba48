/*
 * Adds nothing to WorkReportViewPagerActivityGroup; all paging is inherited.
 */
package com.garbenor.waiqing.ui.workreport.daily;

import com.garbenor.waiqing.ui.workreport.WorkReportViewPagerActivityGroup;

public class DailyDetailTabActivity extends WorkReportViewPagerActivityGroup {
	
}

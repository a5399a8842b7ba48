/*
 * Monthly report tab group; it adds nothing to WorkReportViewPagerActivityGroup.
 */
package com.garbenor.waiqing.ui.workreport.monthly;

import com.garbenor.waiqing.ui.workreport.WorkReportViewPagerActivityGroup;

public class MonthlyDetailTabActivity extends WorkReportViewPagerActivityGroup{
	
}

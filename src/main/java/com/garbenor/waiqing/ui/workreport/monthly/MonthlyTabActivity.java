/*
 * Monthly report tab screen that gives BaseTabActivity the report type "3".
 */
package com.garbenor.waiqing.ui.workreport.monthly;

import com.garbenor.waiqing.ui.workreport.BaseTabActivity;

public class MonthlyTabActivity extends BaseTabActivity{

	@Override
	protected String getType() {
		return "3";
	}
	
}

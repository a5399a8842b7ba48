/*
 * Daily-report tab screen that only supplies BaseTabActivity with the type "1".
 */
package com.garbenor.waiqing.ui.workreport.daily;

import com.garbenor.waiqing.ui.workreport.BaseTabActivity;

public class DailyTabActivity extends BaseTabActivity {

	@Override
	protected String getType() {
		return "1";
	}
}

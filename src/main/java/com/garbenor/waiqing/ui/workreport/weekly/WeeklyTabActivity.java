/*
 * Report tab screen whose type code is the fixed string 2.
 */
package com.garbenor.waiqing.ui.workreport.weekly;

import com.garbenor.waiqing.ui.workreport.BaseTabActivity;

public class WeeklyTabActivity extends BaseTabActivity{

	@Override
	protected String getType() {
		return "2";
	}

}

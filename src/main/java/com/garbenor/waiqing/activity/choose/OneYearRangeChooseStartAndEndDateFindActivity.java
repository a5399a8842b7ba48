package com.garbenor.waiqing.activity.choose;

import com.garbenor.waiqing_dichan.R;

import java.util.Calendar;

/**
 * Picks a start and end date at most one year apart.
 */
public class OneYearRangeChooseStartAndEndDateFindActivity extends ChooseStartAndEndDateFindActivity{
	
	@Override
	protected boolean checkRange(long start, long end) {
		if(!super.checkRange(start, end)){
			return false;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start * 1000);
		c.add(Calendar.YEAR, 1);
		if(end * 1000 >= c.getTimeInMillis()){
			mToastManager.show(R.string.choose_date_over_one_year);
			return false;
		}
		return true;
	}
}

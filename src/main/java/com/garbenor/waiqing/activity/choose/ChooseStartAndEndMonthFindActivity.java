package com.garbenor.waiqing.activity.choose;

import com.garbenor.waiqing.utils.DateFormatUtils;

import java.util.Calendar;

/**
 * Picks a range of whole months: a picked start day moves to the first of its month, an end day
 * to the last.
 */
public class ChooseStartAndEndMonthFindActivity extends ChooseStartAndEndDateFindActivity{
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onDateChoosed(true);
		onDateChoosed(false);
		updateUI();
	}
	
	@Override
	protected void onDateChoosed(boolean bStart) {
		Calendar c = bStart ? mStart : mEnd;
		c.set(Calendar.DAY_OF_MONTH, bStart ? 1 : c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
	
	@Override
	protected String formatDay(Calendar c) {
		return DateFormatUtils.format(c.getTimeInMillis() / 1000, DateFormatUtils.getYM());
	}
}

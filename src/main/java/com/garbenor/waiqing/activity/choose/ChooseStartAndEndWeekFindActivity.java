package com.garbenor.waiqing.activity.choose;

import java.util.Calendar;

/**
 * Picks a range of whole weeks (Monday to Sunday): a picked start day moves to its Monday, an end
 * day to its Sunday.
 */
public class ChooseStartAndEndWeekFindActivity extends ChooseStartAndEndDateFindActivity{
	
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
		int diff = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		c.add(Calendar.DAY_OF_MONTH, bStart ? -diff : 6 - diff);
	}
}

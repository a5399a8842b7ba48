package com.garbenor.waiqing.activity;

/**
 * A screen whose records follow a chosen time (e.g. the day a date bar shows).
 */
public interface TimeChooseable {
	
	/**
	 * @param time the chosen time in milliseconds
	 */
	public void setChooseTime(long time);
}

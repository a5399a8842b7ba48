// Stand-in for the android-datepicker library (net.simonvt.datepicker.DatePicker), which Maven
// Central does not serve. Three net.simonvt NumberPicker spinners, year (id R.id.year), month
// (R.id.month, short month names) and day (R.id.day), that keep a valid date between 1900 and 2100
// or a set minimum and maximum; the day spinner can be hidden to pick a month. Wrapping the month or
// day spinner carries into the year or month, as the library does. The NumberPickers need
// numberPickerStyle in the theme.
package net.simonvt.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garbenor.library.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

public class DatePicker extends FrameLayout {

	/** Hears every date the spinners settle on. */
	interface OnDateChangedListener {
		void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private static final int DEFAULT_START_YEAR = 1900;
	private static final int DEFAULT_END_YEAR = 2100;

	private final NumberPicker mYearSpinner;
	private final NumberPicker mMonthSpinner;
	private final NumberPicker mDaySpinner;
	private final String[] mShortMonths;
	private final Calendar mCurrentDate = Calendar.getInstance();
	private final Calendar mMinDate = Calendar.getInstance();
	private final Calendar mMaxDate = Calendar.getInstance();
	private OnDateChangedListener mOnDateChangedListener;

	public DatePicker(Context context) {
		this(context, null);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mShortMonths = Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));

		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				onSpinnerChanged(picker, oldVal, newVal);
			}
		};
		mYearSpinner = addSpinner(row, R.id.year, listener);
		mMonthSpinner = addSpinner(row, R.id.month, listener);
		mDaySpinner = addSpinner(row, R.id.day, listener);
		mYearSpinner.setOnLongPressUpdateInterval(100);
		mDaySpinner.setFormatter(NumberPicker.getTwoDigitFormatter());

		mMinDate.clear();
		mMinDate.set(DEFAULT_START_YEAR, Calendar.JANUARY, 1);
		mMaxDate.clear();
		mMaxDate.set(DEFAULT_END_YEAR, Calendar.DECEMBER, 31);
		updateSpinners();
	}

	/**
	 * No later date can be picked; a later current date moves back to it.
	 */
	public void setMaxDate(long maxDate) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(maxDate);
		mMaxDate.clear();
		mMaxDate.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		if (dayOf(mCurrentDate) > dayOf(mMaxDate)) {
			setDate(mMaxDate.get(Calendar.YEAR), mMaxDate.get(Calendar.MONTH), mMaxDate.get(Calendar.DAY_OF_MONTH));
		}
		updateSpinners();
	}

	/**
	 * No earlier date can be picked; an earlier current date moves up to it.
	 */
	public void setMinDate(long minDate) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(minDate);
		mMinDate.clear();
		mMinDate.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		if (dayOf(mCurrentDate) < dayOf(mMinDate)) {
			setDate(mMinDate.get(Calendar.YEAR), mMinDate.get(Calendar.MONTH), mMinDate.get(Calendar.DAY_OF_MONTH));
		}
		updateSpinners();
	}

	/**
	 * Leaves only the year and month spinners.
	 */
	public void hideDayView() {
		mDaySpinner.setVisibility(View.GONE);
	}

	void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener listener) {
		setDate(year, monthOfYear, dayOfMonth);
		updateSpinners();
		mOnDateChangedListener = listener;
	}

	int getYear() {
		return mCurrentDate.get(Calendar.YEAR);
	}

	int getMonth() {
		return mCurrentDate.get(Calendar.MONTH);
	}

	int getDayOfMonth() {
		return mCurrentDate.get(Calendar.DAY_OF_MONTH);
	}

	private NumberPicker addSpinner(LinearLayout row, int id, NumberPicker.OnValueChangeListener listener) {
		NumberPicker np = new NumberPicker(getContext());
		np.setId(id);
		np.setOnValueChangedListener(listener);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = (int) (8 * getResources().getDisplayMetrics().density);
		lp.leftMargin = margin;
		lp.rightMargin = margin;
		row.addView(np, lp);
		return np;
	}

	private void onSpinnerChanged(NumberPicker picker, int oldVal, int newVal) {
		Calendar temp = (Calendar) mCurrentDate.clone();
		if (picker == mDaySpinner) {
			int maxDay = temp.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (oldVal == maxDay && newVal == 1) {
				temp.add(Calendar.DAY_OF_MONTH, 1);
			} else if (oldVal == 1 && newVal == maxDay) {
				temp.add(Calendar.DAY_OF_MONTH, -1);
			} else {
				temp.add(Calendar.DAY_OF_MONTH, newVal - oldVal);
			}
		} else if (picker == mMonthSpinner) {
			if (oldVal == 11 && newVal == 0) {
				temp.add(Calendar.MONTH, 1);
			} else if (oldVal == 0 && newVal == 11) {
				temp.add(Calendar.MONTH, -1);
			} else {
				temp.add(Calendar.MONTH, newVal - oldVal);
			}
		} else {
			temp.set(Calendar.YEAR, newVal);
		}
		setDate(temp.get(Calendar.YEAR), temp.get(Calendar.MONTH), temp.get(Calendar.DAY_OF_MONTH));
		updateSpinners();
		if (mOnDateChangedListener != null) {
			mOnDateChangedListener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
		}
	}

	/**
	 * Sets the date, kept between the minimum and maximum; a day past the month's end becomes its
	 * last day.
	 */
	private void setDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		if (dayOf(c) < dayOf(mMinDate)) {
			c = (Calendar) mMinDate.clone();
		} else if (dayOf(c) > dayOf(mMaxDate)) {
			c = (Calendar) mMaxDate.clone();
		}
		mCurrentDate.clear();
		mCurrentDate.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Gives each spinner the range the minimum and maximum leave for the current date; a spinner
	 * wraps only over its full range.
	 */
	private void updateSpinners() {
		int year = getYear();
		int month = getMonth();
		boolean atMinYear = year == mMinDate.get(Calendar.YEAR);
		boolean atMaxYear = year == mMaxDate.get(Calendar.YEAR);
		int monthMin = atMinYear ? mMinDate.get(Calendar.MONTH) : 0;
		int monthMax = atMaxYear ? mMaxDate.get(Calendar.MONTH) : 11;
		boolean atMinMonth = atMinYear && month == mMinDate.get(Calendar.MONTH);
		boolean atMaxMonth = atMaxYear && month == mMaxDate.get(Calendar.MONTH);
		int monthDays = mCurrentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		int dayMin = atMinMonth ? mMinDate.get(Calendar.DAY_OF_MONTH) : 1;
		int dayMax = atMaxMonth ? mMaxDate.get(Calendar.DAY_OF_MONTH) : monthDays;

		mDaySpinner.setMinValue(dayMin);
		mDaySpinner.setMaxValue(dayMax);
		mDaySpinner.setWrapSelectorWheel(dayMin == 1 && dayMax == monthDays);

		mMonthSpinner.setDisplayedValues(null);
		mMonthSpinner.setMinValue(monthMin);
		mMonthSpinner.setMaxValue(monthMax);
		mMonthSpinner.setDisplayedValues(Arrays.copyOfRange(mShortMonths, monthMin, monthMax + 1));
		mMonthSpinner.setWrapSelectorWheel(monthMin == 0 && monthMax == 11);

		mYearSpinner.setMinValue(mMinDate.get(Calendar.YEAR));
		mYearSpinner.setMaxValue(mMaxDate.get(Calendar.YEAR));
		mYearSpinner.setWrapSelectorWheel(false);

		mYearSpinner.setValue(year);
		mMonthSpinner.setValue(month);
		mDaySpinner.setValue(getDayOfMonth());
	}

	/** A sortable number for the calendar day of c. */
	private static int dayOf(Calendar c) {
		return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}
}

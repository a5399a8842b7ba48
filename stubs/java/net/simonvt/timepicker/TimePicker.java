// Stand-in for the android-timepicker library (net.simonvt.timepicker.TimePicker), which Maven
// Central does not serve. Two net.simonvt NumberPicker spinners, hour (0-23, shown with AM/PM in
// 12-hour mode) and minute, whose ranges can be narrowed; every change is reported to the
// OnTimeChangedListener. The NumberPickers need numberPickerStyle in the theme.
package net.simonvt.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;
import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

public class TimePicker extends FrameLayout {

	public interface OnTimeChangedListener {
		void onTimeChanged(TimePicker view, int hourOfDay, int minute);
	}

	private final NumberPicker mHourSpinner;
	private final NumberPicker mMinuteSpinner;
	private boolean mIs24HourView = true;
	private int mMinHour = 0;
	private int mMaxHour = 23;
	private int mMinMinute = 0;
	private int mMaxMinute = 59;
	private OnTimeChangedListener mOnTimeChangedListener;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (mOnTimeChangedListener != null) {
					mOnTimeChangedListener.onTimeChanged(TimePicker.this, getCurrentHour(), getCurrentMinute());
				}
			}
		};
		mHourSpinner = addSpinner(row, listener);
		mMinuteSpinner = addSpinner(row, listener);
		mMinuteSpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
		mMinuteSpinner.setOnLongPressUpdateInterval(100);
		updateHourFormat();
		updateRanges();
	}

	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		mOnTimeChangedListener = listener;
	}

	/** The latest hour that can be picked; a later current hour moves back to it. */
	public void setMaxHour(int hour) {
		mMaxHour = Math.max(0, Math.min(23, hour));
		updateRanges();
	}

	public void setMinHour(int hour) {
		mMinHour = Math.max(0, Math.min(23, hour));
		updateRanges();
	}

	/** The latest minute that can be picked; a later current minute moves back to it. */
	public void setMaxMinute(int minute) {
		mMaxMinute = Math.max(0, Math.min(59, minute));
		updateRanges();
	}

	public void setMinMinute(int minute) {
		mMinMinute = Math.max(0, Math.min(59, minute));
		updateRanges();
	}

	void setIs24HourView(boolean is24HourView) {
		mIs24HourView = is24HourView;
		updateHourFormat();
	}

	void setCurrentHour(int hour) {
		mHourSpinner.setValue(hour);
	}

	void setCurrentMinute(int minute) {
		mMinuteSpinner.setValue(minute);
	}

	int getCurrentHour() {
		return mHourSpinner.getValue();
	}

	int getCurrentMinute() {
		return mMinuteSpinner.getValue();
	}

	private NumberPicker addSpinner(LinearLayout row, NumberPicker.OnValueChangeListener listener) {
		NumberPicker np = new NumberPicker(getContext());
		np.setOnValueChangedListener(listener);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = (int) (8 * getResources().getDisplayMetrics().density);
		lp.leftMargin = margin;
		lp.rightMargin = margin;
		row.addView(np, lp);
		return np;
	}

	/**
	 * A minimum above the maximum leaves just the maximum. A spinner wraps only over its full range.
	 */
	private void updateRanges() {
		int hourMin = Math.min(mMinHour, mMaxHour);
		int minuteMin = Math.min(mMinMinute, mMaxMinute);
		mHourSpinner.setMinValue(hourMin);
		mHourSpinner.setMaxValue(mMaxHour);
		mHourSpinner.setWrapSelectorWheel(hourMin == 0 && mMaxHour == 23);
		mMinuteSpinner.setMinValue(minuteMin);
		mMinuteSpinner.setMaxValue(mMaxMinute);
		mMinuteSpinner.setWrapSelectorWheel(minuteMin == 0 && mMaxMinute == 59);
	}

	private void updateHourFormat() {
		if (mIs24HourView) {
			mHourSpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
		} else {
			final String[] ampm = new DateFormatSymbols(Locale.getDefault()).getAmPmStrings();
			mHourSpinner.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int value) {
					int h = value % 12 == 0 ? 12 : value % 12;
					return ampm[value / 12] + " " + h;
				}
			});
		}
	}
}

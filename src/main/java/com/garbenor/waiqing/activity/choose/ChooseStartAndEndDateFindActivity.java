package com.garbenor.waiqing.activity.choose;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.core.XBaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Calendar;

/**
 * Picks a start and an end date. The "data" FindResult gives the range shown first, "id" the
 * result's id and "max_time" (ms) the latest day allowed. OK returns a FindActivity.FindResult
 * ("result" extra) with start_time at the start of the first day and end_time at the end of the
 * last one, in seconds, and the range as showString.
 */
public class ChooseStartAndEndDateFindActivity extends XBaseActivity implements View.OnClickListener{
	
	protected Calendar	mStart = Calendar.getInstance();
	protected Calendar	mEnd = Calendar.getInstance();
	
	private TextView	mTextViewStart;
	private TextView	mTextViewEnd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long now = XApplication.getFixSystemTime();
		mStart.setTimeInMillis(now);
		mEnd.setTimeInMillis(now);
		FindActivity.FindResult fr = (FindActivity.FindResult)getIntent().getSerializableExtra("data");
		if(fr != null && fr.start_time != 0 && fr.end_time != 0){
			mStart.setTimeInMillis(fr.start_time * 1000);
			mEnd.setTimeInMillis(fr.end_time * 1000);
		}
		
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		mTextViewStart = addRow(ll);
		mTextViewEnd = addRow(ll);
		getBaseScreen().setContentView(ll);
		addTextButtonInTitleRight(R.string.ok);
		updateUI();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.custom_date;
	}
	
	private TextView addRow(LinearLayout parent){
		TextView tv = new TextView(this);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		int pad = SystemUtils.dipToPixel(this, 12);
		tv.setPadding(pad, pad, pad, pad);
		tv.setBackgroundResource(com.garbenor.library.R.drawable.selector_list_item_bg);
		tv.setOnClickListener(this);
		parent.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return tv;
	}
	
	protected void updateUI(){
		mTextViewStart.setText(getString(R.string.choose_start_date) + "  " + formatDay(mStart));
		mTextViewEnd.setText(getString(R.string.choose_end_date) + "  " + formatDay(mEnd));
	}
	
	protected String formatDay(Calendar c){
		return DateFormatUtils.format(c.getTimeInMillis() / 1000, DateFormatUtils.getYMd());
	}
	
	@Override
	public void onClick(View v) {
		final Calendar c = v == mTextViewStart ? mStart : mEnd;
		DatePickerDialog d = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				c.set(year, monthOfYear, dayOfMonth);
				onDateChoosed(c == mStart);
				updateUI();
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		long maxTime = getIntent().getLongExtra("max_time", 0);
		if(maxTime > 0){
			d.getDatePicker().setMaxDate(maxTime);
		}
		d.show();
	}
	
	/**
	 * A date was picked; subclasses snap it (e.g. to a week).
	 */
	protected void onDateChoosed(boolean bStart){
	}
	
	/**
	 * The start of the first day, in seconds.
	 */
	protected long getStartTime(){
		Calendar c = (Calendar)mStart.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}
	
	/**
	 * The last second of the last day.
	 */
	protected long getEndTime(){
		Calendar c = (Calendar)mEnd.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis() / 1000 - 1;
	}
	
	/**
	 * True when the range may be returned; shows why not otherwise.
	 */
	protected boolean checkRange(long start, long end){
		if(end < start){
			mToastManager.show(R.string.choose_date_end_before_start);
			return false;
		}
		return true;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		long start = getStartTime();
		long end = getEndTime();
		if(checkRange(start, end)){
			String id = getIntent().getStringExtra("id");
			FindActivity.FindResult fr = new FindActivity.FindResult(id == null ? "" : id, start, end,
					formatDay(mStart) + "~" + formatDay(mEnd));
			android.content.Intent data = new android.content.Intent();
			data.putExtra("result", fr);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}

/*
 * Turns a date picker dialog into a year-and-week picker: the day wheel is hidden, the month wheel
 * is reused as a week wheel whose labels are built per year, and the year wheel stays. Every wheel
 * change goes through onValueChange, which moves the shared calendar mCurrentDate, then
 * updateWeeks rebuilds the week list when the year has changed and updateSpinners pushes the
 * selection back to the wheels and the title. Weeks run Monday to Sunday; the first week of a year
 * ends on its first Sunday, and its label starts on the Monday of the previous December.
 * Confirming the dialog reports the year, the week number and that week's day-of-year range to the
 * caller's listener.
 */
package com.garbenor.waiqing.utils;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garbenor.waiqing.ui.workreport.WorkReportUtils;
import com.garbenor.waiqing_dichan.R;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;
import net.simonvt.numberpicker.NumberPicker;

/**
 * Receives value changes from both wheels and the dialog's confirm callback, so all state changes
 * run through this one object.
 */
public class WeekDialogProxy implements NumberPicker.OnValueChangeListener , DatePickerDialog.OnDateSetListener
{

	/**
	 * Day-of-year bounds of one week within year; the first week's daystart is always 1, even
	 * though its label starts in the previous year.
	 */
	public static class DayRange
	{
		int year;
		int daystart;
		int dayend;
	}
	
	public interface OnDateSetListener
	{
		/**
		 * week is 1-based, and daystart and dayend are day-of-year numbers in that year.
		 */
		public void DateSet(DatePicker view, int year, int week , int daystart, int dayend);
	}
	
	/**
	 * Week labels for the year in years, one per wheel position; rangs at the same index holds
	 * that week's days.
	 */
	private String[] weeks;
	
	private DayRange[] rangs;
	
	/**
	 * The year wheel's bounds; minweek and maxweek stay -1 until setMinDate or setMaxDate supply a
	 * week limit inside the boundary year.
	 */
	private int minyear = 1900;
	private int minweek = -1;
	private int maxyear = 2100;
	private int maxweek = -1;
	
	/**
	 * Year the weeks array was built for; 0 makes the first updateWeeks call always build it.
	 */
	private int years = 0;
	/**
	 * Selected week, 1-based, so the week wheel's value is week - 1.
	 */
	private int week = 0;
	private Locale mCurrentLocale;
	 private Calendar  mCurrentDate;
	 
	 private OnDateSetListener mListener;
	 
	 /**
	  * Once set, later rebuilds keep the current week number rather than picking the week that
	  * holds mCurrentDate.
	  */
	 private boolean first=false;
	
	public WeekDialogProxy(Context context, int year, int monthOfYear, int dayOfMonth, OnDateSetListener listener)
	{
		// Must come first: it creates mCurrentDate, which is null until now and is written a few
		// lines below.
		setCurrentLocale(Locale.getDefault());
		dialog=new DatePickerDialog(context, R.style.DatePickerDialog,this,year, monthOfYear, dayOfMonth);
		mListener = listener;
		datePicker=dialog.getDatePicker();
		
		// The month wheel is taken over as the week wheel, so the day wheel is not needed.
		datePicker.findViewById(R.id.day).setVisibility(View.GONE);
		mWeekSpinner=(NumberPicker)dialog.getDatePicker().findViewById(R.id.month);
		mWeekSpinnerInput=(EditText)mWeekSpinner.findViewById(R.id.np__numberpicker_input);
		mWeekSpinner.setOnLongPressUpdateInterval(200);
		mWeekSpinner.setOnValueChangedListener(this);
		
		mYearSpinner=(NumberPicker)dialog.getDatePicker().findViewById(R.id.year);
		mYearSpinnerInput=(EditText)mYearSpinner.findViewById(R.id.np__numberpicker_input);
		mYearSpinner.setOnValueChangedListener(this);
		mYearSpinner.setOnLongPressUpdateInterval(100);
		
		 Calendar cal=Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DATE, dayOfMonth);
		// The wheels are looked up before this point because updateWeeks and updateSpinners write
		// to them.
		mCurrentDate.setTimeInMillis(WorkReportUtils.getFixWeekTime(cal.getTimeInMillis()));
		updateWeeks();
		this.updateSpinners();
		
		this.setTextSizeOfWheel(12);
	}
	
	public WeekDialogProxy(Context context, OnDateSetListener listener)
	{
		// Defaults the starting week to the one containing the current time.
		this(context,listener,System.currentTimeMillis());
	}
	
	public WeekDialogProxy(Context context, OnDateSetListener listener,long date)
	{
		setCurrentLocale(Locale.getDefault());
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(date);
		dialog=new DatePickerDialog(context, R.style.DatePickerDialog,this,cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		mListener = listener;
		datePicker=dialog.getDatePicker();
		
		datePicker.findViewById(R.id.day).setVisibility(View.GONE);
		mWeekSpinner=(NumberPicker)dialog.getDatePicker().findViewById(R.id.month);
		mWeekSpinnerInput=(EditText)mWeekSpinner.findViewById(R.id.np__numberpicker_input);
		mWeekSpinner.setOnLongPressUpdateInterval(200);
		mWeekSpinner.setOnValueChangedListener(this);
		
		mYearSpinner=(NumberPicker)dialog.getDatePicker().findViewById(R.id.year);
		mYearSpinnerInput=(EditText)mYearSpinner.findViewById(R.id.np__numberpicker_input);
		mYearSpinner.setOnValueChangedListener(this);
		mYearSpinner.setOnLongPressUpdateInterval(100);
		
		mCurrentDate.setTimeInMillis(WorkReportUtils.getFixWeekTime(date));
		updateWeeks();
		this.updateSpinners();
		
		this.setTextSizeOfWheel(12);
	}
	
	/**
	 * The date goes through getFixWeekTime, the same as the start date, before the Calendar
	 * overload takes its year and week index.
	 */
	public void setMaxDate(long maxDate) {
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(WorkReportUtils.getFixWeekTime(maxDate));
        setMaxDate(cal);
    }

    public void setMinDate(long minDate) {
    	Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(WorkReportUtils.getFixWeekTime(minDate));
    	setMinDate(cal);
    }
    
    /**
     * Reaches the library wheel's private input field and selector paint by reflection, sets the
     * input text to 16 sp and copies its pixel size into the paint, so the drawn wheel and the
     * edit box match; only the week wheel is changed, and any reflection failure is printed and
     * ignored.
     */
    public void setTextSizeOfWheel(float textsize){  
        
        try {          
            Class<?>  wheelview_c = Class.forName("net.simonvt.numberpicker.NumberPicker");  
            
            Field f = wheelview_c.getDeclaredField("mInputText");  
            f.setAccessible(true);
            EditText mInputText = (EditText)f.get(mWeekSpinner);
            mInputText.setTextSize(16);
            int textSize=(int) mInputText.getTextSize();
            
            
            f = wheelview_c.getDeclaredField("mSelectorWheelPaint");  
            f.setAccessible(true);
            Paint mSelectorWheelPaint = (Paint)f.get(mWeekSpinner);
            mSelectorWheelPaint.setTextSize(textSize);  
        } catch (ClassNotFoundException e) {  
                e.printStackTrace();  
        } catch (IllegalArgumentException e) {  
                e.printStackTrace();  
        } catch (IllegalAccessException e) {  
                e.printStackTrace();  
        } catch (NoSuchFieldException e) {  
                e.printStackTrace();  
        }  
    }
    DatePickerDialog dialog;
    DatePicker datePicker;
    NumberPicker mYearSpinner;
    EditText mYearSpinnerInput;
    NumberPicker mWeekSpinner;
    EditText mWeekSpinnerInput;
    /**
     * The day fields the dialog passes in are not used; the result comes from the proxy's own
     * years and week, and rangs[week-1] gives the day range.
     */
    @Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
    	if(mListener!=null){
    		mListener.DateSet(datePicker, years, week, rangs[week-1].daystart, rangs[week-1].dayend);
    	}
	}

	public void show(){
		dialog.show();
	}
	/**
	 * Wrapping the week wheel past its end changes the year: going from the last week to index 0
	 * moves to the next year, and going from 0 to the last moves to the previous one, unless years
	 * is already at maxyear or minyear.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) 
	{
		 updateInputState();
		 if (picker == mWeekSpinner) 
		 {
			 // Wheel values are 0-based indexes, so wheel value 0 is week 1.
			 week=newVal+1;
			 if(oldVal==this.weeks.length-1&&newVal==0){
				 if(years!=maxyear){
					 mCurrentDate.set(Calendar.YEAR, years+1);
				 }
			 }
			 else if(oldVal==0&&newVal==this.weeks.length-1){
				 if(years!=minyear){
					 mCurrentDate.set(Calendar.YEAR, years-1);
				 }
			 }
        }
		else if (picker == mYearSpinner) 
        { 
			mCurrentDate.set(Calendar.YEAR, newVal);
        } 
		else 
		{ 
            throw new IllegalArgumentException(); 
        } 
		// After a forward wrap, week is 1 and stays 1 in the new year; after a backward wrap, week
		// equals the old week count, which updateWeeks sees as "was on the last week" and moves to
		// the new year's last week.
		updateWeeks();
		updateSpinners();
	}
	
	
    private void setCurrentLocale(Locale locale) {
        if (locale.equals(mCurrentLocale)) {
            return;
        }
        mCurrentLocale = locale;
        mCurrentDate = getCalendarForLocale(mCurrentDate, locale);
    }
    
    /**
     * Copies only the instant into a calendar for the new locale; other settings of the old
     * calendar are not carried over.
     */
    private Calendar getCalendarForLocale(Calendar oldCalendar, Locale locale) {
        if (oldCalendar == null) {
            return Calendar.getInstance(locale);
        } else {
            final long currentTimeMillis = oldCalendar.getTimeInMillis();
            Calendar newCalendar = Calendar.getInstance(locale);
            newCalendar.setTimeInMillis(currentTimeMillis);
            return newCalendar;
        }
    }
    
    private void updateInputState() 
    { 
        // Make sure that if the user changes the value and the IME is active 
        // for one of the inputs of this widget, the IME is closed. 
        InputMethodManager inputMethodManager = 
                (InputMethodManager) datePicker.getContext().getSystemService( 
                        Context.INPUT_METHOD_SERVICE); 
        if (inputMethodManager != null)
        {
        	 if (inputMethodManager.isActive(mYearSpinnerInput)) 
             { 
                 mYearSpinnerInput.clearFocus(); 
                 inputMethodManager.hideSoftInputFromWindow(datePicker.getWindowToken(), 0); 
             } 
           else if (inputMethodManager.isActive(mWeekSpinnerInput)) 
            { 
                mWeekSpinnerInput.clearFocus(); 
                inputMethodManager.hideSoftInputFromWindow(datePicker.getWindowToken(), 0); 
            }
        }
       
    } 
    
    /**
     * The title is the year, the year string resource, and the selected week's label.
     */
    private void updateSpinners() 
    {
    	mWeekSpinner.setValue(week - 1);
    	mYearSpinner.setValue(years);
    	mWeekSpinner.invalidate();
        
        dialog.setTitle(new StringBuilder().append(years).append(datePicker.getContext().getString(R.string.year)).append(" ").append(weeks[week-1]).toString()); 
    }
    
    /**
     * Rebuilds the labels only when mCurrentDate has moved to a new year, then always sets the
     * week wheel's range, wrapping and labels for min and max limits.
     */
    private void updateWeeks()
    {
    	if(this.years!=mCurrentDate.get(Calendar.YEAR))
    	{
    		 this.years=mCurrentDate.get(Calendar.YEAR);
    		int day=mCurrentDate.get(Calendar.DAY_OF_YEAR);
    		int days=mCurrentDate.getActualMaximum(Calendar.DAY_OF_YEAR);
    		boolean lastweek=false;
    		if(this.weeks!=null){
    			// If the old selection was the old year's last week, the selection follows to the
    			// new year's last week, whose count may differ.
    			int oldweek=this.weeks.length;
    			if(this.week==oldweek){
    				lastweek=true;
    			}
    		}
    		int weekindex=0;
			int nd=1;
			
			// getWeeks counts with the same stepping as the loop below, so the arrays fit exactly.
			int size=this.getWeeks();
			
			this.weeks=new String[size];
			
			this.rangs=new DayRange[size];
		
			mCurrentDate.set(Calendar.DAY_OF_YEAR, 1);
			// This local week holds a Calendar day-of-week constant and hides the week field; the
			// field is reached through this.week.
			int week=mCurrentDate.get(Calendar.DAY_OF_WEEK);
    		
			while(nd<=days)
			{
				int from_m;
				int from_d;
				
				int y;
				
				
				DayRange r=new DayRange();
				r.year=this.years;
				r.daystart=nd;
				String from="";
				String to="";
				
				
				// Example: if 1 January is a Wednesday (4), temday is 8-4+1 = 5, so the week ends
				// on day 5, a Sunday. Its label starts at day y-(6-5) = y-1 of the previous year,
				// which is 30 December, a Monday.
				if(week!=Calendar.MONDAY)
				{
					// the first week starts on the Monday before Jan 1, taken from the previous year
					int temday=1;
					if(week!=Calendar.SUNDAY){
						temday=8-week+1;
					}
					int day_=nd+temday-1;
					Calendar calendar=Calendar.getInstance();
					calendar.set(Calendar.YEAR, this.years-1);
					y=calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
					calendar.set(Calendar.DAY_OF_YEAR, y-(6-day_));
					from_m=calendar.get(Calendar.MONTH)+1;
					from_d=calendar.get(Calendar.DAY_OF_MONTH);
					from=new StringBuilder().append(String.format("%02d",from_m)).append("-").append(String.format("%02d",from_d)).toString();
					
				}
				else
				{
					mCurrentDate.set(Calendar.DAY_OF_YEAR, nd);
					from=new StringBuilder().append(String.format("%02d",(mCurrentDate.get(Calendar.MONTH)+1))).append("-").append(String.format("%02d",mCurrentDate.get(Calendar.DAY_OF_MONTH))).toString();
				}
				
				
				int end;
				if(week!=Calendar.MONDAY)
				{
					int temday=1;
					if(week!=Calendar.SUNDAY){
						temday=8-week+1;
					}
					nd=nd+temday-1;
					week=Calendar.MONDAY;
					end=nd;
				}
				else
				{
					nd=nd+6;
					end=nd;
					// Days after this Sunday that do not fill a whole week are left out: nd jumps
					// to days, so the loop ends, and those days fall in the next year's first
					// week.
					if(nd+7>days){
						nd=days;
					}
				}
				
				r.dayend=end;
				mCurrentDate.set(Calendar.DAY_OF_YEAR, end);
				to=new StringBuilder().append(String.format("%02d", mCurrentDate.get(Calendar.MONTH)+1)).append("-").append(String.format("%02d",mCurrentDate.get(Calendar.DAY_OF_MONTH))).toString();
				rangs[weekindex]=r;
				weeks[weekindex++]=new StringBuilder().append(datePicker.getContext().getString(R.string.weekindex,weekindex)).append("(").append(from).append("~").append(to).append(")").toString();
				
				// Picks the first week whose end reaches the remembered day of year; this only
				// happens on the first build.
				if(nd>=day&&!first)
				{
					this.week=weekindex;
					first =true;
				}
				nd=nd+1;
			}
			
			// Puts back the day of year that the loop overwrote, so mCurrentDate keeps its
			// position in the new year.
			mCurrentDate.set(Calendar.DAY_OF_YEAR, day);
			if(this.week>weekindex){
				this.week=weekindex;
			}
			if(lastweek){
				this.week=weekindex;
			}
    	}
    	// Displayed values are cleared before the range changes, so the old label array is never
    	// checked against a new, larger range.
    	mWeekSpinner.setDisplayedValues(null);
    	if(this.years==this.minyear||this.years==this.maxyear)
    	{
    		// In the max year, a selection on or past maxweek is pulled back to maxweek, and the
    		// wheel stops there without wrapping.
    		if((this.week==this.weeks.length||(this.maxweek!=-1&&this.maxweek<=this.week))&&this.years==this.maxyear)
    		{
    			mWeekSpinner.setMinValue(0);
    			if(this.maxweek!=-1&&this.maxweek<=this.week)
    			{
    				this.week=this.maxweek;
    				mWeekSpinner.setMaxValue(this.maxweek-1);
    			}
    			else
    			{
    				mWeekSpinner.setMaxValue(this.weeks.length - 1);
    			}
        		mWeekSpinner.setWrapSelectorWheel(false);
    		}
    		else if((this.week==1||(1<this.minweek&&this.week<=this.minweek))&&this.years==this.minyear)
    		{
    			if(1<this.minweek&&this.week<=this.minweek)
    			{
    				this.week=this.minweek;
    				mWeekSpinner.setMinValue(this.minweek-1);
    			}
    			else
    			{
    				mWeekSpinner.setMinValue(0);
    			}
        		mWeekSpinner.setMaxValue(this.weeks.length - 1);
        		mWeekSpinner.setWrapSelectorWheel(false);
    		}
    		else
    		{
    			mWeekSpinner.setMinValue(0);
    			mWeekSpinner.setMaxValue(this.weeks.length - 1);
        		mWeekSpinner.setWrapSelectorWheel(true);
    		}
    	}
    	else
    	{
    		mWeekSpinner.setMinValue(0);
			mWeekSpinner.setMaxValue(this.weeks.length - 1);
    		mWeekSpinner.setWrapSelectorWheel(true);
    	}

        // The labels cover only the allowed index range, because the wheel shows displayed values
        // indexed from its min value.
        String[] displayedValues = copyOfRange(this.weeks,mWeekSpinner.getMinValue(), mWeekSpinner.getMaxValue() + 1);
        mWeekSpinner.setDisplayedValues(displayedValues);
        
        mYearSpinner.setMinValue(this.minyear);
        mYearSpinner.setMaxValue(this.maxyear);
        mYearSpinner.setWrapSelectorWheel(false);
    }
    
    /**
     * Clamps the current year down to the new max before rebuilding, so the week limit applies to
     * the year being shown.
     */
    private void setMaxDate(Calendar cal) 
    {
      this.maxyear=cal.get(Calendar.YEAR);
      int year=mCurrentDate.get(Calendar.YEAR);
      if(this.maxyear<year){
    	  mCurrentDate.set(Calendar.YEAR, this.maxyear);
      }
      // getWeekIndex moves cal to 1 January; cal is not read again after this.
      this.maxweek=getWeekIndex(cal);
      updateWeeks();
      updateSpinners();
    }

    private void setMinDate(Calendar cal) {
      this.minyear=cal.get(Calendar.YEAR);
      int year=mCurrentDate.get(Calendar.YEAR);
      if(this.minyear>year){
    	  mCurrentDate.set(Calendar.YEAR, this.minyear);
      }
      this.minweek=getWeekIndex(cal);
      updateWeeks();
      updateSpinners();
    }
    
    /**
     * Counts the weeks of mCurrentDate's year with the same first-week and end-of-year rules as
     * updateWeeks; i = 7-week+2 equals temday there, and the day of year is restored before
     * returning.
     */
    private int getWeeks(){
    	int num=0;
    	int days=mCurrentDate.getActualMaximum(Calendar.DAY_OF_YEAR);
    	int day=mCurrentDate.get(Calendar.DAY_OF_YEAR);
    	int nd=1;
		mCurrentDate.set(Calendar.DAY_OF_YEAR, nd);
		int week=mCurrentDate.get(Calendar.DAY_OF_WEEK);
		while(nd<=days)
		{
			int i=1;
			
			num++;
			if(week!=Calendar.MONDAY)
			{
				if(week!=Calendar.SUNDAY){
					i=7-week+2;
				}
				nd=nd+i-1;
				week=Calendar.MONDAY;
			}
			else
			{
				nd=nd+6;
				if(nd+7>days){
					nd=days;
				}
			}
			
			nd=nd+1;
		}
    	mCurrentDate.set(Calendar.DAY_OF_YEAR, day);
    	return num;
    }
    
    /**
     * Returns the 1-based week holding the calendar's day by stepping week ends until one reaches
     * that day. Unlike getWeeks it has no end-of-year cutoff, so a day after the last full week
     * gets the following number. The argument is moved to 1 January and left there.
     */
    private int getWeekIndex(Calendar mCurrentDate){
    	int num=0;
    	int days=mCurrentDate.getActualMaximum(Calendar.DAY_OF_YEAR);
    	int day=mCurrentDate.get(Calendar.DAY_OF_YEAR);
    	int nd=1;
		mCurrentDate.set(Calendar.DAY_OF_YEAR, nd);
		int week=mCurrentDate.get(Calendar.DAY_OF_WEEK);
		while(nd<=days)
		{
			num++;
			if(week!=Calendar.MONDAY)
			{
				if(week!=Calendar.SUNDAY){
					nd=nd+7-week+1;
				}
				week=Calendar.MONDAY;
				if(nd>=day){
					break;
				}
			}
			else
			{
				nd=nd+6;
				if(nd>=day){
					break;
				}
			}
			nd=nd+1;
		}
    	return num;
    	
    }
    
    
    @SuppressWarnings("unchecked")
	public static <T> T[] copyOfRange(T[] original, int start, int end) {
        int originalLength = original.length;
        if (start > end) {
            throw new IllegalArgumentException();
        }
        if (start < 0 || start > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int resultLength = end - start;
        int copyLength = Math.min(resultLength, originalLength - start);
        T[] result = (T[]) Array
                .newInstance(original.getClass().getComponentType(), resultLength);
        System.arraycopy(original, start, result, 0, copyLength);
        return result;
    }
}

package com.garbenor.waiqing.activity.choose;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.TabButtonClickActivityPlugin;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the user pick a time range from a list of presets (today, this week, ...; added with
 * addChooseTime) or a custom range from a picker activity. The range (seconds) goes to the
 * listener, and, when registered on an activity, into its http params and its "choose time" tab
 * button opens the list.
 */
public class ChooseTimeActivityPlugin extends ActivityPlugin<BaseActivity> implements
		TabButtonClickActivityPlugin,HttpParamActivityPlugin{
	
	public static interface OnChooseTimeListener{
		/**
		 * Start and end in seconds; both 0 means no time limit.
		 */
		public void onTimeChoosed(long startTime, long endTime);
	}
	
	private static final int RequestCode_CustomDate = 4321;
	
	private OnChooseTimeListener	mListener;
	private List<Integer>			mChooseTimeIds = new ArrayList<Integer>();
	private int						mDefaultIndex = -1;
	private int						mSelectIndex = -1;
	private Class<? extends Activity>	mCustomChooseDateActivityClass = ChooseStartAndEndDateFindActivity.class;
	private String					mStartTimeHttpKey = "time_start";
	private String					mEndTimeHttpKey = "time_end";
	private long					mMaxTime;
	
	private long					mStartTime;
	private long					mEndTime;
	
	public ChooseTimeActivityPlugin(OnChooseTimeListener listener){
		mListener = listener;
	}
	
	public ChooseTimeActivityPlugin addChooseTime(int textResId){
		mChooseTimeIds.add(textResId);
		return this;
	}
	
	/**
	 * The preset chosen at the start; its range is used until the user picks another.
	 */
	public ChooseTimeActivityPlugin setDefaultItemIndex(int index){
		mDefaultIndex = index;
		mSelectIndex = index;
		long[] range = buildRange(getSelectTextId());
		if(range != null){
			mStartTime = range[0];
			mEndTime = range[1];
		}
		return this;
	}
	
	public ChooseTimeActivityPlugin setDefaultItem(int textResId){
		return setDefaultItemIndex(mChooseTimeIds.indexOf(textResId));
	}
	
	public ChooseTimeActivityPlugin setCustomChooseDateActivityClass(Class<? extends Activity> clazz){
		mCustomChooseDateActivityClass = clazz;
		return this;
	}
	
	public ChooseTimeActivityPlugin setStartAndEndTimeHttpKey(String startKey, String endKey){
		mStartTimeHttpKey = startKey;
		mEndTimeHttpKey = endKey;
		return this;
	}
	
	/**
	 * The latest time (ms) the custom picker allows.
	 */
	public ChooseTimeActivityPlugin setMaxTime(long time){
		mMaxTime = time;
		return this;
	}
	
	public long getStartTime(){
		return mStartTime;
	}
	
	public long getEndTime(){
		return mEndTime;
	}
	
	private int getSelectTextId(){
		return mSelectIndex >= 0 && mSelectIndex < mChooseTimeIds.size() ? mChooseTimeIds.get(mSelectIndex) : 0;
	}
	
	/**
	 * Shows the list of presets; custom_date opens the picker activity.
	 */
	public void chooseTime(final Activity activity){
		String[] items = new String[mChooseTimeIds.size()];
		for(int i = 0; i < items.length; ++i){
			items[i] = activity.getString(mChooseTimeIds.get(i));
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.choose_time)
			.setSingleChoiceItems(items, mSelectIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					int textId = mChooseTimeIds.get(which);
					if(textId == R.string.custom_date){
						launchCustomChooseDate(activity, which);
					}else{
						mSelectIndex = which;
						long[] range = buildRange(textId);
						notifyTimeChoosed(range[0], range[1]);
					}
				}
			}).show();
	}
	
	private int mPendingCustomIndex;
	
	private void launchCustomChooseDate(Activity activity, int index){
		mPendingCustomIndex = index;
		Intent i = new Intent(activity, mCustomChooseDateActivityClass);
		i.putExtra("id", activity.getString(R.string.custom_date));
		FindActivity.FindResult fr = new FindActivity.FindResult(activity.getString(R.string.custom_date),
				mStartTime, mEndTime, null);
		i.putExtra("data", fr);
		if(mMaxTime != 0){
			i.putExtra("max_time", mMaxTime);
		}
		// Inside an activity group the result goes to the group, which passes it on.
		Activity launcher = activity.getParent() instanceof ActivityGroup ? activity.getParent() : activity;
		launcher.startActivityForResult(i, RequestCode_CustomDate);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RequestCode_CustomDate && resultCode == Activity.RESULT_OK && data != null){
			FindActivity.FindResult fr = (FindActivity.FindResult)data.getSerializableExtra("result");
			if(fr != null){
				mSelectIndex = mPendingCustomIndex;
				notifyTimeChoosed(fr.start_time, fr.end_time);
			}
		}
	}
	
	private void notifyTimeChoosed(long start, long end){
		mStartTime = start;
		mEndTime = end;
		if(mListener != null){
			mListener.onTimeChoosed(start, end);
		}
	}
	
	/**
	 * Puts the chosen range into the http values of the group's current list and refreshes it.
	 */
	public void refreshChild(ActivityGroup group){
		Activity a = group.getCurrentActivity();
		if(a instanceof PerspectiveActivity){
			PerspectiveActivity<?> pa = (PerspectiveActivity<?>)a;
			pa.putHttpNameValues(mStartTimeHttpKey, mStartTime == 0 ? "" : String.valueOf(mStartTime));
			pa.putHttpNameValues(mEndTimeHttpKey, mEndTime == 0 ? "" : String.valueOf(mEndTime));
			if(pa.isRefreshing()){
				pa.cancelRefresh();
			}
			pa.startRefresh();
		}
	}
	
	/**
	 * Puts the name of the chosen preset after the title text, in brackets.
	 */
	public void updateTitle(TextView tv){
		int textId = getSelectTextId();
		if(textId != 0){
			String title = String.valueOf(tv.getText());
			int pos = title.indexOf("(");
			if(pos >= 0){
				title = title.substring(0, pos);
			}
			tv.setText(title + "(" + tv.getContext().getString(textId) + ")");
		}
	}
	
	@Override
	public boolean onTabButtonClicked(TabButtonAdapter tba, TabButtonAdapter.TabButtonInfo tbi) {
		if(mActivity != null && tbi.getId().equals(mActivity.getString(R.string.choose_time))){
			chooseTime(mActivity);
			return true;
		}
		return false;
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> values) {
		values.put(mStartTimeHttpKey, mStartTime == 0 ? "" : String.valueOf(mStartTime));
		values.put(mEndTimeHttpKey, mEndTime == 0 ? "" : String.valueOf(mEndTime));
	}
	
	/**
	 * The range of a preset in seconds, from the start of its first day to the end of its last;
	 * {0,0} for "all", null for custom_date.
	 */
	private static long[] buildRange(int textId){
		if(textId == 0 || textId == R.string.custom_date){
			return null;
		}
		if(textId == R.string.all){
			return new long[]{0, 0};
		}
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(XApplication.getFixSystemTime());
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Calendar end = (Calendar)start.clone();
		if(textId == R.string.today){
			end.add(Calendar.DAY_OF_MONTH, 1);
		}else if(textId == R.string.yesterday){
			start.add(Calendar.DAY_OF_MONTH, -1);
		}else if(textId == R.string.this_week || textId == R.string.last_week){
			start.setFirstDayOfWeek(Calendar.MONDAY);
			int diff = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			start.add(Calendar.DAY_OF_MONTH, -diff);
			if(textId == R.string.last_week){
				start.add(Calendar.DAY_OF_MONTH, -7);
			}
			end = (Calendar)start.clone();
			end.add(Calendar.DAY_OF_MONTH, 7);
		}else if(textId == R.string.this_month || textId == R.string.last_month){
			start.set(Calendar.DAY_OF_MONTH, 1);
			if(textId == R.string.last_month){
				start.add(Calendar.MONTH, -1);
			}
			end = (Calendar)start.clone();
			end.add(Calendar.MONTH, 1);
		}else if(textId == R.string.this_quarter){
			start.set(Calendar.DAY_OF_MONTH, 1);
			start.set(Calendar.MONTH, start.get(Calendar.MONTH) / 3 * 3);
			end = (Calendar)start.clone();
			end.add(Calendar.MONTH, 3);
		}else if(textId == R.string.nearly_three_month){
			end.add(Calendar.DAY_OF_MONTH, 1);
			start.add(Calendar.MONTH, -3);
		}else{
			return null;
		}
		return new long[]{start.getTimeInMillis() / 1000, end.getTimeInMillis() / 1000 - 1};
	}
}

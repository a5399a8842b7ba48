/*
 * Shows one user's check-in records for a chosen month as a pull-to-refresh list, with a
 * statistics section above a day-by-day table. A refresh pushes HTTP_DakaUserMonthRecord with the
 * user id from the launch intent and the month held by the date bar. GetRunner parses the response
 * and appends a computed clock-in type, and onEventRunEnd fills both adapters from that result.
 * Picking another month reloads and retitles the page. Tapping a day cell, or a cell tagged with
 * an abnormal DakaItem, opens that day's detail.
 */
package com.garbenor.waiqing.ui.daka;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.adapter.TableAdapter;
import com.garbenor.waiqing.utils.ChooseYMDateBar;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CheckInRecordUserMonthRecordActivity extends PullToRefreshActivity implements ChooseYMDateBar.OnChooseDateListener,View.OnClickListener{
	
	private ChooseYMDateBar mChooseDateBar;
	private TableAdapter mTableAdapter;
	private UserDakaTableAdapter mUserDakaTableAdapter;
	private CheckInRecordUserMonthDetailActivity.UserStatisticAdapter mStatisticAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsHideViewFirstLoad(true);
		super.onCreate(savedInstanceState);
		TabButtonAdapter tba = WUtils.initBottomTabUI(this);
		// mChooseDateBar must be assigned here, before updateTitle and buildHttpValues, because
		// both read getChooseTime from it.
		mChooseDateBar = new ChooseYMDateBar().init(this).create(tba, this);
		
		// The runner fetches the month list and parses it into UserRecordDetail; GetRunner then
		// adds the clock-in type string that onEventRunEnd reads back.
		mEventManager.registerEventRunner(WQEventCode.HTTP_DakaUserMonthRecord, 
				new GetRunner("/attendance/monthusers", UserRecordDetail.class));
		
		// Relies on mTableAdapter already being assigned by onCreateAdapter; if it were still null
		// at this line, the checker would hold null. setIsTable(true) makes the checker treat the
		// table section as the list to test for emptiness.
		mPullToRefreshPlugin.setAdapterEmptyChecker(new CheckInRecordUserMonthDetailActivity.UserMonthAdapterEmptyChecker(mTableAdapter, null).setIsTable(true));
		
		
		updateTitle();
		setNoResultText(getString(R.string.no_result_prefix)+getString(R.string.check_work_record));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
	}
	
	/**
	 * The keys must match what this class reads: "id" feeds the uid parameter and "name" feeds the
	 * title.
	 */
	public static Bundle buildLaunchBundle(String uid,String uname,long time){
		Bundle b = new Bundle();
		b.putString("name", uname);
		b.putLong("time", time);
		b.putString("id", uid);
		return b;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// The section order sets the screen layout: statistics first, then the day table. Both
		// adapters are kept in fields so that onEventRunEnd can refill them.
		SectionAdapter sa = new SectionAdapter();
		sa.addSection(mStatisticAdapter = new CheckInRecordUserMonthDetailActivity.UserStatisticAdapter(this));
		mTableAdapter = new TableAdapter(mUserDakaTableAdapter = new UserDakaTableAdapter());
		sa.addSection(mTableAdapter);
		return sa;
	}

	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_DakaUserMonthRecord, buildHttpValues());
	}
	
	/**
	 * getChooseTime is in milliseconds but the formatter takes seconds, so it is divided by 1000.
	 * For example, 1,700,000,000,000 ms becomes 1,700,000,000 s before the month is formatted.
	 */
	public HashMap<String, String> buildHttpValues(){
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("uid", getIntent().getStringExtra("id"));
		values.put("month", DakaUtils.buildHttpValueMonth(mChooseDateBar.getChooseTime() / 1000));
		return values;
	}

	/**
	 * Left empty: each refresh brings the whole month in one response, so there are no further
	 * pages.
	 */
	@Override
	public void onStartLoadMore(XEndlessAdapter endlessAdapter) {
	}

	@Override
	public void onDateChanged(long lTime) {
		// The new month only reaches the request through buildHttpValues, so a fresh refresh is
		// started rather than reusing the last result.
		startRefreshCancelPre();
		updateTitle();
	}
	
	public void updateTitle(){
		mTextViewTitle.setText(getString(R.string.daka_user_month_record_title, getIntent().getStringExtra("name"),
				DateFormatUtils.format(mChooseDateBar.getChooseTime() / 1000, DateFormatUtils.getYM())));
	}

	/**
	 * Cells carry a row in two ways. Day-column cells hold the UserDakaInfo as the plain tag.
	 * Other cells hold it under R.id.viewBg, and their plain tag may be a DakaItem, which opens
	 * the day only when it is abnormal.
	 */
	@Override
	public void onClick(View v) {
		Object item = v.getTag();
		if(item!=null){
			if(item instanceof CheckInRecordTodayDetailActivity.DakaItem == true){
				CheckInRecordTodayDetailActivity.DakaItem di = (CheckInRecordTodayDetailActivity.DakaItem)item;
				if(di.isAbnormal()){
					Object obj = v.getTag(R.id.viewBg);
					if(obj!=null && obj instanceof UserDakaInfo){
						launchDayDetail((UserDakaInfo)obj);
					}
				}
			}else if(item instanceof UserDakaInfo){
				UserDakaInfo udi = (UserDakaInfo) item;
				launchDayDetail(udi);
			}
		}
	}
	
	/**
	 * Keeps the year, month and time of day of the chosen date and replaces only the day of month.
	 * For example, a chosen time in March with day "15" opens March 15. The result is passed on in
	 * seconds.
	 */
	private void launchDayDetail(UserDakaInfo udi){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mChooseDateBar.getChooseTime());
		calendar.set(Calendar.DAY_OF_MONTH, SystemUtils.safeParseInt(udi.day));
		CheckInRecordDetailActivity.launch(this, calendar.getTimeInMillis() / 1000);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_DakaUserMonthRecord){
			if(event.isSuccess()){
				UserRecordDetail s = event.findReturnParam(UserRecordDetail.class);
				mStatisticAdapter.mAdapter.replaceAll(s.stat);
				mUserDakaTableAdapter.mClockinType = event.findReturnParam(String.class);
				mUserDakaTableAdapter.replaceAll(s.list);
				checkNoResult();
			}
		}
	}
	
	/**
	 * Runs the normal GET-and-parse first, then adds a String return parameter. This is the only
	 * String that onEventRunEnd looks up, by String.class.
	 */
	private static class GetRunner extends SimpleGetDetailRunner{

		public GetRunner(String url, Class<?> itemClass) {
			super(url, itemClass);
		}
		
		@Override
		public void onEventRun(Event event) throws Exception {
			super.onEventRun(event);
			UserRecordDetail udi = event.findReturnParam(UserRecordDetail.class);
			event.addReturnParam(DakaUtils.calculateClockinType(udi.list));
		}
		
	}
	
	/**
	 * day is the day of month as text. It is shown in the day column and parsed by
	 * launchDayDetail.
	 */
	private static class UserDakaInfo extends CheckInRecordTodayDetailActivity.ClockInInfo{
		String day;
	}
	
	/**
	 * Both lists start empty, so a response that lacks "stat" or "list" leaves an empty list
	 * rather than null.
	 */
	private static class UserRecordDetail{
		@JsonAnnotation(listItem=CheckInRecordTodayAbnormalSummaryActivity.StatisticItem.class)
		List<CheckInRecordTodayAbnormalSummaryActivity.StatisticItem> stat = new ArrayList<CheckInRecordTodayAbnormalSummaryActivity.StatisticItem>();
		
		@JsonAnnotation(listItem=UserDakaInfo.class)
		List<UserDakaInfo> list = new ArrayList<UserDakaInfo>();
	}
	
	private class UserDakaTableAdapter extends CheckInRecordTodayDetailActivity.DakaTableAdapter<UserDakaInfo>{
		
		@Override
		public CheckInRecordTodayDetailActivity.DakaInfo getDakaInfo(int row) {
			return mItems.get(row).list;
		}
		
		@Override
		public void onUpdateView(View convertView, TextView tv, int row,
				int column) {
			super.onUpdateView(convertView, tv, row, column);
			// Column -1 is the day column and row -1 is the header row. Only data rows get a tag
			// and a click listener.
			if(column == -1){//day
				if(row == -1){//title
					tv.setText(R.string.daily_date);
				}else{
					UserDakaInfo item = mItems.get(row);
					SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.normal_black);
					tv.setText(item.day);
					convertView.setTag(item);
					convertView.setOnClickListener(CheckInRecordUserMonthRecordActivity.this);
				}
			}else if(row>=0){
				UserDakaInfo item = mItems.get(row);
				convertView.setTag(R.id.viewBg, item);
				convertView.setOnClickListener(CheckInRecordUserMonthRecordActivity.this);
			}
		}
	}
}

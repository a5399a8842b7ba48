/*
 * Shows one user's month of clock-ins: a grid of counts per label, then the records grouped by
 * day. The data comes from /attendance/monthuser, using the uid and month from the intent. After
 * the first successful load, run() is posted to scroll to the entry the caller asked for, chosen
 * from the head, info, daka_type and time extras. Tapping a count scrolls to its group, and
 * tapping a record opens it through DakaUtils.
 */
package com.garbenor.waiqing.ui.daka;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.PullToRefreshActivity;
import com.garbenor.common.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.daka.CheckInRecordTodayAbnormalSummaryActivity.ItemAdapter;
import com.garbenor.waiqing.ui.daka.CheckInRecordTodayAbnormalSummaryActivity.Statistic;
import com.garbenor.waiqing.ui.daka.CheckInRecordTodayAbnormalSummaryActivity.StatisticItem;
import com.garbenor.waiqing.ui.daka.DataGroupAdapter.PosInfo;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class CheckInRecordUserMonthDetailActivity extends PullToRefreshActivity implements Runnable{

	private UserStatisticAdapter mStatisticAdapter;
	private DataGroupAdapter mDataGroupAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsHideViewFirstLoad(true);
		super.onCreate(savedInstanceState);
		WUtils.initBottomTabUI(this);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_DakaUserMonthDetail, 
				new SimpleGetDetailRunner("/attendance/monthuser", 
						Statistic.class));
		setNoResultTextId(R.string.daka_no_result_detail);
		
		// This needs mDataGroupAdapter and mStatisticAdapter already set by onCreateAdapter; if
		// they are still null here, the checker holds nulls.
		mPullToRefreshPlugin.setAdapterEmptyChecker(
				new UserMonthAdapterEmptyChecker(mDataGroupAdapter, mStatisticAdapter));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.pulltorefresh;
		ba.mHasTitle = false;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// The statistic grid comes first and the grouped records second; the scroll positions in
		// run() and setPosition count from the top of this combined list.
		SectionAdapter sa = new SectionAdapter();
		sa.addSection(mStatisticAdapter = new UserStatisticAdapter(this));
		sa.addSection(mDataGroupAdapter = new DataGroupAdapter()
				.setItemAdapter(new ItemAdapter(this)));
		return sa;
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_DakaUserMonthDetail, buildHttpValues());
	}
	
	public HashMap<String, String> buildHttpValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("uid", getIntent().getStringExtra("id"));
		// A missing time extra becomes 0 before the month value is built.
		values.put("month", DakaUtils.buildHttpValueMonth(getIntent().getLongExtra("time", 0)));
		return values;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof StatisticItem){
			StatisticItem si = (StatisticItem) item;
			setPosition(si.name);
		}else if(item instanceof PosInfo){
			PosInfo pi = (PosInfo) item;
			DakaUtils.launchDataItem(this, pi);
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_DakaUserMonthDetail){
			if(event.isSuccess()){
				// wasEmpty is read before replaceAll, so run() is scheduled only when the list had
				// no groups, not on refreshes that already had data. removeCallbacks leaves at
				// most one run() pending, and post defers it until after this callback.
				boolean wasEmpty = mDataGroupAdapter.getCount() <= 0;
				Statistic s = event.findReturnParam(Statistic.class);
				mStatisticAdapter.mAdapter.replaceAll(s.list);
				mDataGroupAdapter.replaceAll(s.items);
				if(wasEmpty){
					CheckInRecordUserMonthDetailActivity.this.removeCallbacks(this);
					CheckInRecordUserMonthDetailActivity.this.post(this);
				}
				checkNoResult();
			}
		}
	}

	@Override
	public void run() {
		// A head extra names the group to jump to. Otherwise a leave or travel label found in info
		// wins, for example info that contains the leave label. Failing both, the group matching
		// the record's date and slot description is used.
		String head = getIntent().getStringExtra("head");
		if(TextUtils.isEmpty(head)){
			String info = getIntent().getStringExtra("info");
			boolean bHandled = false;
			if(!TextUtils.isEmpty(info)){
				for(StatisticItem si : mStatisticAdapter.mAdapter.getAllItem()){
					if(info.contains(si.name) && (getString(R.string.qingjia).equals(si.name) || getString(R.string.chuchai).equals(si.name))){
						setPosition(si.name);
						bHandled = true;
						break;
					}
				}
			}
			if(!bHandled){
				long time = getIntent().getLongExtra("time", 0);
				String typename = DateFormatUtils.format(time, DateFormatUtils.getYMd());
				String desc = getIntent().getStringExtra("daka_type");
				int pos = mDataGroupAdapter.findIndexByFirstTypenameAndDesc(typename, desc);
				if(pos >= 0){
					mPullToRefreshPlugin.smoothSetSelection(pos + 1);
				}
			}
		}else{
			setPosition(head);
		}
	}
	
	/**
	 * A name with no matching group (index -1) leaves the list where it is.
	 */
	public void setPosition(String name){
		int pos = mDataGroupAdapter.findIndex(name);
		if(pos >= 0){
			mPullToRefreshPlugin.smoothSetSelection(pos + 2);
		}
	}

	/**
	 * Section made of one view inflated in advance; that same grid view is returned for every
	 * position. The activity is the grid's click listener.
	 */
	static class UserStatisticAdapter extends HideableAdapter{

		View mConvertView;
		UserStatisticItemAdapter mAdapter;
		
		public UserStatisticAdapter(PullToRefreshActivity context) {
			mConvertView = SystemUtils.inflate(context, R.layout.daka_adapter_user_statistic);
			GridView gv = (GridView)mConvertView.findViewById(R.id.gv);
			gv.setAdapter(mAdapter = new UserStatisticItemAdapter());
			gv.setOnItemClickListener(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
	}
	
	static class UserStatisticItemAdapter extends SetBaseAdapter<StatisticItem>{

		/**
		 * The keys are localized label strings, so a StatisticItem name gets its colour only on an
		 * exact match. Zero counts are gray, and names that do not match fall back to the leave
		 * blue.
		 */
		private HashMap<String, Integer> mMapNameToColor = new HashMap<String, Integer>();
		private int mGrayColor = 0xffd2d2d2;
		
		public UserStatisticItemAdapter(){
			mMapNameToColor.put(WUtils.getString(R.string.qingjia), 0xff3795dd);
			mMapNameToColor.put(WUtils.getString(R.string.chuchai), 0xff3795dd);
			mMapNameToColor.put(WUtils.getString(R.string.daka_not_checkin), 0xffe95e3f);
			mMapNameToColor.put(WUtils.getString(R.string.daka_late), 0xffdb7acb);
			mMapNameToColor.put(WUtils.getString(R.string.daka_leave_early), 0xffdb7acb);
			mMapNameToColor.put(WUtils.getString(R.string.daka_time_error), 0xffffab3e);
			mMapNameToColor.put(WUtils.getString(R.string.daka_loc_error), 0xffffab3e);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.daka_adapter_user_statistic_item);
			}
			TextView tvNum = (TextView)convertView.findViewById(R.id.tvNum);
			TextView tvName = (TextView)convertView.findViewById(R.id.tvName);
			CircleView cv = (CircleView) convertView.findViewById(R.id.cv);
			
			StatisticItem si = (StatisticItem) getItem(position);
			tvNum.setText(String.valueOf(si.num));
			tvName.setText(si.name);
			if(si.num == 0){
				cv.setColor(mGrayColor);
			}else{
				Integer color = mMapNameToColor.get(si.name);
				cv.setColor(color == null ? 0xff3795dd : color);
			}
			
			return convertView;
		}
		
	}

	/**
	 * Decides emptiness from the record adapter's count and shows or hides the statistic section
	 * to match. With setIsTable(true) one row is left out of the count: a count of 1 becomes 0,
	 * the page counts as empty, and the grid is hidden.
	 */
	static class UserMonthAdapterEmptyChecker implements PullToRefreshPlugin.AdapterEmptyChecker{
		ListAdapter mCheckCountAdapter;
		HideableAdapter mHideAdapter;
		boolean mIsTable;

		public UserMonthAdapterEmptyChecker(ListAdapter checkCountAdapter,HideableAdapter hideAdapter){
			mCheckCountAdapter = checkCountAdapter;
			mHideAdapter = hideAdapter;
		}
		
		public UserMonthAdapterEmptyChecker setIsTable(boolean isTable) {
			mIsTable = isTable;
			return this;
		}


		@Override
		public boolean onCheckAdapterEmpty(PullToRefreshPlugin plugin) {
			boolean empty = true;
			int count = mCheckCountAdapter.getCount();
			if(mIsTable){
				count--;
			}
			if(count <= 0){
				if(mHideAdapter != null){
					mHideAdapter.setIsShow(false);
				}
			}else{
				if(mHideAdapter != null){
					mHideAdapter.setIsShow(true);
				}
				empty = false;
			}
			
			return empty;
		}
		
	}

	/**
	 * Loading more does nothing; each pull-down refresh replaces all the content.
	 */
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {}
}

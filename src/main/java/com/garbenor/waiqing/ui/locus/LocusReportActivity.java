/*
 * Shows a paged list of location-track reports fetched from "/locus/excptrack", with a date header
 * row inserted before each run of reports from one day. onCreate must register the HTTP runner and
 * the filter converters before refresh or load-more push their events, since both send the
 * parameters built by buildHttpValues. Each page passes through onReplaceItems or onAddItems,
 * which mix header items into the list. LocusReportAdapter then draws headers and reports as two
 * view types, and a click on a report opens its track.
 */
package com.garbenor.waiqing.ui.locus;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.adapter.StickyHeader;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.function.FindResultToHttpValueProvider;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.tsz.afinal.FinalActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LocusReportActivity extends PerspectiveActivity<LocusReportActivity.LocusReport>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each list response is parsed into LocusReport objects through the JSONObject
		// constructor.
		mEventManager.registerEventRunner(WQEventCode.HTTP_LocusReport, new SimpleGetListRunner("/locus/excptrack", LocusReport.class));
		// The keys are the same string resources that LocusReportFindActivity uses as filter group
		// titles, so each chosen filter is turned into request parameters by the matching
		// provider.
		registerFindGroupIdToHttpConvertProvider(R.string.type, new SimpleFindResultToHttpValueProvider("status"));
		registerFindGroupIdToHttpConvertProvider(R.string.by_time, new LocusTimeFindResultToHttpValueProvider());
		registerFindGroupIdToHttpConvertProvider(R.string.by_people, new PeopleFindResultToHttpValueProvider());
		// Until a type filter is chosen, the status parameter covers every status in the shared
		// set, and uid is derived from the current look type.
		putHttpNameValues("status", LocusReportFindActivity.getStatusSet().getStatusContainAll());
		putHttpNameValues("uid",
				WUtils.handleLookTypeUidHttpParam("", mLookType));
	}

	@Override
	protected void onInitAttribute(com.garbenor.core.BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.guiji_report;
	}

	@Override
	protected int getAddAdapterTextId() {
		return 0;
	}

	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(WQEventCode.HTTP_LocusReport,
				buildHttpValues());
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		pushEventLoad(WQEventCode.HTTP_LocusReport,
				buildHttpValues());
	}

	@Override
	protected SetBaseAdapter<LocusReport> onCreateSetAdapter() {
		return new LocusReportAdapter();
	}

	@Override
	public void onReplaceItems(Collection<LocusReport> items) {
		// last starts as null so the first report always gets a header; e.g. reports from days A,
		// A, B become header A, report, report, header B, report.
		List<LocusReport> temp = new ArrayList<LocusReport>();
		LocusReport last = null;
		for(LocusReport locus : items){
			if(isInSameDay(last, locus) == false){
				temp.add(new LocusReport(locus.timeStamp / 1000));
			}
			temp.add(locus);
			last = locus;
		}
		mSetAdapter.replaceAll(temp);
	}

	@Override
	protected void onAddItems(Collection<LocusReport> items) {
		List<LocusReport> temp = new ArrayList<LocusReport>();
		// Starts from the last row already shown so that a page continuing the same day adds no
		// second header for it.
		LocusReport last = mSetAdapter.getCount() > 0 ? 
				(LocusReport)mSetAdapter.getItem(mSetAdapter.getCount() - 1) : null;
		for(LocusReport locus : items){
			if(isInSameDay(last, locus) == false){
				temp.add(new LocusReport(locus.timeStamp / 1000));
			}
			temp.add(locus);
			last = locus;
		}
		mSetAdapter.addAll(temp);
	}

	@Override
	protected void onItemClick(LocusReport item) {
		// Header rows carry no track, so clicks on them are ignored.
		if(item.isTime == false){
			LocusActivity.launch(this, item.timeStamp, item.uid, item.uname);
		}
	}
	
	/**
	 * Returns false when either side is null, which is what forces a header before the first item.
	 */
	protected boolean isInSameDay(LocusReport p1,LocusReport p2){
		return p1 != null && p2 != null ? 
				DateUtils.isDateDayEqual(p1.timeStamp, p2.timeStamp) : false;
	}
	
	/**
	 * Built either from a server record or as a synthetic header row; isTime tells the two apart.
	 */
	static class LocusReport extends IDObject{
		
		private static final long serialVersionUID = 1L;

		public LocusReport(JSONObject jo)throws JSONException{
			super(jo.getString("id"));
			
			JsonParseUtils.parse(jo, this);
			
			// timeStamp is derived from the day string, so grouping by day relies on day parsing
			// with this pattern.
			timeStamp = DateFormatUtils.parseTime(day, DateFormatUtils.getDirectYMd());
		}
		public LocusReport(long time){
			// A random UUID gives each header an id of its own, distinct from the server ids of
			// reports.
			super(UUID.randomUUID().toString());
			
			isTime = true;
			showString = DateFormatUtils.format(time, DateFormatUtils.dfBarsYMd);
		}
		
		/**
		 * For header rows timeStamp, day and the other server fields stay at their defaults; only
		 * showString is set.
		 */
		long timeStamp;
		
		String day;
		String status;
		String length;
		String uid;
		String uname;
		
		String showString;
		boolean isTime;
	}
	
	/**
	 * View type 1 is a header and 0 a report; keeping them apart means a recycled convertView
	 * always has the layout its type expects.
	 */
	private static class LocusReportAdapter extends SetBaseAdapter<LocusReport> implements StickyHeader{
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			LocusReport report = (LocusReport) getItem(position);
			return report.isTime ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LocusReport report = (LocusReport) getItem(position);
			if(report.isTime){
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_adapter_report_time);
				}
				TextView tv = (TextView) convertView.findViewById(R.id.tvTime);
				tv.setText(report.showString);
			}else{
				// Report rows reuse the holder and formatting helpers of HistoryLocusActivity,
				// with the user name shown in its time field.
				HistoryLocusActivity.ViewHolder holder;
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_adapter_history);
					holder = new HistoryLocusActivity.ViewHolder();
					FinalActivity.initInjectedView(holder,convertView);
					convertView.setTag(holder);
				}else{
					holder = (HistoryLocusActivity.ViewHolder) convertView.getTag();
				}
				holder.mTextViewTime.setText(report.uname);
				HistoryLocusActivity.setDistance(holder.mTextViewDistance, report.length);
				HistoryLocusActivity.setLocusStatus(holder.mTextViewStatus, report.status);
			}
			return convertView;
		}

		@Override
		public boolean isItemViewTypeSticky(int viewType) {
			// Only header rows stick to the top while scrolling.
			return viewType == 1;
		}

		@Override
		public View getStickyHeaderView(View convertView, int viewType,
				int index, ViewGroup parent) {
			// The sticky copy is drawn by the same getView, so it looks like the header row at
			// index.
			return getView(index, convertView, parent);
		}
	}
	
	private static class LocusTimeFindResultToHttpValueProvider implements FindResultToHttpValueProvider{

		@Override
		public void findResultToHttpValue(String groupId,
				FindActivity.FindResult result, String lookType,
				HashMap<String, String> mapValues) {
			String timeStart;
			String timeEnd;
			// "timeall" sends empty bounds; any id other than "curmonth" uses the start and end
			// times carried by the chosen result unchanged.
			if("timeall".equals(result.getId())){
				timeStart = "";
				timeEnd = "";
			}else if("curmonth".equals(result.getId())){
				long time = XApplication.getFixSystemTime();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(time);
				// For "curmonth" the range runs from midnight on the first of this month to its last
				// day, e.g. from the 1st of a 30-day month to the 30th at the current time of day.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				Calendar start = (Calendar) cal.clone();
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
				// Bounds are sent as epoch seconds, hence the division by 1000.
				timeStart = String.valueOf(start.getTimeInMillis() / 1000);
				cal.add(Calendar.MONTH, 1);
				cal.add(Calendar.DAY_OF_YEAR, -1);
				timeEnd = String.valueOf(cal.getTimeInMillis() / 1000);
			}else{
				timeStart = String.valueOf(result.start_time);
				timeEnd = String.valueOf(result.end_time);
			}
			mapValues.put("time_start", timeStart);
			mapValues.put("time_end", timeEnd);
		}
		
	}
}

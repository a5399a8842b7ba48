/*
 * Table of report completion per user over a chosen period. Each row is a user, with a fixed name
 * column, a total column and one column per header from the server. A checked cell marks a
 * finished report, and tapping it opens that report's detail. ChooseTimeActivityPlugin supplies
 * start_time and end_time, buildHttpValues adds the report type, and SimpleGetListRunner returns
 * the users plus a "head" list that onGetEventSuccess hands to the adapter.
 */
package com.garbenor.waiqing.ui.workreport;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.choose.ChooseStartAndEndMonthFindActivity;
import com.garbenor.waiqing.activity.choose.ChooseStartAndEndWeekFindActivity;
import com.garbenor.waiqing.activity.choose.ChooseTimeActivityPlugin;
import com.garbenor.waiqing.function.FunReflectManager;
import com.garbenor.waiqing.ui.TabButtonActivityPluginListener;
import com.garbenor.waiqing.ui.TableBaseActivity;
import com.garbenor.waiqing.utils.ChooseYMDateBar;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WorkReportStatisticActivity extends TableBaseActivity 
	implements ChooseTimeActivityPlugin.OnChooseTimeListener,View.OnClickListener{
	
	/**
	 * Column header from the "head" list; desc, when present, is drawn smaller on a second line.
	 */
	private static class Head{
		String name;
		String	desc;
	}
	
	/**
	 * One user's status for one column; its id is passed to the detail screen.
	 */
	private static class FinishInfo extends IDObject{
		private static final long serialVersionUID = 1L;
		boolean is_finish;
		
		public FinishInfo(String guid) {
			super(guid);
		}
	}
	
	private static class UserItem{
		String name;
		String total;
		@JsonAnnotation(listItem=FinishInfo.class)
		List<FinishInfo> item = Collections.emptyList();
	}
	
	private class StatisticAdapter extends TableSetAdapter<UserItem>{

		private List<Head> mHeads = Collections.emptyList();
		
		@Override
		public int getColumnCount() {
			// Column -1 (names) is outside this count; for example, 4 heads give 5 columns: the
			// total plus one per head.
			return mHeads.size() + 1;
		}

		@Override
		public View getView(int row, int column, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.daka_adapter_table);
				convertView.setOnClickListener(WorkReportStatisticActivity.this);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			updateCommonUI(convertView, row, column);
			// Views are recycled, so tags and the check icon are cleared on every bind. Only
			// status cells set them again, which keeps other cells from reacting to clicks.
			convertView.setTag(null);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// Row -1 is the header row and column -1 is the name column; the cell where they cross
			// shows the name label.
			if(column == -1){
				if(row == -1){
					SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.gray);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv.setText(R.string.user_info_name);
				}else{
					UserItem i = (UserItem) getItem(row);
					SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.normal_black);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					tv.setText(i.name);
				}
			}else{
				SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.gray);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				if(row == -1){
					if(column == 0){
						tv.setText(R.string.total);
					}else{
						// Column n above 0 shows head n-1; for example, column 3 reads mHeads
						// index 2.
						Head head = WUtils.getItem(column - 1, mHeads);
						if(head == null){
							tv.setText(null);
						}else{
							SpannableStringBuilder ssb = new SpannableStringBuilder(head.name);
							if(!TextUtils.isEmpty(head.desc)){
								ssb.append("\n");
								int start = ssb.length();
								ssb.append(head.desc);
								// Only the description, after the line break, is drawn at 80%
								// size.
								ssb.setSpan(new RelativeSizeSpan(0.8f), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							tv.setText(ssb);
						}
					}
				}else{
					UserItem item = (UserItem) getItem(row);
					if(column == 0){
						tv.setText(item.total);
					}else{
						tv.setText(null);
						FinishInfo fi = WUtils.getItem(column - 1, item.item);
						if(fi == null){
							tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						}else{
							// The check icon appears only for finished entries, but the tags are
							// set on every status cell so onClick can inspect it.
							tv.setCompoundDrawablesWithIntrinsicBounds(fi.is_finish?R.drawable.report_stats_check:0, 0, 0, 0);
							convertView.setTag(fi);
							convertView.setTag(R.id.tvInfo, item);
						}
					}
				}
			}
			return convertView;
		}

		@Override
		public int getWidth(int column) {
			// Widths are 80dp for names, 50dp for the total and 75dp for each head column.
			return column == -1?SystemUtils.dipToPixel(getApplication(), 80):(column == 0?SystemUtils.dipToPixel(getApplication(), 50):SystemUtils.dipToPixel(getApplication(), 75));
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventCode = WQEventCode.HTTP_WorkReportStatistic;
		
		// Besides the user list, the runner parses the "head" array into Head objects, which are
		// read back as return parameter 1.
		mEventManager.registerEventRunner(mEventCode, new SimpleGetListRunner("/workreport/statistics",UserItem.class)
				.addListItemClass("head", Head.class));
		mTableView.setAdapter(mAdapter = new StatisticAdapter());
		registerPlugin(addChooseTimes(new ChooseTimeActivityPlugin(this)
			.setStartAndEndTimeHttpKey("start_time", "end_time")));
		
		mNoResultText = getString(R.string.no_result_prefix) + WorkReportUtils.getStatisticTitle(this);
		
		mTabButtonAdapter.addChooseTimeItem();
		mTabButtonAdapter.setOnChildViewClickListener(new TabButtonActivityPluginListener(this));
	}
	
	/**
	 * Preset ranges depend on the function id. The second id also uses a week-range picker, and
	 * any id other than the first two uses a month-range picker. Every case ends with a custom
	 * option capped at the current time.
	 */
	public ChooseTimeActivityPlugin addChooseTimes(ChooseTimeActivityPlugin ap){
		String funId = WUtils.getFunId(this);
		if("35".equals(funId)){
			ap.addChooseTime(R.string.this_week)
			.addChooseTime(R.string.this_month)
			.addChooseTime(R.string.last_month);
		}else if("36".equals(funId)){
			ap.addChooseTime(R.string.this_month)
			.addChooseTime(R.string.last_month)
			.setCustomChooseDateActivityClass(ChooseStartAndEndWeekFindActivity.class);
		}else{
			ap.addChooseTime(R.string.nearly_three_month)
			.setCustomChooseDateActivityClass(ChooseStartAndEndMonthFindActivity.class);
		}
		ap.addChooseTime(R.string.custom_date).setMaxTime(XApplication.getFixSystemTime());
		return ap;
	}
	
	@Override
	protected ChooseYMDateBar onCreateChooseDateBar() {
		// No year-month bar is used; the period comes from ChooseTimeActivityPlugin.
		return null;
	}
	
	@Override
	public void onTimeChoosed(long startTime, long endTime) {
		// Only startTime is forwarded to onDateChanged.
		onDateChanged(startTime);
	}
	
	@Override
	public HashMap<String, String> buildHttpValues() {
		HashMap<String,String> map = super.buildHttpValues();
		map.put("type", WorkReportUtils.funIdToHttpType(WUtils.getFunId(this)));
		return map;
	}
	
	@Override
	public int getFirstLoadScrollX() {
		// Asks for the largest possible scroll offset on first load.
		return Integer.MAX_VALUE;
	}
	
	@Override
	protected void onGetEventSuccess(Event event) {
		((StatisticAdapter)mAdapter).mHeads = (List<Head>)event.getReturnParamAtIndex(1);
		super.onGetEventSuccess(event);
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Only finished status cells open a detail. The screen class comes from the function's
		// detail tab, and nothing opens if it has none.
		if(tag != null && tag instanceof FinishInfo){
			FinishInfo fi = (FinishInfo) tag;
			if(fi.is_finish){
				Class<?> clz = FunReflectManager.getDetailTabActivityClass(WQApplication.getFunctionInfoNoFilter(
						WUtils.getFunId(this)));
				if(clz != null){
					UserItem ui = (UserItem) v.getTag(R.id.tvInfo);
					SystemUtils.launchActivity(this, clz, WorkReportUtils.buildSingleWorkReportBundle(fi.getId(), ui.name, ""));
				}
			}
		}
	}
}

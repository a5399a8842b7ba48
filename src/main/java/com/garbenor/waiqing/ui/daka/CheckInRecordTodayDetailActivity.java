/*
 * Shows one day's clock-in records as a table with a row per user and a column per clock-in slot,
 * and opens the month detail when a name or record cell is tapped. GetRunner loads the list from
 * /attendance/day, then works out a clock-in type from the parsed items and adds it to the event.
 * onGetEventSuccess gives that type to the adapter before the base class refreshes the table. The
 * type sets the column count, which DakaInfo field each column shows and which slot number a
 * column stands for.
 */
package com.garbenor.waiqing.ui.daka;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.Event;
import com.garbenor.core.NameObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.TableBaseActivity;
import com.garbenor.waiqing.utils.ChooseYMDDateBar;
import com.garbenor.waiqing.utils.ChooseYMDateBar;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CheckInRecordTodayDetailActivity extends TableBaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEventManager.registerEventRunner(WQEventCode.HTTP_DakaDayDetail, 
				new GetRunner("/attendance/day", UserInfo.class));
		mEventCode = WQEventCode.HTTP_DakaDayDetail;
		
		mTableView.setAdapter(mAdapter = new TableAdapter());
		mNoResultText = getString(R.string.daka_today_detail_no_result);
	}

	@Override
	protected ChooseYMDateBar onCreateChooseDateBar() {
		return new ChooseYMDDateBar();
	}
	
	@Override
	public HashMap<String, String> buildHttpValues() {
		HashMap<String,String> map = super.buildHttpValues();
		map.put("day_time", String.valueOf(WUtils.getDayZeroClockSecond(mChooseDateBar.getChooseTime())));
		return map;
	}
	
	/**
	 * The type must be stored before super runs, because super refreshes the table and
	 * getColumnCount, getView and buildDakaType all read mClockinType.
	 */
	@Override
	protected void onGetEventSuccess(Event event) {
		((TableAdapter)mAdapter).mClockinType = event.findReturnParam(String.class);
		super.onGetEventSuccess(event);
	}
	
	/**
	 * Adds the name column (column -1) and the date corner cell. Each cell view is tagged with its
	 * row under R.id.tv, its column under R.id.viewBottomLine and, when it has one, its UserInfo
	 * under R.id.viewBg; onClick reads these tags.
	 */
	private class TableAdapter extends DakaTableAdapter<UserInfo>
		implements View.OnClickListener{

		@Override
		public void onUpdateView(View convertView, TextView tv, int row, int column) {
			super.onUpdateView(convertView, tv, row, column);
			convertView.setTag(R.id.tv, row);
			convertView.setTag(R.id.viewBottomLine, column);
			// Row -1 is the header row and column -1 the header column, so the corner (-1, -1)
			// shows the chosen date as month and day.
			if(column == -1){
				if(row == -1){
					tv.setText(DateFormatUtils.format(mChooseDateBar.getChooseTime() / 1000, DateFormatUtils.getMd()));
				}else{
					UserInfo rowItem = mItems.get(row);
					SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.normal_black);
					tv.setText(rowItem.uname);
					convertView.setTag(R.id.viewBg, rowItem);
					convertView.setOnClickListener(this);
				}
			}else if(row >= 0){
				UserInfo rowItem = mItems.get(row);
				convertView.setTag(R.id.viewBg, rowItem);
				convertView.setOnClickListener(this);
			}
		}

		@Override
		public DakaInfo getDakaInfo(int row) {
			return mItems.get(row).list;
		}

		/**
		 * Only views whose R.id.viewBg tag is a UserInfo react. The plain tag is the DakaItem that
		 * setDakaItem stored, null for an empty slot, so a record cell reacts only when it holds a
		 * record, while a name cell (column -1) reacts either way.
		 */
		@Override
		public void onClick(View v) {
			Object item = v.getTag(R.id.viewBg);
			if(item == null || !(item instanceof UserInfo)){
				return;
			}
			final UserInfo ui = (UserInfo) item;
			
			Object tag = v.getTag();
			final int column = (Integer)v.getTag(R.id.viewBottomLine);
			if(tag != null || column == -1){//运算之后,仅对正确行列响应
				Bundle args = new Bundle();
				// Time is sent in seconds; users lists every row as uid and name, and page is the
				// tapped user's index in that same list.
				args.putLong("time", mChooseDateBar.getChooseTime() / 1000);
				ArrayList<NameObject> nos = new ArrayList<NameObject>();
				for(UserInfo u : mItems){
					nos.add(new NameObject(u.uid, u.uname));
				}
				// The name column maps to -1 and sends no info or daka_type. The month detail
				// page's run() reads these keys to choose its scroll target.
				int daka_type = buildDakaType(column);
				if(daka_type != -1){
					args.putString("info", String.valueOf(((TextView)v.findViewById(R.id.tv)).getText()));
					args.putString("daka_type", DakaUtils.getDakaTypeDesc(daka_type, mClockinType));
				}
				args.putSerializable("users", nos);
				args.putInt("page", mItems.indexOf(ui));
				SystemUtils.launchActivity(CheckInRecordTodayDetailActivity.this, CheckInRecordUserMonthDetailTabActivity.class, args);
			}
		}
	}
	
	private static class UserInfo extends ClockInInfo{
		String uid;
		String uname;
	}
	
	static class ClockInInfo{
		String clockin_type;
		@JsonAnnotation(listItem=DakaInfo.class)
		DakaInfo list;
	}
	
	/**
	 * Each field is read from the JSON key in its annotation, and these keys match the slot
	 * numbers from buildDakaType. For example, column 1 in four-slot mode gives 3, the key of
	 * offwork, which getView also shows in column 1.
	 */
	static class DakaInfo{
		@JsonAnnotation(jsonKey="1",listItem=DakaItem.class)
		DakaItem work;
		@JsonAnnotation(jsonKey="3",listItem=DakaItem.class)
		DakaItem offwork;
		@JsonAnnotation(jsonKey="4",listItem=DakaItem.class)
		DakaItem afternoon_work;
		@JsonAnnotation(jsonKey="2",listItem=DakaItem.class)
		DakaItem afternoon_offwork;
	}
	
	static class DakaItem{
		long time;
		String status;
		boolean is_click_rang;
		boolean is_leave;
		boolean is_travel;
		
		/**
		 * True when the punch was out of range, late, early, a time error, or on travel or leave.
		 * Status "2" also counts; setDakaItem shows that status as not checked in unless on leave.
		 */
		public boolean isAbnormal(){
			return !is_click_rang || DakaUtils.isLate(status) || DakaUtils.isLeaveEarly(status)
					|| DakaUtils.isTimeError(status) || is_travel
					|| is_leave || "2".equals(status);
		}
	}
	
	static abstract class DakaTableAdapter<T> extends TableSetAdapter<T>{

		String mClockinType;
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat df = new SimpleDateFormat("H:mm");
		
		@Override
		public int getColumnCount() {
			// Type "1" gives two columns, work and afternoon_offwork; any other value, null
			// included, gives four.
			return "1".equals(mClockinType) ? 2 : 4;
		}
		
		public abstract DakaInfo getDakaInfo(int row);

		@Override
		public View getView(int row, int column, View convertView,
				ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.daka_adapter_table);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			// Size, text and colour are reset on each call, since convertView may be a recycled
			// cell that still shows another row's record.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tv.setText(null);
			SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.gray);
			updateCommonUI(convertView, row, column);
			
			onUpdateView(convertView, tv, row, column);
			if(column >= 0){
				if(row == -1){//title
					tv.setText(DakaUtils.getDakaTypeDesc(buildDakaType(column), mClockinType));
				}else{
					DakaInfo di = getDakaInfo(row);
					if(di != null){
						if("1".equals(mClockinType)){
							if(column == 0){
								setDakaItem(di.work, tv, convertView);
							}else{
								setDakaItem(di.afternoon_offwork, tv, convertView);
							}
						}else{
							if(column == 0){
								setDakaItem(di.work, tv, convertView);
							}else if(column == 1){
								setDakaItem(di.offwork, tv, convertView);
							}else if(column == 2){
								setDakaItem(di.afternoon_work, tv, convertView);
							}else{
								setDakaItem(di.afternoon_offwork, tv, convertView);
							}
						}
					}
				}
			}
			return convertView;
		}
		
		/**
		 * Maps a column to its slot number: 1, 3, 4, 2 in four-slot mode and 1, 2 otherwise. Any
		 * other column, the header column -1 included, gives -1.
		 */
		public int buildDakaType(int column){
			if(DakaUtils.isFourClockInType(mClockinType)){
				if(column == 0){
					return 1;
				}else if(column == 1){
					return 3;
				}else if(column == 2){
					return 4;
				}else if(column == 3){
					return 2;
				}
			}else{
				if(column == 0){
					return 1;
				}else if(column == 1){
					return 2;
				}
			}
			return -1;
		}
		
		public void onUpdateView(View convertView, TextView tv, int row, int column){}

		/**
		 * sb collects labels, and time holds the punch time or the not-checked-in text. The
		 * colours start as the leave colour on light blue and stay that way when no branch changes
		 * them. The view is tagged with the item, null included.
		 */
		private void setDakaItem(DakaItem item,TextView tv,View bg){
			bg.setTag(item);
			if(item == null){
				tv.setText(null);
			}else{
				String status = item.status;
				StringBuffer sb = new StringBuffer();
				int tvColor = WUtils.getColor(R.color.daka_askleave);
				int bgColor = 0xffe4f5fd;
				String time = null;
				boolean showTime = false;
				// In range, a status of "2" with no leave puts the not-checked-in text into time,
				// so it is drawn without a label line. Status "1" shows gray on white unless there
				// is leave or travel.
				if(item.is_click_rang){
					if(DakaUtils.isLate(status)){
						sb.append(WUtils.getString(R.string.daka_late));
						tvColor = WUtils.getColor(R.color.daka_late);
						bgColor = 0xfffbebf5;
						showTime = true;
					}else if(DakaUtils.isLeaveEarly(status)){
						sb.append(WUtils.getString(R.string.daka_leave_early));
						tvColor = WUtils.getColor(R.color.daka_late);
						bgColor = 0xfffbebf5;
						showTime = true;
					}else if(DakaUtils.isTimeError(status)){
						sb.append(WUtils.getString(R.string.daka_time_error));
						tvColor = WUtils.getColor(R.color.daka_time_error);
						bgColor = 0xffffefe5;
						showTime = true;
					}else if("2".equals(status)){
						if(!item.is_leave){
							time = WUtils.getString(R.string.daka_not_checkin);
							tvColor = WUtils.getColor(R.color.daka_not_checkin);
							bgColor = 0xfffcedea;
						}
					}else if("1".equals(status)){
						showTime = true;
						if(!item.is_leave && !item.is_travel){
							tvColor = WUtils.getColor(com.garbenor.library.R.color.gray);
							bgColor = 0xffffffff;
						}
					}
				}else{
					//不在打卡范围内
					if(DakaUtils.isLate(status)){
						sb.append(WUtils.getString(R.string.daka_late))
							.append(WUtils.getString(R.string.daka_loc_error));
					}else if(DakaUtils.isLeaveEarly(status)){
						sb.append(WUtils.getString(R.string.daka_leave_early))
							.append(WUtils.getString(R.string.daka_loc_error));
					}else if(DakaUtils.isTimeError(status)){
						sb.append(WUtils.getString(R.string.daka_time_loc_error));
					}else{
						sb.append(WUtils.getString(R.string.daka_loc_error));
					}
					showTime = true;
					tvColor = WUtils.getColor(R.color.daka_time_error);
					bgColor = 0xffffefe5;
				}
				
				// Leave and travel labels follow any status label. A late punch on a leave day
				// therefore reads as the late label followed by the leave label.
				if(item.is_leave){
					sb.append(WUtils.getString(R.string.qingjia));
				}
				if(item.is_travel){
					sb.append(WUtils.getString(R.string.chuchai));
				}
				
				
				// With neither time nor label, the cell stays empty and the chosen colours are not
				// applied. A label alone or a time alone is drawn in those colours. Both together
				// go to setAbnormalStatus, for example a late punch showing 9:05 above the late
				// label.
				if(showTime){
					time = formatTime(item.time);
				}
				if(TextUtils.isEmpty(time)){
					if(sb.length() == 0){
						tv.setText(null);
					}else{
						tv.setText(sb.toString());
						tv.setTextColor(tvColor);
						bg.setBackgroundColor(bgColor);
					}
				}else if(sb.length() == 0){
					tv.setText(time);
					tv.setTextColor(tvColor);
					bg.setBackgroundColor(bgColor);
				}else{
					setAbnormalStatus(item, tv, bg, time,sb.toString(), tvColor, bgColor);
				}
			}
		}
	
		private String formatTime(long time){
			return DateFormatUtils.format(time, df);
		}
		
		/**
		 * The span starts after the newline, so only the labels on the second line shrink to 80%.
		 */
		private void setAbnormalStatus(DakaItem item,TextView tv,View bg,String time,String abnormalText,int tvColor,int bgColor){
			tv.setTextColor(tvColor);
			bg.setBackgroundColor(bgColor);
			
			SpannableStringBuilder ssb = new SpannableStringBuilder(time);
			ssb.append("\n");
			int start = ssb.length();
			ssb.append(abnormalText)
				.setSpan(new RelativeSizeSpan(0.8f), start, ssb.length(),
						SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(ssb);
		}
	}
	
	/**
	 * After the base runner parses the list, it adds the clock-in type worked out from all the
	 * items as an extra String return param; bRet is passed through unchanged.
	 */
	private static class GetRunner extends SimpleGetListRunner{

		public GetRunner(String url, Class<?> itemClass) {
			super(url, itemClass);
		}
		
		@Override
		protected boolean onHandleReturnParam(Event event, JSONObject jo)
				throws Exception {
			boolean bRet = super.onHandleReturnParam(event, jo);
			List<UserInfo> items = event.findReturnParam(List.class);
			event.addReturnParam(DakaUtils.calculateClockinType(items));
			return bRet;
		}
		
	}
}

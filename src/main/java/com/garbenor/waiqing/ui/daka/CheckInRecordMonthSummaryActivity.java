/*
 * Shows one month of attendance as a table with a row per user and a column per category heading
 * sent by the server, each cell holding that user's count. Headings come from the JSON response in
 * onGetEventSuccess, and the base class then supplies the UserItem rows that TableAdapter draws.
 * Tapping a heading sorts that column on a background task, and tapping a user's cell opens that
 * user's month detail. A tip overlay is built only until the user first dismisses it, shown after
 * the first load, and hidden for good by the next touch.
 */
package com.garbenor.waiqing.ui.daka;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.Event;
import com.garbenor.core.NameObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQUserSharedPreferenceDefine;
import com.garbenor.waiqing.ui.TableBaseActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.OffsetImageSpan;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CheckInRecordMonthSummaryActivity extends TableBaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The runner is registered under the same code that is stored in mEventCode, so the two
		// must stay in step.
		mEventManager.registerEventRunner(WQEventCode.HTTP_DakaMonthSummary,
			new SimpleGetListRunner("/attendance/monthstat", UserItem.class));
		mEventCode = WQEventCode.HTTP_DakaMonthSummary;
		mTableView.setAdapter(mAdapter = new TableAdapter());
		
		mNoResultText = getString(R.string.daka_month_summary_no_resutl);
		
		// tip
		if (WQUserSharedPreferenceDefine.getBoolValue(getClass().getName(), false) == false) {
			mViewTip = SystemUtils.inflate(this, R.layout.daka_monthsummary_sort_tip);
			TextView tv = (TextView) mViewTip.findViewById(R.id.tvTip);
			// One 6dp-square drawable is shared by all three ImageSpans, and its intrinsic size
			// comes from these bounds.
			DotDrawable dd = new DotDrawable();
			dd.setBounds(0, 0, SystemUtils.dipToPixel(this, 6), SystemUtils.dipToPixel(this, 6));
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// Each "#" is a one-character placeholder that the dot image covers, so start is taken
			// before appending and the span covers exactly that character.
			ssb.append("#").setSpan(new ImageSpan(dd), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append("  ");
			ssb.append(getString(R.string.daka_sort_tip)).append("\n");
			int start = ssb.length();
			ssb.append("#").setSpan(new ImageSpan(dd), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append("  ");
			ssb.append(getString(R.string.daka_sort_tip2)).append("\n");
			start = ssb.length();
			ssb.append("#").setSpan(new ImageSpan(dd), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append("  ");
			ssb.append(getString(R.string.daka_sort_tip3));
			tv.setText(ssb);
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP;
			lp.leftMargin = SystemUtils.dipToPixel(this, 32);
			lp.rightMargin = SystemUtils.dipToPixel(this, 32);
			lp.topMargin = SystemUtils.dipToPixel(this, 4);
			// The tip stays hidden until onGetEventSuccess shows it, after the first data has
			// arrived.
			mViewTip.setVisibility(View.GONE);
			addContentView(mViewTip, lp);
		}
	}
	
	/**
	 * data holds one numeric string per heading, in the same order as mHeads, and column indexes
	 * read it directly.
	 */
	static class UserItem{
		String uid;
		String uname;
		
		@JsonAnnotation(listItem=String.class)
		List<String> data = new ArrayList<String>();
		
		private UserItem() {}
	}
	
	/**
	 * Holds a text colour resource id and a raw ARGB background colour.
	 */
	private static class ColorInfo{
		
		public ColorInfo(int tvColorId,int bgColor) {
			super();
			this.tvColorId = tvColorId;
			this.bgColor = bgColor;
		}
		int tvColorId;
		int bgColor;
	}
	
	/**
	 * Draws a filled white circle sized by its bounds, used as a bullet in the tip text.
	 */
	private static class DotDrawable extends Drawable{
		
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public DotDrawable() {
			mPaint.setColor(Color.WHITE);
		}
		@Override
		public void draw(Canvas canvas) {
			canvas.save();
			// The canvas is shifted up 14dp so the dot sits higher against the text line, and
			// save/restore keeps the shift from affecting later drawing.
			canvas.translate(0, -SystemUtils.dipToPixel(XApplication.getApplication(), 14));
			// With 6dp bounds, both the centre and the radius are 3dp.
			canvas.drawCircle(getIntrinsicWidth()/2, getIntrinsicHeight()/2, getIntrinsicWidth()/2, mPaint);
			canvas.restore();
		}

		@Override
		public void setAlpha(int alpha) {}

		@Override
		public void setColorFilter(ColorFilter cf) {}

		@Override
		public int getOpacity() {
			return 0;
		}
		
		@Override
		public int getIntrinsicWidth(){
			return getBounds().width();
		}
		
		@Override
		public int getIntrinsicHeight(){
			return getBounds().height();
		}
	}
	
	private class TableAdapter extends TableSetAdapter<UserItem> implements OnClickListener{

		private List<String> mHeads = new ArrayList<String>();
		
		/**
		 * Keys are localised heading strings, so server headings that match none of them fall back
		 * to the leave colours in getView.
		 */
		private HashMap<String, ColorInfo> mMapHeadToColorId = new HashMap<String, CheckInRecordMonthSummaryActivity.ColorInfo>();
		
		public TableAdapter(){
			// Some headings share colours: leave and business trip, late and leaving early, time
			// error and location error.
			mMapHeadToColorId.put(getString(R.string.qingjia), new ColorInfo(R.color.daka_askleave,0xFFE4F5FD));
			mMapHeadToColorId.put(getString(R.string.chuchai), new ColorInfo(R.color.daka_askleave,0xFFE4F5FD));
			
			mMapHeadToColorId.put(getString(R.string.daka_not_checkin), new ColorInfo(R.color.daka_not_checkin,0xFFFFEFE5));
			
			mMapHeadToColorId.put(getString(R.string.daka_late), new ColorInfo(R.color.daka_late,0xFFF8EBF5));
			mMapHeadToColorId.put(getString(R.string.daka_leave_early), new ColorInfo(R.color.daka_late,0xFFF8EBF5));
			
			mMapHeadToColorId.put(getString(R.string.daka_time_error), new ColorInfo(R.color.daka_time_error,0xFFFCEDEA));
			mMapHeadToColorId.put(getString(R.string.daka_loc_error), new ColorInfo(R.color.daka_time_error,0xFFFCEDEA));
		}

		@Override
		public void replaceAll(Collection<UserItem> items) {
			// New data clears the sort state, so no heading shows an arrow.
			mSortColumn = -1;
			mAsc = true;
			super.replaceAll(items);
		}
		
		@Override
		public int getColumnCount() {
			return mHeads.size();
		}

		private int mSortColumn = -1;
		private boolean mAsc = true;
		@Override
		public View getView(int row, int column, View convertView, ViewGroup parent) {
			// The listener is attached once per inflated view, and the row and column tags are
			// rewritten on every bind so that recycled views report their current cell.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.daka_adapter_table);
				convertView.setOnClickListener(this);
			}
			updateCommonUI(convertView, row, column);
			
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			// Colour and size are reset on every bind because a recycled view still carries the
			// styling of its previous cell.
			SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.gray);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			// The row is stored under the R.id.tv key and the column under R.id.viewBottomLine,
			// and onClick reads them back from these keys.
			convertView.setTag(R.id.tv, row);
			convertView.setTag(R.id.viewBottomLine, column);
			// Row -1 is the heading row and column -1 is the name column, so the corner cell shows
			// the chosen month.
			if(row == -1 && column == -1){
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				tv.setText(DateFormatUtils.format(mChooseDateBar.getChooseTime() / 1000, DateFormatUtils.getYM()));
			}else if(column == -1){
				UserItem item = mItems.get(row);
				convertView.setTag(item);
				SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.normal_black);
				tv.setText(item.uname);
			}else if(row == -1){
				String head = mHeads.get(column);
				// Only the sorted column's heading gets a second line with an up or down arrow
				// image matching mAsc.
				if(mSortColumn == column){
					SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.normal_black);
					SpannableStringBuilder ssb = new SpannableStringBuilder(head);
					ssb.append("\n");
					int start = ssb.length();
					ssb.append("#");
					ssb.setSpan(
							new OffsetImageSpan(parent.getContext(),mAsc ? R.drawable.nav_btn_sort_up : R.drawable.nav_btn_sort_down, 0).setYOffset(SystemUtils.dipToPixel(parent.getContext(), 2)), 
							start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					tv.setText(ssb);
				}else{
					tv.setText(head);
				}
			}else{
				UserItem item = mItems.get(row);
				convertView.setTag(item);
				int num = SystemUtils.safeParseInt(item.data.get(column));
				// Only positive counts get the category tint.
				if(num > 0){
					String head = mHeads.get(column);
					ColorInfo ci = mMapHeadToColorId.get(head);
					if(ci == null){
						SystemUtils.setTextColorResId(tv, R.color.daka_askleave);
						convertView.setBackgroundColor(0xFFE4F5FD);
					}else{
						SystemUtils.setTextColorResId(tv, ci.tvColorId);
						convertView.setBackgroundColor(ci.bgColor);
					}
				}
				tv.setText(String.valueOf(num));
			}
			return convertView;
		}
		
		@Override
		public int getWidth(int column){
			// The name column keeps the base width, and every count column is fixed at 65dp.
			if(column == -1){
				return super.getWidth(column);
			}else{
				return SystemUtils.dipToPixel(XApplication.getApplication(), 65);
			}
		}

		@Override
		public void onClick(View v) {
			int row = (Integer) v.getTag(R.id.tv);
			int column = (Integer) v.getTag(R.id.viewBottomLine);
			// A tap on a user's row opens the detail screen, and a tap on the heading row sorts.
			if(row != -1){
				UserItem item = (UserItem) v.getTag();
				Bundle b = new Bundle();
				b.putLong("time", mChooseDateBar.getChooseTime() / 1000);
				// The whole list of users is passed in its current order, and page is the tapped
				// user's index in it, so the detail screen can page across users.
				ArrayList<NameObject> nos = new ArrayList<NameObject>();
				for(UserItem ui : mItems){
					nos.add(new NameObject(ui.uid, ui.uname));
				}
				b.putSerializable("users", nos);
				b.putInt("page", mItems.indexOf(item));
				// A tap on the name column passes the literal "head" instead of a column heading.
				if(column >= 0){
					String head = mHeads.get(column);
					b.putString("head", head);
				}else{
					b.putString("head", "head");
				}
				
				SystemUtils.launchActivity(CheckInRecordMonthSummaryActivity.this,
						CheckInRecordUserMonthDetailTabActivity.class, b);
			}else{
				if(column >= 0){
					// The first tap on a new column sorts it descending, and each further tap on
					// the same column flips the direction.
					if(mSortColumn == column){
						mAsc = !mAsc;
					}else{
						mSortColumn = column;
						mAsc = false;
					}
					
					showXProgressDialog();
					// The task sorts a copy and applies it only if the column and direction still
					// match, so a stale result is dropped; for example, a descending sort
					// finishing after a second tap has switched to ascending is discarded.
					new MyAsyncTask(mSortColumn,mItems,mAsc){
						
						@Override
						protected void onPostExecute(Void result) {
							dismissXProgressDialog();
							if(columnIndex == mSortColumn && mAsc == asc){
								mItems.clear();
								mItems.addAll(items);
								notifyDataSetChanged();
							}
						}
					}.execute();
				}
			}
		}
	}
	
	static class MyAsyncTask extends AsyncTask<Void, Void, Void>{
		
		/**
		 * The constructor copies the list, so sorting in the background never touches the
		 * adapter's list.
		 */
		final List<UserItem> items = new ArrayList<CheckInRecordMonthSummaryActivity.UserItem>();
		final int columnIndex;
		final boolean asc;
		

		public MyAsyncTask(int columnIndex, List<UserItem> items,boolean asc) {
			super();
			this.columnIndex = columnIndex;
			this.items.addAll(items);
			this.asc = asc;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Ascending order subtracts the second count from the first, and descending order
			// swaps the operands; for counts 3 and 1 ascending, compare returns 2, so 1 sorts
			// first.
			if(asc){
				Collections.sort(items, new Comparator<UserItem>() {

					@Override
					public int compare(UserItem object1, UserItem object2) {
						return SystemUtils.safeParseInt(object1.data.get(columnIndex)) 
								- SystemUtils.safeParseInt(object2.data.get(columnIndex));
					}
				});
			}else{
				Collections.sort(items, new Comparator<UserItem>() {

					@Override
					public int compare(UserItem object1, UserItem object2) {
						return SystemUtils.safeParseInt(object2.data.get(columnIndex)) 
								- SystemUtils.safeParseInt(object1.data.get(columnIndex));
					}
				});
			}
			return null;
		}
	}
	
	@Override
	public HashMap<String, String> buildHttpValues() {
		HashMap<String, String> values = super.buildHttpValues();
		
		// The month value comes from the chosen date, with the time divided by 1000 just as
		// elsewhere in this class.
		values.put("month", buildHttpValueMonth());

		return values;
	}
	
	public String buildHttpValueMonth(){
		return DakaUtils.buildHttpValueMonth(mChooseDateBar.getChooseTime() / 1000);
	}

	@Override
	protected void onGetEventSuccess(Event event) {
		
		TableAdapter ta = (TableAdapter) mAdapter;
		// Headings are replaced before super runs, so any redraw it triggers already sees the new
		// columns.
		ta.mHeads.clear();
		JSONObject jo = event.findReturnParam(JSONObject.class);
		ta.mHeads.addAll(JsonParseUtils.parseStringArray(jo, "head"));
		
		super.onGetEventSuccess(event);
		
		// mViewTip is null once the tip has been dismissed, so it is shown only while still
		// pending.
		if(mViewTip != null){
			mViewTip.setVisibility(View.VISIBLE);
		}
	}
	
	private View mViewTip;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The first touch-down while the tip is visible saves the flag, hides the tip and drops
		// the reference, and the event is still passed on so the touch also reaches the content.
		if(ev.getAction() == MotionEvent.ACTION_DOWN && mViewTip != null && mViewTip.getVisibility() == View.VISIBLE){
			WQUserSharedPreferenceDefine.setBoolValue(getClass().getName(), true);
			mViewTip.setVisibility(View.GONE);
			mViewTip = null;
		}
		return super.dispatchTouchEvent(ev);
	}
}

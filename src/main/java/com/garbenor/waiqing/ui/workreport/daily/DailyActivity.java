/*
 * Daily-report list screen built on WorkReportDetailActivity. The subclass sets the list and
 * per-day data endpoints and supplies a DailyAdapter for both submitted and draft rows. The
 * adapter relabels the shared holder with daily strings and fills each row from a DailyItem.
 * Tapping a row's performance link pushes the data event for that row's day. The list is tied to
 * HTTP_DailyAdd, the code DailyFillActivity pushes for both adding and modifying.
 */
package com.garbenor.waiqing.ui.workreport.daily;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.ui.workreport.WorkReportDetailActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_dichan.R;

public class DailyActivity extends WorkReportDetailActivity<DailyItem> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// HTTP_DailyAdd is pushed by DailyFillActivity for both new and edited reports, so binding
		// it here covers both.
		bindRefreshEventCode(WQEventCode.HTTP_DailyAdd);
	}
	
	@Override
	protected void onInitEventCodeAndUrl() {
		// The list endpoint and the per-day data endpoint are separate. mDataCode/mDataUrl match
		// what DailyFillActivity.initData sets.
		mGetEventCode = WQEventCode.HTTP_Daily;
		mGetUrl = "/workreport/dailylist";
		
		mDataCode = WQEventCode.HTTP_DailyData;
		mDataUrl = "/workreport/dailydata";
	}
	
	@Override
	protected SetBaseAdapter<DailyItem> onCreateSetAdapter() {
		// The same DailyAdapter class serves both lists; onUpdateViewWR tells them apart with
		// isDraft().
		return new DailyAdapter();
	}
	
	@Override
	protected PerspectiveActivity.PerspectiveSetAdapter<DailyItem> onCreateDraftAdapter() {
		return new DailyAdapter();
	}

	@Override
	public void onClick(View v) {
		// Base click handling runs first; only the performance link gets extra handling here.
		super.onClick(v);
		
		if(v.getId() == R.id.tvPerformance){
			// The clicked view's tag must hold the row's DailyItem, or the cast fails. today_date
			// is sent as stored, in seconds.
			DailyItem item = (DailyItem)v.getTag();
			pushEvent(mDataCode, buildDataValues(String.valueOf(item.today_date), item));
		}
	}
	
	@Override
	protected void onNotifyClicked(DailyItem item) {
		// Without a notify plugin the click is ignored.
		if(mNotifyPlugin != null){
			mNotifyPlugin.handleClick(item.uid, item.uname, item.today_date);
		}
	}
	
	public class DailyAdapter extends WorkReportDetailAdapter{
		
		@Override
		protected void onUpdateViewNoFinish(DailyItem item, TextView time,
				View convertView) {
			// today_date is in seconds, the unit DateFormatUtils.format is given elsewhere in this
			// package.
			time.setText(convertView.getContext().getString(R.string.daily_no_finish,
					DateFormatUtils.format(item.today_date, DateFormatUtils.getDateFormat("y-M-d(E)"))));
		}
		
		@Override
		protected void onInitViewHolderWR(ViewHolder holder) {
			// The base setup runs first, then the shared labels are replaced with daily wording.
			super.onInitViewHolderWR(holder);
			holder.mTextViewModify.setText(R.string.daily_modify);
			holder.mTextViewCur.setText(R.string.daily_curplan);
			holder.mTextViewPerformance.setText(R.string.daily_seecurperformance);
			holder.mTextViewCurSummTit.setText(R.string.daily_cursummary);
			holder.mTextViewNext.setText(R.string.daily_nextplan);
		}
		
		@Override
		protected void onUpdateViewWR(DailyItem item, ViewHolder holder, View convertView) {
			super.onUpdateViewWR(item, holder, convertView);
			if(isDraft()){
				// Draft rows get the draft marker in front of the name and date text.
				SpannableStringBuilder sb = buildDraftShowString();
				sb.append(item.getNameDate());
				holder.mTextViewName.setText(sb);
			}else{
				holder.mTextViewName.setText(item.getNameDate());
			}
			// A section with empty text is hidden, not shown blank.
			if(TextUtils.isEmpty(item.today_plan)){
				holder.mViewCurPlan.setVisibility(View.GONE);
			}else{
				holder.mViewCurPlan.setVisibility(View.VISIBLE);
				holder.mTextViewCurPlan.setText(item.today_plan);
			}
			
			if(TextUtils.isEmpty(item.tomorrow_content)){
				holder.mViewNextPlan.setVisibility(View.GONE);
			}else{
				holder.mViewNextPlan.setVisibility(View.VISIBLE);
				holder.mTextViewNextPlan.setText(item.tomorrow_content);
				// The title is rebuilt on every bind so a reused holder keeps no earlier row's
				// date suffix. The suffix is empty when tomorrow_date is the day after today_date.
				holder.mTextViewNext.setText(new StringBuilder(getString(R.string.daily_nextplan)).append(item.getTomorrowDateShow()).toString());
			}
		}
	}
}

/*
 * Shows weekly work reports in the shared work-report detail screen. It supplies the weekly list
 * and per-week data request codes and paths. One adapter class fills weekly wording and texts for
 * both submitted reports and drafts. A click on the performance view requests that item's week
 * data with the data code set here.
 */
package com.garbenor.waiqing.ui.workreport.weekly;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.ui.workreport.WorkReportDetailActivity;
import com.garbenor.waiqing.ui.workreport.WorkReportUtils;
import com.garbenor.waiqing_dichan.R;

public class WeeklyActivity extends WorkReportDetailActivity<WeeklyItem>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ties this screen's refresh binding to the add-weekly event code, the same code
		// WeeklyFillActivity pushes for both add and modify.
		bindRefreshEventCode(WQEventCode.HTTP_WeeklyAdd);
	}

	@Override
	protected void onInitEventCodeAndUrl() {
		// Two pairs are set: the list request code and path, and the per-week data code and path
		// that onClick uses for the performance view.
		mGetEventCode = WQEventCode.HTTP_Weekly;
		mGetUrl = "/workreport/weeklylist";
		mDataCode = WQEventCode.HTTP_WeeklyData;
		mDataUrl = "/workreport/weeklydata";
	}

	@Override
	protected SetBaseAdapter<WeeklyItem> onCreateSetAdapter() {
		// The same adapter class serves both lists, so WorkReportDetailAdapter has to be usable as
		// a SetBaseAdapter and as a PerspectiveSetAdapter.
		return new WeeklyAdapter();
	}
	
	@Override
	protected PerspectiveActivity.PerspectiveSetAdapter<WeeklyItem> onCreateDraftAdapter() {
		return new WeeklyAdapter();
	}
	
	public class WeeklyAdapter extends WorkReportDetailAdapter{
		
		@Override
		protected void onUpdateViewNoFinish(WeeklyItem item,TextView tvNoFinish,View parent){
			// The not-finished label takes the item's week, formatted without its year, as the
			// string resource's argument.
			tvNoFinish.setText(parent.getContext()
						.getString(R.string.weekly_no_finish, 
								WorkReportUtils.getWeekTimeFormatNoYears(item.week)));
		}

		@Override
		protected void onInitViewHolderWR(ViewHolder viewHolder) {
			// Base setup runs first, and then the labels are overwritten with weekly wording.
			super.onInitViewHolderWR(viewHolder);
			viewHolder.mTextViewModify.setText(R.string.weekly_modify);
			viewHolder.mTextViewCur.setText(R.string.weekly_curplan);
			viewHolder.mTextViewPerformance.setText(R.string.weekly_seecurperformance);
			viewHolder.mTextViewCurSummTit.setText(R.string.weekly_cursummary);
			viewHolder.mTextViewNext.setText(R.string.weekly_nextplan);
		}

		@Override
		protected void onUpdateViewWR(WeeklyItem item, ViewHolder holder,
				View parent) {
			super.onUpdateViewWR(item, holder, parent);
			// Drafts get the draft marker put in front of the name-and-week text, while submitted
			// reports show the plain text.
			if(isDraft()){
				SpannableStringBuilder ssb = buildDraftShowString();
				ssb.append(item.getNameDate());
				holder.mTextViewName.setText(ssb);
			}else{
				holder.mTextViewName.setText(item.getNameDate());
			}
			// A null or empty plan hides the whole current-plan block instead of showing a blank
			// section. The next-week plan below follows the same rule.
			if(TextUtils.isEmpty(item.week_plan)){
				holder.mViewCurPlan.setVisibility(View.GONE);
			}else{
				holder.mViewCurPlan.setVisibility(View.VISIBLE);
				holder.mTextViewCurPlan.setText(item.week_plan);
			}
			
			if(TextUtils.isEmpty(item.next_content)){
				holder.mViewNextPlan.setVisibility(View.GONE);
			}else{
				holder.mViewNextPlan.setVisibility(View.VISIBLE);
				holder.mTextViewNextPlan.setText(item.next_content);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tvPerformance:
			// The clicked view's tag must hold the WeeklyItem. A tag of another type throws
			// ClassCastException, and a null tag fails at item.week.
			WeeklyItem item = (WeeklyItem) v.getTag();
			pushEventNoProgress(mDataCode, buildDataValues(item.week,item));
			break;
		}
	}
	
}

/*
 * Shows monthly work reports, and monthly drafts, by giving the shared work-report detail screen
 * its monthly event codes, request paths and adapter. onInitEventCodeAndUrl sets the list and data
 * codes and paths that the base class uses. onCreate binds refresh to HTTP_MonthlyAdd, the code
 * MonthlyFillActivity pushes for both add and modify. Tapping a row's performance view asks for
 * the data of that item's month. The inner adapter relabels the shared view holder with monthly
 * wording and fills the name, current-plan and next-plan sections from each item.
 */
package com.garbenor.waiqing.ui.workreport.monthly;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.ui.workreport.WorkReportDetailActivity;
import com.garbenor.waiqing_dichan.R;

public class MonthlyActivity extends WorkReportDetailActivity<MonthlyItem>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindRefreshEventCode(WQEventCode.HTTP_MonthlyAdd);
	}
	
	@Override
	protected void onInitEventCodeAndUrl() {
		mGetEventCode = WQEventCode.HTTP_Monthly;
		mGetUrl = "/workreport/monthlylist";
		mDataCode = WQEventCode.HTTP_MonthlyData;
		mDataUrl = "/workreport/monthlydata";
	}
	
	@Override
	protected SetBaseAdapter<MonthlyItem> onCreateSetAdapter() {
		return new MonthlyAdapter();
	}
	
	/**
	 * Drafts use the same adapter class, and onUpdateViewWR changes the name line when isDraft()
	 * is true.
	 */
	@Override
	protected PerspectiveActivity.PerspectiveSetAdapter<MonthlyItem> onCreateDraftAdapter() {
		return new MonthlyAdapter();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.tvPerformance){
			// The view's tag must hold the row's MonthlyItem; without a tag, detail is null and
			// reading detail.month throws.
			MonthlyItem detail = (MonthlyItem)v.getTag();
			// detail.month is the raw month string, with the year in its first four characters and
			// the month in the next two.
			pushEvent(mDataCode, buildDataValues(detail.month, detail));
		}
	}

	public class MonthlyAdapter extends WorkReportDetailAdapter{

		@Override
		protected void onUpdateViewNoFinish(MonthlyItem item, TextView tvName,
				View view) {
			// getDate renders the month as year-month, so a month of 202403 fills the string as
			// 2024-03.
			tvName.setText(view.getContext().getString(R.string.monthly_no_finish, item.getDate()));
		}

		@Override
		protected void onInitViewHolderWR(ViewHolder viewHolder) {
			// The base holder setup runs first, and the lines after it only replace label texts.
			super.onInitViewHolderWR(viewHolder);
			viewHolder.mTextViewModify.setText(R.string.monthly_modify);
			viewHolder.mTextViewCur.setText(R.string.monthly_curplan);
			viewHolder.mTextViewPerformance.setText(R.string.monthly_seecurperformance);
			viewHolder.mTextViewCurSummTit.setText(R.string.monthly_cursummary);
			viewHolder.mTextViewNext.setText(R.string.monthly_nextplan);
		}

		@Override
		protected void onUpdateViewWR(MonthlyItem item, ViewHolder holder,
				View view) {
			super.onUpdateViewWR(item, holder, view);
			// Drafts get the buildDraftShowString prefix before name and month; other rows show
			// them plain.
			if(isDraft()){
				SpannableStringBuilder ssb = buildDraftShowString();
				ssb.append(item.getNameDate());
				holder.mTextViewName.setText(ssb);
			}else{
				holder.mTextViewName.setText(item.getNameDate());
			}
			// A null or empty plan hides the whole section. Both branches set visibility, so a
			// holder used earlier for another item does not keep its old state.
			if(TextUtils.isEmpty(item.month_plan)){
				holder.mViewCurPlan.setVisibility(View.GONE);
			}else{
				holder.mViewCurPlan.setVisibility(View.VISIBLE);
				holder.mTextViewCurPlan.setText(item.month_plan);
			}
			if(TextUtils.isEmpty(item.next_content)){
				holder.mViewNextPlan.setVisibility(View.GONE);
			}else{
				holder.mViewNextPlan.setVisibility(View.VISIBLE);
				holder.mTextViewNextPlan.setText(item.next_content);
			}
		}
		
	}

	
}

/*
 * Builds the list screen for reports that carry photos. Each row's info line joins the photo
 * count, any extra info and any remark, separated by commas. Both the main list and the draft list
 * use the same adapter, and tapping a row opens the report's detail screen.
 */
package com.garbenor.waiqing.ui.report;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveActivity;
import com.garbenor.waiqing_dichan.R;

public abstract class ReportPhotoActivity<T extends ReportPhoto> extends ReportActivity<T>{

	/**
	 * Extends the base report row with the info summary, after the parent has filled the type,
	 * user and time fields.
	 */
	public static class ReportPhotoAdapter<T extends ReportPhoto> extends ReportSetAdapter<T>{

		@Override
		protected void onUpdateView(T item, AskLeaveActivity.ViewHolder holder, View convertView) {
			super.onUpdateView(item, holder, convertView);
			Context context = XApplication.getApplication();
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			
			// Expects urls to be a non-null list, because size() is read without a check.
			int picnum = item.urls.size();
			if(picnum > 0){
				if(item.showBracket()){
					// With three photos and showBracket() true this appends "[" + photo label +
					// "3],"; otherwise it appends the label and "3" with no brackets.
					ssb.append("["+context.getString(R.string.photo)+picnum+"]").append(",");
				}else{
					ssb.append(context.getString(R.string.photo)+picnum).append(",");
				}
			}
			String extinfo = item.getExtInfo();
			if(!TextUtils.isEmpty(extinfo)){
				ssb.append(extinfo).append(",");
			}
			if(!TextUtils.isEmpty(item.remark)){
				ssb.append(item.remark).append(",");
			}
			// drop the trailing separator
			if(ssb.length()>0){
				// Each part ends with a comma, so "[Photo2],late," is shown as "[Photo2],late".
				holder.mTextViewInfo.setText(ssb.subSequence(0, ssb.length()-1));
			}else{
				// Clears text left over from a recycled row when the item has no photos, extra
				// info or remark.
				holder.mTextViewInfo.setText(null);
			}
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected SetBaseAdapter<T> onCreateSetAdapter() {
		return new ReportPhotoAdapter();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected PerspectiveActivity.PerspectiveSetAdapter<T> createDraftAdapter() {
		return new ReportPhotoAdapter();
	}
	
	@Override
	protected void onItemClick(T item) {
		launchDetailActivity(item);
	}
}

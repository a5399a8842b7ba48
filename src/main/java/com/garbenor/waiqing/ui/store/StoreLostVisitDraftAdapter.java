/*
 * Shows saved lost-visit drafts as list rows. getView inflates the store-plan row layout, or
 * reuses a recycled one. It then fills the client name, a fixed status of "3" and a two-line info
 * text. setDraftInfo builds that info text: a red bracketed draft label, two spaces, and the
 * lost-visit remark when one is present.
 */
package com.garbenor.waiqing.ui.store;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.PerspectiveActivity.PerspectiveSetAdapter;
import com.garbenor.waiqing.ui.PhotoDraftProtocol;
import com.garbenor.waiqing.ui.store.lostvisit.LostvisitPlanDraft;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity.ViewHolder;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;

public class StoreLostVisitDraftAdapter extends PerspectiveSetAdapter<PhotoDraftProtocol>{

	public static void setDraftInfo(TextView tv,LostvisitPlanDraft d){
		// The info text may wrap onto a second line, and anything longer than two lines is cut
		// with an ellipsis at the end.
		tv.setSingleLine(false);
		tv.setMaxLines(2);
		tv.setEllipsize(TruncateAt.END);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append("[").append(WUtils.getString(R.string.draft))
			.append("]");
		// draftEnd marks the end of the bracketed label. The red span covers only 0..draftEnd, and
		// EXCLUSIVE_EXCLUSIVE keeps the text appended after it from taking the red colour.
		int draftEnd = ssb.length();
		ssb.setSpan(new ForegroundColorSpan(tv.getResources().getColor(R.color.red)), 0, draftEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append("  ");
		if(!TextUtils.isEmpty(d.lost_remark)){
			ssb.append(tv.getContext().getString(R.string.store_plan_lost_remark, d.lost_remark))
				.append(",");
		}
		// drop the trailing separator
		ssb.delete(ssb.length()-1, ssb.length());
		tv.setText(ssb);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// tvTime is hidden only when the row is first inflated. A recycled row keeps that state
		// because the holder and view come back together through the tag.
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.storeplan_adapter_store);
			holder = new ViewHolder();
			FinalActivity.initInjectedView(holder, convertView);
			convertView.findViewById(R.id.tvTime).setVisibility(View.GONE);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Every item must be a LostvisitPlanDraft, even though the adapter's declared type is
		// PhotoDraftProtocol. Any other item type throws ClassCastException here.
		LostvisitPlanDraft d = (LostvisitPlanDraft) getItem(position);
		holder.mTextViewType.setText(d.cli_name);
		StorePlanStaffDayActivity.setStatus(holder.mTextViewStatus, "3");
		setDraftInfo(holder.mTextViewInfo, d);
		
		return convertView;
	}

}

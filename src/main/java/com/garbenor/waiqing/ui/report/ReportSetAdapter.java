/*
 * Report list adapter that reshapes the shared row views so the type and info lines wrap. It shows
 * the submitter's name and the formatted report time. The type line is drawn by a pluggable
 * TypeSetter, or by the default leave-style formatter when none is set.
 */
package com.garbenor.waiqing.ui.report;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.garbenor.core.XApplication;
import com.garbenor.library.R;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.ui.approval.askleave.AskLeaveActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;

public class ReportSetAdapter<E extends ReportFillActivity.Report> extends PerspectiveActivity.PerspectiveSetAdapter<E>{

	static public interface TypeSetter<E>{
		public void onSetType(E item,AskLeaveActivity.ViewHolder holder,View convertView);
	}
	
	/**
	 * When null, onSetTypeText falls back to the name-and-store formatter.
	 */
	private TypeSetter<E> mTypeSetter;
	
	/**
	 * Returns this so the call can be chained onto the constructor.
	 */
	public ReportSetAdapter<E> setTypeSetter(TypeSetter<E> typeSetter) {
		mTypeSetter = typeSetter;
		return this;
	}

	@Override
	protected void onInitViewHolder(AskLeaveActivity.ViewHolder holder) {
		super.onInitViewHolder(holder);
		// Type wraps to two lines and info to three, each ending in an ellipsis instead of being
		// clipped.
		holder.mTextViewType.setSingleLine(false);
		holder.mTextViewType.setMaxLines(2);
		holder.mTextViewType.setEllipsize(TextUtils.TruncateAt.END);
		
		holder.mTextViewInfo.setSingleLine(false);
		holder.mTextViewInfo.setMaxLines(3);
		holder.mTextViewInfo.setEllipsize(TextUtils.TruncateAt.END);
		
		SystemUtils.setTextColorResId(holder.mTextViewStatus, R.color.gray);
		holder.mTextViewStatus.setGravity(Gravity.RIGHT);
		// A 50dp minimum width keeps the right-aligned status column steady across short names.
		holder.mTextViewStatus.setMinWidth(SystemUtils.dipToPixel(XApplication.getApplication(), 50));
	}

	@Override
	protected void onUpdateView(E item, AskLeaveActivity.ViewHolder holder, View convertView) {
		super.onUpdateView(item, holder, convertView);
		onSetTypeText(item,holder,convertView);
		holder.mTextViewStatus.setText(item.uname);
		if(isShowUserName(item.uid)){
			holder.mTextViewStatus.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE keeps the column's space, so rows line up whether or not the name shows.
			holder.mTextViewStatus.setVisibility(View.INVISIBLE);
		}
		holder.mTextViewTime.setText(DateFormatUtils.formatBarsYMdHm(item.time));
	}
	
	protected void onSetTypeText(E item,AskLeaveActivity.ViewHolder holder,View convertView){
		if(mTypeSetter == null){
			AskLeaveActivity.setTypeText(holder.mTextViewType, item.name, item.store);
		}else{
			mTypeSetter.onSetType(item, holder, convertView);
		}
	}

}

/*
 * Builds one timeline view that shows the steps of an approval process. The constructor inflates
 * the layout once and fills the @ViewInject fields from it. updateUI then rebuilds the rows in
 * mViewProcess from an ApprovalProcessDetail, or hides the adapter when there are no steps.
 * getView always returns that same inflated view, so updateUI only changes its contents and each
 * call clears and re-adds the rows.
 */
package com.garbenor.waiqing.ui.approval;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.CopyHelper;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ApprovalStatusAdapter extends HideableAdapter{
	
	@ViewInject(id=R.id.viewProcess)
	public LinearLayout mViewProcess;
	
	@ViewInject(id=R.id.viewLine)
	public View mViewLine;
	
	@ViewInject(id=R.id.viewProcessInfo)
	public View mViewProcessInfo;
	
	@ViewInject(id=R.id.viewLookProcess)
	public View mViewLookProcess;
	
	@ViewInject(id=R.id.tvProcessName)
	public TextView mTextViewProcessName;
	
	View mConvertView;
	ApprovalProcessDetail mDetail;
	
	public ApprovalStatusAdapter(Context context){
		mConvertView = SystemUtils.inflate(context, R.layout.approval_adapter_detail_status);
		// Binds each @ViewInject field by looking up its id in mConvertView; updateUI depends on
		// these fields being set here.
		FinalActivity.initInjectedView(this, mConvertView);
	}
	
	public void updateUI(ApprovalProcessDetail apd){
		// A null detail changes nothing, so the rows and visibility from the previous call stay as
		// they are.
		if(apd != null){
			mDetail = apd;
			// An empty list hides the adapter but does not clear rows added by an earlier call.
			if(apd.process_list.size() <= 0){
				setIsShow(false);
			}else{
				setIsShow(true);
				
				String processName = apd.process_name;
				if(TextUtils.isEmpty(processName)){
					mViewProcessInfo.setVisibility(View.GONE);
				}else{
					mViewProcessInfo.setVisibility(View.VISIBLE);
					mTextViewProcessName.setText(processName);
				}
				
				// Clears rows from a previous call so that repeated updates do not stack duplicate
				// rows.
				mViewProcess.removeAllViews();
				
				Context context = mViewProcess.getContext();
				int index = 0;
				int size = apd.process_list.size();
				// Only the last process_det entry is used, to decide whether the final row gets
				// the end marker.
				ProcessDet pd = WUtils.getLastItem(apd.process_det);
				boolean bLastAddRemark = false;
				boolean bHasDisAgree = false;
				for(ApprovalInfo ai : apd.process_list){
					final boolean bSubmit = index == 0;
					
					// The end suffix needs both conditions: with size 3, only index 2 qualifies,
					// and only when its user equals pd.user.
					final boolean bEnd = (index == size - 1) 
							&& (pd != null)
							&& WUtils.equals(pd.user, ai.user);
					final View v = SystemUtils.inflate(context, R.layout.approval_adapter_info);
					TextView tvInfo = (TextView) v.findViewById(R.id.tvInfo);
					TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
					ImageView ivIcon = (ImageView)v.findViewById(R.id.ivIcon); 
					
					String names = IdAndName.getNames(ai.user);
					
					final StringBuffer sbInfo = new StringBuffer();
					if("1".equals(ai.status)){
						sbInfo.append(context.getString(R.string.approval_agreed, names));
						if(bEnd){
							sbInfo.append("(" + context.getString(R.string.ask_leave_process_end) + ")");
						}
						
						SystemUtils.setTextColorResId(tvInfo, R.color.green);
						ivIcon.setImageResource(R.drawable.approval_time_green);
					}else if("2".equals(ai.status)){
						// bHasDisAgree is set by an earlier "3" row, so later "2" rows turn gray
						// instead of blue; the order of process_list therefore affects the
						// colours.
						if(bHasDisAgree){
							sbInfo.append(context.getString(R.string.approval_leader_not_approval,names));
							SystemUtils.setTextColorResId(tvInfo,com.garbenor.library.R.color.gray);
							ivIcon.setImageResource(R.drawable.approval_time_gray);
						}else{
							sbInfo.append(context.getString(R.string.approval_wait_leader_approval,names));
							SystemUtils.setTextColorResId(tvInfo,R.color.blue);
							ivIcon.setImageResource(R.drawable.approval_time_blue);
						}
						if(bEnd){
							sbInfo.append("(" + context.getString(R.string.ask_leave_process_end) + ")");
						}
					}else if("3".equals(ai.status)){
						sbInfo.append(context.getString(R.string.approval_disagreed,names));
						if(bEnd){
							sbInfo.append("(" + context.getString(R.string.ask_leave_process_end) + ")");
						}
						SystemUtils.setTextColorResId(tvInfo,R.color.orange);
						ivIcon.setImageResource(R.drawable.approval_time_orange);
						bHasDisAgree = true;
					}else{
						// Any other status shows text only on the first row; later rows of that
						// kind get empty info text and the icon from the layout.
						if(bSubmit){
							ivIcon.setImageResource(R.drawable.approval_time_green);
							SystemUtils.setTextColorResId(tvInfo,com.garbenor.library.R.color.normal_black);
							sbInfo.append(names + context.getString(R.string.approval_submit));
						}
					}
					tvInfo.setText(sbInfo);
					// Rows with status "2" or a zero time show no time at all.
					if(ai.time == 0 || "2".equals(ai.status)){
						tvTime.setText(null);
					}else{
						tvTime.setText(DateFormatUtils.formatBarsYMdHm(ai.time));
					}
					
					LinearLayout.LayoutParams lp = generateLayoutParams();
					// The first row has no top margin; a row just after a remark gets 8dp and any
					// other row gets 20dp.
					if(!bSubmit){
						if(bLastAddRemark){
							bLastAddRemark = false;
							lp.topMargin = SystemUtils.dipToPixel(context, 8);
						}else{
							lp.topMargin = SystemUtils.dipToPixel(context, 20);
						}
					}
					mViewProcess.addView(v, lp);
					
					if(!bSubmit){
						// Stretch the timeline line to the measured height of the process list
						mViewProcess.measure(View.MeasureSpec.makeMeasureSpec(XApplication.getScreenWidth()
									- SystemUtils.dipToPixel(context, 40), View.MeasureSpec.EXACTLY),
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						// The measured height counts every row and remark added so far; a remark
						// appended below this row is counted only when the next row is measured.
						ViewGroup.LayoutParams lpLine = mViewLine.getLayoutParams();
						lpLine.height = mViewProcess.getMeasuredHeight() - SystemUtils.dipToPixel(context,10);
						mViewLine.setLayoutParams(lpLine);
						
						// Remarks are added only for non-first rows whose status is not "2"; an
						// empty remark adds nothing.
						if(!"2".equals(ai.status) && !TextUtils.isEmpty(ai.remark)){
							final TextView tvRemark = new TextView(context);
							SystemUtils.setTextColorResId(tvRemark,com.garbenor.library.R.color.gray);
							tvRemark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
							tvRemark.setText(ai.remark);
							CopyHelper.setCopyable(tvRemark);
							tvRemark.setBackgroundResource(R.drawable.selector_longclick_comment);
							
							LinearLayout.LayoutParams lpRemark = generateLayoutParams();
							lpRemark.topMargin = SystemUtils.dipToPixel(context, 7);
							lpRemark.leftMargin = SystemUtils.dipToPixel(context, 25);
							mViewProcess.addView(tvRemark,lpRemark);
							
							// Makes the next row use the smaller 8dp top margin, because the
							// remark already separates it from the row above.
							bLastAddRemark = true;
						}
					}
					index++;
				}
			}
		}
	}
	
	/**
	 * Returns new params on each call, because each child then gets its own margins set.
	 */
	public LinearLayout.LayoutParams generateLayoutParams(){
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	} 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Ignores position and convertView and returns the single shared view.
		return mConvertView;
	}

}

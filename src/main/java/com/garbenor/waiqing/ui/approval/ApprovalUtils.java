/*
 * Static approval helpers: one returns WUtils.getFunId as the default next approver id, the other
 * has a new ApproverFillHandler add its fill items to the section adapter.
 */
package com.garbenor.waiqing.ui.approval;

import android.app.Activity;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.utils.WUtils;

public class ApprovalUtils {
	
	public static String getDefaultNextApproverId(Activity activity) {
		return WUtils.getFunId(activity);
	}
	
	public static void addApprovalItemsAdapter(FillActivity activity,SectionAdapter sectionadapter) {
		ApproverFillHandler handler = new ApproverFillHandler();
		handler.addFillItems(activity, sectionadapter);
	}
}

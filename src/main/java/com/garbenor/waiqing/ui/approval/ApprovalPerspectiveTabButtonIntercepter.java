/*
 * Blocks the all-upload tab button while any listed order lacks an approver, but only when the
 * approver custom field for this function is in use and required. It reads the cached custom
 * fields for the activity's function and scans every item in the list adapter. If an item lacks an
 * approver, it shows a dialog instead of letting the upload start.
 */
package com.garbenor.waiqing.ui.approval;

import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.adapter.TabButtonAdapter;
import com.garbenor.waiqing.ui.TabButtonClickInterceptActivityPlugin;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.report.order.OrderCfy;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

/**
 * 列表只允许提交有审批人的数据，即oc.approval_id存在的数据，因此有审批人员工必须在提交时选审批人才允许提交
 *
 */
public class ApprovalPerspectiveTabButtonIntercepter extends ActivityPlugin<PerspectiveActivity<OrderCfy>>
		implements TabButtonClickInterceptActivityPlugin{

	@Override
	public boolean onInterceptTabButtonClick(TabButtonAdapter tabButtonAdapter,TabButtonAdapter.TabButtonInfo info) {
		if(info.getId().equals(WUtils.getString(R.string.all_upload))){
			List<CustomFields> cfsList = CustomFieldsManager.getInstance().getCacheCustomFields(
						WUtils.getFunId(mActivity));
			// Without cached fields nothing is checked and the click goes through.
			if(cfsList!=null){
				CustomFields cfs = CustomFieldsManager.findCustomFieldsByAlias(cfsList, WUtils.getString(R.string.approval_approver));
				// A missing, unused or optional approver field also lets the click through
				// unchecked.
				if(cfs!=null && cfs.is_use && cfs.is_must){
					for(OrderCfy oc:mActivity.getSetAdapter().getAllItem()){
						if(TextUtils.isEmpty(oc.approval_id)){
							mActivity.showYesNoDialog(R.string.ok, 0, R.string.report_order_offline_dialog_no_approver, 
									null);
							// Returning true consumes the click at the first item lacking an
							// approver; an empty list never gets here.
							return true;
						}
					}
					return false;
				}
			}
			
		
		}
		return false;
	}

}

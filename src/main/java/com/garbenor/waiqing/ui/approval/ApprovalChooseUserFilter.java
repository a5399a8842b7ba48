/*
 * Limits approval user picking to users the parent filter accepts, excluding the local user, and
 * shows a toast explaining each rejection.
 */
package com.garbenor.waiqing.ui.approval;

import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.IdsChooseUserFilter;
import com.garbenor.waiqing_dichan.R;

public class ApprovalChooseUserFilter extends IdsChooseUserFilter{

	private static final long serialVersionUID = 1L;

	@Override
	public boolean canChoose(BaseUser bu) {
		// The parent check runs first, so a user failing both checks sees only the parent's toast.
		if (!super.canChoose(bu)) {
			ToastManager.getInstance(XApplication.getApplication()).show(R.string.approval_toast_choose_report);
			return false;
		}
		if(IMKernel.isLocalUser(bu.getId())){
			ToastManager.getInstance(XApplication.getApplication()).show(R.string.toast_cannot_choose_self);
			return false;
		}
		return true;
	}
}

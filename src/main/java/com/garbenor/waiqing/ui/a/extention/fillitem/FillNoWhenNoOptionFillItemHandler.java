/*
 * When a system field is in use, asks the activity to refresh that info item with the event code
 * given at construction. When the refresh succeeds but yields too few options, it fills the item
 * with an empty id and the "no" text. An item counts as empty when it has no result or an empty
 * display string.
 */
package com.garbenor.waiqing.ui.a.extention.fillitem;

import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.Event;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

public class FillNoWhenNoOptionFillItemHandler extends ActivityPlugin<FillActivity> 
	implements FillActivity.SystemFieldsHandler,FillActivity.RefreshInfoItemEventFinishHandler,FillActivity.EmptyChecker{

	private int mEventCode;
	
	public FillNoWhenNoOptionFillItemHandler(int eventCode){
		mEventCode = eventCode;
	}
	
	@Override
	public void onHandleSystemFields(CustomFields cf) {
		if(cf.is_use){
			mActivity.pushEventRefreshInfoItem(cf.alias, mEventCode);
		}
	}

	@Override
	public void onHandleRefreshInfoItemEventFinish(Event event, String id) {
		if(event.isSuccess()){
			final List<?> list  = event.findReturnParam(List.class);
			// A null list or one with 0 or 1 entries triggers the fallback. With 2 or more, the
			// item is left as it is.
			if(list == null || list.size()<=1){
				mActivity.setInfoItemLaunchInfoResult(id, new FindActivity.FindResult("", 
						mActivity.getString(R.string.clientmanage_no)));
			}
		}
	}

	@Override
	public boolean onCheckEmpty(FillActivity activity, FindActivity.FindResult fr) {
		return fr == null ? true : TextUtils.isEmpty(fr.showString);
	}
}

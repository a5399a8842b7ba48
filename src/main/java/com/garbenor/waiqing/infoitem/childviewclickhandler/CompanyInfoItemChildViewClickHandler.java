package com.garbenor.waiqing.infoitem.childviewclickhandler;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.clientmanage.ClientManageDetailTabActivity;

/**
 * A tap on the company of a contact opens that client's detail. The item's find result holds the
 * client id as id and the company name as text.
 */
public class CompanyInfoItemChildViewClickHandler extends InfoItemChildViewClickHandler{

	@Override
	protected void onHandleClicked(Activity activity, InfoItemAdapter.InfoItem infoItem, String value) {
		// Without a find result there is no client id, only the shown name, so nothing opens.
		if(infoItem.mFindResult == null || TextUtils.isEmpty(infoItem.mFindResult.getId())){
			return;
		}
		ClientManageDetailTabActivity.launch(activity, infoItem.mFindResult.getId(), infoItem.mFindResult.showString);
	}
}

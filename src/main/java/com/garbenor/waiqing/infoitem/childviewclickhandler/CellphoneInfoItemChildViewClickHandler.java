package com.garbenor.waiqing.infoitem.childviewclickhandler;

import android.app.Activity;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.WUtils;

/**
 * A tap on a mobile number offers to call it, send it a text or copy it.
 */
public class CellphoneInfoItemChildViewClickHandler extends InfoItemChildViewClickHandler{

	@Override
	protected void onHandleClicked(Activity activity, InfoItemAdapter.InfoItem infoItem, String value) {
		WUtils.showClickMobileDialog(activity, value);
	}
}

package com.garbenor.waiqing.infoitem.updater;

import android.text.TextUtils;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

/**
 * Shows the mobile number and, when there is one, an icon next to it; a tap on the icon goes to the
 * item's child view click handler, which lets the user call, text or copy it.
 */
public class CellphoneInfoItemUpdater implements InfoItemAdapter.InfoItemUpdater{

	@Override
	public void onUpdateInfoItem(InfoItemAdapter.InfoItem ii, FindActivity.FindResult fr) {
		ii.info(fr.showString);
		// A zero resource also hides the icon, so an emptied value leaves nothing to tap.
		ii.arrowResId(TextUtils.isEmpty(fr.showString) ? 0 : android.R.drawable.sym_action_call);
	}
}

package com.garbenor.waiqing.infoitem.displayer;

import android.text.TextUtils;
import android.widget.TextView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

/**
 * Shows "none" for an empty value; other values are left to the default display.
 */
public class ShowNoDisplayer implements InfoItemAdapter.InfoItemDisplayer{

	@Override
	public boolean displayInfo(TextView tvInfo, CharSequence info) {
		if(TextUtils.isEmpty(info)){
			tvInfo.setText(R.string.clientmanage_no);
			return true;
		}
		return false;
	}
}

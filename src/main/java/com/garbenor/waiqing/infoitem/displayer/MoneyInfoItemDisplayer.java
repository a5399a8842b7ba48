package com.garbenor.waiqing.infoitem.displayer;

import android.text.TextUtils;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

/**
 * Shows an amount as money with two decimals, e.g. "12.5" as "￥12.50".
 */
public class MoneyInfoItemDisplayer implements InfoItemAdapter.InfoItemDisplayer{

	@Override
	public boolean displayInfo(TextView tvInfo, CharSequence info) {
		// An empty amount is left to the default display, which shows the hint.
		if(TextUtils.isEmpty(info)){
			return false;
		}
		tvInfo.setText(formatCostShow(info.toString()));
		return true;
	}
	
	/**
	 * "" for an empty cost; text that is not a number is shown as it is after the currency sign.
	 */
	public static String formatCostShow(String cost){
		if(TextUtils.isEmpty(cost)){
			return "";
		}
		// an amount shown before (e.g. "¥ 800.00" from a detail) loses its sign first
		cost = cost.replace("¥", "").replace("￥", "").trim();
		return XApplication.getApplication().getString(R.string.report_price, WUtils.formatPrice(cost));
	}
}

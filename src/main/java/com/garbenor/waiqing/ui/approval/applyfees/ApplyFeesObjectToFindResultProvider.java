/*
 * Turns an AFees record into find results keyed by form string ids, pairing each raw value with
 * its display text. The detail and fill screens register this provider with
 * addObjectToFindResultProvider.
 */
package com.garbenor.waiqing.ui.approval.applyfees;

import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.ui.ObjectToFindResultProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.HashMap;

public class ApplyFeesObjectToFindResultProvider implements ObjectToFindResultProvider<ApplyFeesActivity.AFees>{

	@Override
	public void objectToFindResult(ApplyFeesActivity.AFees item, HashMap<String, FindActivity.FindResult> mFindItems) {
		WUtils.put(mFindItems, R.string.apply_fees_type, new FindActivity.FindResult(item.type,item.typename));
		// The raw cost is paired with the "¥ " display text; an empty cost gives an empty display.
		WUtils.put(mFindItems, R.string.apply_fees_quota, new FindActivity.FindResult(item.cost,item.getApplyInfo()));
		WUtils.put(mFindItems, R.string.apply_fees_explain, new FindActivity.FindResult(item.explain,item.explain));
	}

}

/*
 * Turns a find result's id into a money string in an HTTP value map under a key given to the
 * constructor, "cost" by default. The "0.##" pattern drops trailing zeros and keeps at most two
 * decimals, so "12.50" becomes "12.5" and "3" stays "3". An id that fails to parse is logged and
 * puts null under the key.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;

import java.text.DecimalFormat;
import java.util.HashMap;

public class MoneyFillFindResultToHttpValueProvider implements FillActivity.FillFindResultToHttpValueProvider{
	
	private String mHttpKey = "cost";
	
	public MoneyFillFindResultToHttpValueProvider(){}
	
	public MoneyFillFindResultToHttpValueProvider(String httpKey){
		mHttpKey = httpKey;
	}
	@Override
	public void findResultToHttpValue(String key, FindActivity.FindResult value,
			HashMap<String, String> mapValues) {
		String cost = null;
		try {
			cost = new DecimalFormat("0.##").format(Double.parseDouble(value.getId()));
		}catch (Exception e) {
			e.printStackTrace();
		}
		mapValues.put(mHttpKey, cost);
	}
}

/*
 * Static helpers for quantity text: they step a decimal count by one within a bound, set a numeric
 * decimal keyboard, and format a float without a trailing ".0".
 */
package com.garbenor.waiqing.ui.report;

import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import java.math.BigDecimal;

public class GoodsCountHelper {
	
	public static void setInputType(EditText et){
		// Decimal input is allowed, so quantities such as "2.5" can be typed.
		et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}
	
	public static String  add(String count,int maxCount){
		String num = "";
		if (TextUtils.isEmpty(count)) {
			num = "1";
		} else {
			
			// BigDecimal keeps the decimal text exact, so "2.5" becomes "3.5"; text that is not a
			// number throws NumberFormatException.
			BigDecimal bd = new BigDecimal(count);
			bd = bd.add(new BigDecimal("1"));
			// Compared as a float; with maxCount 10, "9" gives "10" and "10" stays "10".
			if (bd.floatValue() > maxCount) {
				num = String.valueOf(maxCount);
			} else {
				num = bd.toString();
			}
		}
		return num;
	}
	
	public static String reduce(String count,int minCount){
		String num = "";
		if (TextUtils.isEmpty(count)) {
			// Empty text gives "0" without checking minCount.
			num = "0";
		} else {
			BigDecimal bd = new BigDecimal(count);
			bd = bd.subtract(new BigDecimal("1"));
			if (bd.floatValue() < minCount) {
				num = String.valueOf(minCount);
			} else {
				num = bd.toString();
			}
		}
		return num;
	}
	
	/**
	 * 1.0转1，1.1转1.1
	 */
	public static String floatToString(final float f){
		// Only the digits after the point are tested, so "1.0E10" is returned unchanged because
		// 'E' is not '0'.
		String s = String.valueOf(f);
		int pos = s.indexOf(".");
		String sub;
		if(pos >= 0){
			sub = s.substring(pos + 1);
		}else{
			return s;
		}
		int length = sub.length();
		boolean isAllZero = true;
		for(int i = 0;i < length;++i){
			if(sub.charAt(i) != '0'){
				isAllZero = false;
				break;
			}
		}
		if(isAllZero){
			s = s.substring(0, pos);
		}
		return s;
	}
	
}
